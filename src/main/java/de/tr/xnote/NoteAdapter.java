/*
 * Binds a list of Note objects to list view rows, one row per note, and reuses inflated rows
 * through a holder kept in each row's tag. The constructor reads the list font size preference
 * once through UpdateFontSize, and getView applies those sizes only when it inflates a fresh row.
 * For each position getView writes the title, the last update time and the title color. It then
 * sets a type icon, strikes the title through when a shopping or check list is fully checked, and
 * shows or clears the protect and pin icons.
 */
package de.tr.xnote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/*
 Adapter dient als Controller zwischen Quelle (ArrayList) und Ziel (ListView)
 */
public class NoteAdapter extends ArrayAdapter<Note> {
    Context context;
    int layoutResourceId;
    ArrayList<Note> data = null;
    /**
     * These defaults match the preference value "2"; UpdateFontSize overwrites both sizes before
     * any row is built.
     */
    float tv_item_title_fontsize = 20f;
    float tv_item_update_fontsize = 15f;

    /**
     * data is the same list handed to super, so data.get(position) in getView reads the list that
     * the ArrayAdapter counts.
     */
    public NoteAdapter(Context context, int layoutResourceId, ArrayList<Note> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        UpdateFontSize();
    }

    /**
     * Maps the stored string preference to title and date sizes in sp, since setTextSize with one
     * argument uses sp. "1" gives 25 and 20, "3" gives 15 and 10, and "2", a missing key or any
     * other value gives 20 and 15. A later call affects only rows inflated afterwards, because
     * recycled rows keep the size set when they were inflated.
     */
    public void UpdateFontSize() { //Passe die Schriftgröße dynamisch an
        SharedPreferences sp         = PreferenceManager.getDefaultSharedPreferences(context);
        String            listpre    = sp.getString("PREF_FONTSIZE_LIST", "2");
        switch (listpre) {
            case "1":
                tv_item_title_fontsize  = 25f;
                tv_item_update_fontsize = 20f;
                break;

            case "2":
                tv_item_title_fontsize  = 20f;
                tv_item_update_fontsize = 15f;
                break;

            case "3":
                tv_item_title_fontsize  = 15f;
                tv_item_update_fontsize = 10f;
                break;

            default:
                tv_item_title_fontsize  = 20f;
                tv_item_update_fontsize = 15f;
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NoteHolder holder = null;
        if(row == null) {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Passing parent with attachToRoot false lets the row's layout params resolve against
            // the list without adding the row to it; the list adds the row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new NoteHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.tv_item_title);
            holder.txtTitle.setTextSize(tv_item_title_fontsize);
            holder.imgTitle = (ImageView)row.findViewById(R.id.tv_item_image);
            holder.tl = (LinearLayout) row.findViewById(R.id.tl_note);
            holder.txtUpdate = (TextView)row.findViewById(R.id.tv_item_update);
            holder.txtUpdate.setTextSize(tv_item_update_fontsize);
            holder.imgProtect = (ImageView)row.findViewById(R.id.tv_item_protect);
            holder.imgPin = (ImageView)row.findViewById(R.id.tv_item_pin);

            // Storing the holder in the tag lets the else branch skip the findViewById lookups
            // when a row is recycled.
            row.setTag(holder);
        } else {
            holder = (NoteHolder)row.getTag();
        }

        Note note = data.get(position);
        holder.txtTitle.setText(note.header);
        if(note.lastUpdate != null){
            // The pattern gives a two-digit day and month, a four-digit year, a dash and 24-hour
            // time.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm"); //Formatiere Datum
            holder.txtUpdate.setText(format.format(note.lastUpdate)); //Setze Datum der letzten Änderung als String
        }

        if (note.color != null){
            switch(note.color){
                case Blue:
                    holder.txtTitle.setTextColor(context.getResources().getColor(R.color.colorBlue));
                    break;
                case Green:
                    holder.txtTitle.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    break;
                case No:
                    holder.txtTitle.setTextColor(context.getResources().getColor(R.color.varText));
                    break;
                case Yellow:
                    holder.txtTitle.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    break;
            }
        }
        else {
            // A null color falls back to the default text color, so a recycled row does not keep
            // the color of the note it showed before.
            holder.txtTitle.setTextColor(context.getResources().getColor(R.color.varText));
        }

        if (note.noteType != null) {
            switch (note.noteType) {
                case DefaultNote:
                    //Setze Image der Notiz
                    holder.imgTitle.setImageResource(R.drawable.note);
                    //Falls Notiz durchgestrichen war, wieder deaktivieren
                    holder.txtTitle.setPaintFlags(0);
                    break;
                case ShoppingNote:
                    // Starts true and is cleared by any item that is explicitly unchecked. Null
                    // items and items whose isChecked is null are skipped, so a list holding one
                    // checked item and one null state is still struck through. A null or empty
                    // list is never struck through.
                    boolean checked = true;
                    //Prüfe ob ShoppingList leer ist
                    if (note.shoppingList == null || note.shoppingList.size() == 0)
                        checked = false;
                    else {
                        //Prüfe ob alle ShoppingItems gesetzt sind
                        for (ShoppingItem i : note.shoppingList) {
                            if (i != null && i.isChecked != null) {
                                if (!i.isChecked) {
                                    checked = false;
                                }
                            }
                        }
                    }
                    //Setze Image der Notiz
                    holder.imgTitle.setImageResource(R.drawable.noteshopping);
                    //Durchstreichen, falls alle ShoppingItems Checked sind, ansonsten reguläre Darstellung
                    if(checked)
                        holder.txtTitle.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        holder.txtTitle.setPaintFlags(0);
                    break;
                case CheckNote:
                    // Same rule as the shopping case, applied to the check list: only explicitly
                    // unchecked items clear the flag.
                    boolean ischecked = true;
                    //Prüfe ob CheckList leer ist
                    if(note.checkList == null || note.checkList.size() == 0)
                        ischecked = false;
                    else{
                        //Prüfe ob alle CheckItems gesetzt sind
                        for(CheckItem i : note.checkList){
                            if(i != null && i.isChecked != null) {
                                if(!i.isChecked)
                                    ischecked = false;
                            }
                        }
                    }
                    //Setze Image der Notiz
                    holder.imgTitle.setImageResource(R.drawable.notecheck);
                    //Durchstreichen, falls alle CheckItems Checked sind, ansonsten reguläre Darstellung
                    if(ischecked)
                        holder.txtTitle.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        holder.txtTitle.setPaintFlags(0);
                    break;
            }
        }
        else {
            // Without a type, the row shows no icon and the strikethrough is cleared, so a
            // recycled row starts plain.
            holder.imgTitle.setImageDrawable(null);
            holder.txtTitle.setPaintFlags(0);
        }

        // isProtected is a Boolean; the null check avoids unboxing null, and null counts as not
        // protected. The pin check below works the same way.
        if(note.isProtected != null && note.isProtected)
            holder.imgProtect.setImageResource(R.drawable.protect);
        else
            holder.imgProtect.setImageDrawable(null);


        if(note.isPin != null && note.isPin)
            holder.imgPin.setImageResource(R.drawable.pin);
        else
            holder.imgPin.setImageDrawable(null);

        return row;
    }

    /*
    Notizhalter enthält Daten der ListView
     */
    static class NoteHolder {
        /**
         * These views are looked up once at inflation and reused for every later position the row
         * shows.
         */
        TextView txtTitle;
        ImageView imgTitle;
        LinearLayout tl;
        TextView txtUpdate;
        ImageView imgProtect;
        ImageView imgPin;
    }
}
