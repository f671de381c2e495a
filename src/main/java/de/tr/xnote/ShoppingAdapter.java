/*
 * Binds shopping list items to list view rows with amount, unit, name and checkbox, and recycles
 * rows through a holder kept in the row's tag. The constructor reads the same list font size
 * preference as NoteAdapter, and getView applies that single size to all four views when it
 * inflates a row. For each position getView writes the item's values and, when the checked state
 * is missing, sets it to false on the item itself. It then colors the three text views by the
 * item's color and sets the checkbox button drawable from the platform resources.
 */
package de.tr.xnote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class ShoppingAdapter extends ArrayAdapter<ShoppingItem> {
    Context context;
    int layoutResourceId;
    ArrayList<ShoppingItem> data = null;
    /**
     * This default equals the size for preference value "2".
     */
    float tv_item_title_fontsize = 20f;

    public ShoppingAdapter(Context context, int layoutResourceId, ArrayList<ShoppingItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // "1" gives 25 and "3" gives 15; "2", a missing key or any other value gives 20. The
        // preference is read only here, so the size stays fixed for the adapter's lifetime.
        SharedPreferences sp         = PreferenceManager.getDefaultSharedPreferences(context);
        String            listpre    = sp.getString("PREF_FONTSIZE_LIST", "2");
        switch (listpre) {
            case "1":
                tv_item_title_fontsize = 25f;
                break;

            case "2":
                tv_item_title_fontsize = 20f;
                break;

            case "3":
                tv_item_title_fontsize = 15f;
                break;

            default:
                tv_item_title_fontsize = 20f;
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NoteHolder holder = null;
        if (row == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new NoteHolder();
            holder.txtAmount = (TextView) row.findViewById(R.id.tv_item_amount);
            holder.txtAmount.setTextSize(tv_item_title_fontsize);
            holder.txtUnit = (TextView) row.findViewById(R.id.tv_item_unit);
            holder.txtUnit.setTextSize(tv_item_title_fontsize);
            holder.txtHeader = (TextView) row.findViewById(R.id.tv_item_header);
            holder.txtHeader.setTextSize(tv_item_title_fontsize);
            holder.cb = (CheckBox) row.findViewById(R.id.tv_item_check);
            // On a CheckBox this sizes the label text next to the box.
            holder.cb.setTextSize(tv_item_title_fontsize);

            row.setTag(holder);
        }
        else {
            holder = (NoteHolder)row.getTag();
        }

        ShoppingItem shop = data.get(position);
        // An amount of 0 is shown as an empty field, so an item without a quantity shows only unit
        // and name; an amount of 3 shows "3".
        if (shop.amount != 0)
            holder.txtAmount.setText(String.valueOf(shop.amount));
        else
            holder.txtAmount.setText("");

        holder.txtUnit.setText(shop.unit);
        holder.txtHeader.setText(shop.header);

        // Writes false into the list item itself, not only into the view, so later readers of
        // isChecked see a non-null value. setChecked takes a primitive, and unboxing null would
        // throw NullPointerException.
        if (shop.isChecked == null)
            shop.isChecked = false;
        holder.cb.setChecked(shop.isChecked);

        // All three text views get the same color, and a null color falls back to varText, the
        // same as No.
        if (shop.color != null) {
            switch(shop.color)
            {
                case No:
                    holder.txtHeader.setTextColor(context.getResources().getColor(R.color.varText));
                    holder.txtUnit.setTextColor(context.getResources().getColor(R.color.varText));
                    holder.txtAmount.setTextColor(context.getResources().getColor(R.color.varText));
                    break;
                case Blue:
                    holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorBlue));
                    holder.txtUnit.setTextColor(context.getResources().getColor(R.color.colorBlue));
                    holder.txtAmount.setTextColor(context.getResources().getColor(R.color.colorBlue));
                    break;
                case Green:
                    holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    holder.txtUnit.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    holder.txtAmount.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    break;
                case Yellow:
                    holder.txtHeader.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    holder.txtUnit.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    holder.txtAmount.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    break;
            }
        }
        else {
            holder.txtHeader.setTextColor(context.getResources().getColor(R.color.varText));
            holder.txtUnit.setTextColor(context.getResources().getColor(R.color.varText));
            holder.txtAmount.setTextColor(context.getResources().getColor(R.color.varText));
        }

        // Looks the platform drawable up by name at runtime through the system resources;
        // getIdentifier returns 0 when no resource of that name exists.
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
        holder.cb.setButtonDrawable(resId);
        return row;
    }

    /*
    Notizhalter enthält Daten der ListView
     */
    static class NoteHolder{
        TextView txtAmount;
        TextView txtUnit;
        TextView txtHeader;
        CheckBox cb;
    }
}
