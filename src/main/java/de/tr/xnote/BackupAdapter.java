/*
 * Shows each string of the list as a row with its text and the same backup icon. The row layout is
 * inflated only when no recycled view is passed in, and its views are then reached through a
 * holder kept in the row tag.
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

import java.util.ArrayList;

public class BackupAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResourceId;
	ArrayList<String> data = null;

	public BackupAdapter(Context context, int layoutResourceId, ArrayList<String> data) {

		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

    // Wir schauen, ob schon was kam...
		View row = convertView;
		NoteHolder holder = null;
		// ...sonst neu aufbauen
		if (row == null) {
			// The context given to the constructor must be an Activity, because its layout
			// inflater is taken through this cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new NoteHolder();
			holder.txtTitle = (TextView)row.findViewById(R.id.tv_item_title);
			holder.imgTitle = (ImageView)row.findViewById(R.id.tv_item_image);
			row.setTag(holder);
		} else {
			holder = (NoteHolder)row.getTag();
		}

		String note = data.get(position);
		// String.valueOf turns a null entry into the text "null" instead of failing.
		holder.txtTitle.setText(String.valueOf(note));
		holder.imgTitle.setImageResource(R.drawable.backup);

		return row;
	} // getView()

	static class NoteHolder {
		ImageView imgTitle;
		TextView txtTitle;
	}
}
