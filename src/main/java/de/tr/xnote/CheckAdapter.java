/*
 * Binds checklist items to rows that hold a colored header text and a checkbox. The font size
 * comes from the PREF_FONTSIZE_LIST default preference and is read once in the constructor, so a
 * changed setting applies only to adapters built afterwards. Rows are inflated once and reused
 * through a holder kept in the row tag, while the item's color and checked state are applied on
 * every bind.
 */
package de.tr.xnote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckAdapter extends ArrayAdapter<CheckItem> {
	ArrayList<CheckItem> data = null;
	float tv_item_title_fontsize = 20;

	int layoutResourceId;
	Context context;

	public CheckAdapter(Context context, int layoutResourceId, ArrayList<CheckItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;

		String sizeStr = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_FONTSIZE_LIST", "2");
		// Setting values map inversely to size: "1" gives 25, "2" gives 20, "3" gives 15, and any
		// other value falls back to 20, the same as the default "2".
		switch (sizeStr) {
			case "1":
				tv_item_title_fontsize = 25;
				break;
			case "2":
				tv_item_title_fontsize = 20;
				break;
			case "3":
				tv_item_title_fontsize = 15;
				break;
			default:
				tv_item_title_fontsize = 20;
				break;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Wenn kein Wert vorhanden, dann die entsprechende Layout Datei verwenden
		View row = convertView;
		NoteHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new NoteHolder();
			holder.txtHeader = (TextView)row.findViewById(R.id.tv_item_header);
			// Text size is set only when a row is inflated; reused rows keep it, which holds
			// because the size stays fixed for the adapter's lifetime.
			holder.txtHeader.setTextSize(tv_item_title_fontsize);
			holder.cb = (CheckBox)row.findViewById(R.id.tv_item_check);
			holder.cb.setTextSize(tv_item_title_fontsize);

			// holder im tag der row ablegen
			row.setTag(holder);
		} else {
			holder = (NoteHolder)row.getTag();
		}

		CheckItem note = data.get(position);
		holder.txtHeader.setText(note.header);
    // A null color and Color.No both set varText, so a recycled row that was colored before is
    // always reset.
    if (note.color != null) {
      switch (note.color) {
        case No:
          holder.txtHeader.setTextColor(context.getResources().getColor(R.color.varText));
          break;
        case Blue:
          holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorBlue));
          break;
        case Green:
          holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorGreen));
          break;
        case Yellow:
          holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorYellow));
          break;
      }
    } else {
      holder.txtHeader.setTextColor(context.getResources().getColor(R.color.varText));
    }

		if (note.isChecked == null) {
			// A null checked state is written back to the item as false, so displaying the row
			// changes the model itself.
			note.isChecked = false;
		}
		holder.cb.setChecked(note.isChecked);

		int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
		holder.cb.setButtonDrawable(id);
		return row;
	} // getView()

	static class NoteHolder {
		TextView txtHeader;
		CheckBox cb;
	}
}
