/*
 * Supplies the rows of a color picker, pairing each label in colorsText with the icon at the same
 * position in arr_images. Both the closed view and the drop-down list go through getCustomView, so
 * they look the same.
 */
package de.tr.xnote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ColorAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResourceId;
  String[] colorsText;
  /**
   * Icon order is no color, blue, yellow, green, matching the Color enums; colorsText must list
   * its labels in that order and hold at most four, because position indexes this array directly.
   */
  int[] arr_images = new int[] { R.drawable.nocolor, R.drawable.blue, R.drawable.yellow, R.drawable.green };

	public ColorAdapter(Context context, int layoutResourceId, String[] colorsText) {
		super(context, layoutResourceId, colorsText);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.colorsText = colorsText;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		ColorHolder holder;

		View row = convertView;
		if (row == null) {
			// Inflation needs an Activity context because of this cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ColorHolder();
			holder.imgTitle = (ImageView)row.findViewById(R.id.iv_spinner_color_image);
			holder.txtTitle = (TextView)row.findViewById(R.id.tv_spinner_color_label);

			row.setTag(holder);
		} else {
			holder = (ColorHolder)row.getTag();
		}

		holder.imgTitle.setImageResource(arr_images[position]);
		holder.txtTitle.setText(colorsText[position]);
		return row;
	}

	/* Hilfsklasse der Farben */
	static class ColorHolder {
		TextView txtTitle;
		ImageView imgTitle;
	}

}
