/*
 * Activity that creates or edits a check-list note kept in the shared Datamanager note list,
 * chosen by the "isEdit" and "index" extras. In edit mode it works directly on the note object
 * taken from that list. Otherwise it builds a new Note that joins the list only when it is saved.
 * Taps, the item dialog, sorting and context actions change currentNote.checkList and then refresh
 * checkListAdapter. The back menu, the back key and share go through saveCheckList, which may ask
 * for a password before saveData writes the note's fields, refreshes widgets and finishes.
 */
package de.tr.xnote;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.tr.xnote.Note.Color;
import de.tr.xnote.Note.NoteType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class XnoteCheckActivity extends Activity {

	/**
	 * Bound to currentNote.checkList, so it must be notified after every change to that list.
	 */
	CheckAdapter checkListAdapter;
	/**
	 * The item last tapped or chosen for editing; ShowDialog pre-fills from it and addCheckItem
	 * updates it when isEditCheckItem is true.
	 */
	CheckItem currentCheckItem;
	/**
	 * Decides whether the dialog's OK button appends a new item or updates currentCheckItem.
	 */
	boolean isEditCheckItem;
	/**
	 * Header color picked for the note; saveData copies it into currentNote.
	 */
	Color currentColor;
	Note currentNote;
	/**
	 * Position of the edited note in Datamanager's noteList, read only when isEdit is true.
	 */
	int indexToEdit;
	boolean isEdit;
	/**
	 * Protection state of the note when the screen opened; when true, saving skips the password
	 * prompt.
	 */
	boolean noteProtected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xnotecheck);
		Bundle b = getIntent().getExtras();
		isEdit = b.getBoolean("isEdit");
		indexToEdit = b.getInt("index");

		// An edited note starts with its stored color and a new note with Color.No.
		if (isEdit) {
			currentColor = Datamanager.getInstance().noteList.get(indexToEdit).color;
		} else
			currentColor = Color.No;

		// A color saved before recreation overrides the starting color, so a color picked before a
		// rotation is kept.
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			currentColor = (Color) savedInstanceState
					.getSerializable("currentColor");
		}

		if (isEdit) {
			// currentNote is the list's own object, so toggling or adding items changes the stored
			// note at once, even if save never runs.
			currentNote = Datamanager.getInstance().noteList.get(indexToEdit);
			if (currentNote.isProtected != null)
				noteProtected = currentNote.isProtected;
			EditText headerEdit = (EditText) findViewById(R.id.et_checkHeader);
			TextView text = (TextView) findViewById(R.id.textView1);
			TextView protect = (TextView) findViewById(R.id.tv_protect);

			
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Maps the font size preference to a size: "1" gives 25, "3" gives 15, and "2" or any
			// other value gives 20.
			String fontsize = prefs.getString("PREF_FONTSIZE_LIST", "2");

			switch (fontsize) {

			case "1":
				headerEdit.setTextSize(25);
				text.setTextSize(25);
				protect.setTextSize(25);
				break;
			case "2":
				headerEdit.setTextSize(20);
				text.setTextSize(20);
				protect.setTextSize(20);
				break;
			case "3":
				headerEdit.setTextSize(15);
				text.setTextSize(15);
				protect.setTextSize(15);
				break;
			default:
				headerEdit.setTextSize(20);
				text.setTextSize(20);
				protect.setTextSize(20);
				break;
			}
			CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
			headerEdit.setText(currentNote.header);
			if (currentNote.isProtected != null)
				cb.setChecked(currentNote.isProtected);
			// Writes the possibly restored color straight into the stored note.
			currentNote.color = currentColor;
		}

		else {
			currentNote = new Note();
			currentNote.checkList = new ArrayList<CheckItem>();
			// Only a new note restores its items from saved state; an edited note takes them from
			// its list entry.
			if (savedInstanceState != null)
				currentNote.checkList = (ArrayList<CheckItem>) savedInstanceState.getSerializable("checkList");
			currentNote.color = currentColor;
		}
		currentNote.noteType = NoteType.CheckNote;
		checkListAdapter = new CheckAdapter(this, R.layout.listview_item_row_check,
				currentNote.checkList);
		ListView lv = (ListView) findViewById(R.id.lv_check);
		lv.setAdapter(checkListAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap flips the item's isChecked flag and stamps the note's lastUpdate.
				currentCheckItem = currentNote.checkList.get(position);
				if (currentCheckItem.isChecked) {
					currentCheckItem.isChecked = false;
				} else {
					currentCheckItem.isChecked = true;
				}
				currentNote.lastUpdate = new Date();
				checkListAdapter.notifyDataSetChanged();
			}
		});
		registerForContextMenu(lv);
		// set the header text color from the current note color
		EditText headerEdit = (EditText) findViewById(R.id.et_checkHeader);
		switch (currentColor) {
		case Blue:
			headerEdit.setTextColor(getResources().getColor(R.color.colorBlue));
			break;
		case Green:

			headerEdit
					.setTextColor(getResources().getColor(R.color.colorGreen));
			break;
		case Yellow:
			headerEdit.setTextColor(getResources()
					.getColor(R.color.colorYellow));
			break;
		case No:
			headerEdit
					.setTextColor(getResources().getColor(R.color.varText));
			break;
		}
		// The protect checkbox uses the platform's holo-dark checkbox drawable, looked up by name
		// in the android package.
		int id = Resources
				.getSystem()
				.getIdentifier("btn_check_holo_dark", "drawable", "android");
		CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
		cb.setButtonDrawable(id);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.check_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EditText headerEdit = (EditText) findViewById(R.id.et_checkHeader);
		switch (item.getItemId()) {
		case R.id.add:
			// Cleared so the dialog's OK button creates a new item instead of overwriting
			// currentCheckItem.
			isEditCheckItem = false;
			ShowDialog();
			return true;
		// The color options only recolor the header and set currentColor; saveData later copies
		// that color into the note.
		case R.id.colorBlue2:
			headerEdit.setTextColor(getResources().getColor(R.color.colorBlue));
			currentColor = Color.Blue;
			return true;
		case R.id.colorGreen2:
			headerEdit.setTextColor(getResources().getColor(R.color.colorGreen));
			currentColor = Color.Green;
			return true;
		case R.id.colorYellow2:
			headerEdit.setTextColor(getResources().getColor(R.color.colorYellow));
			currentColor = Color.Yellow;
			return true;
		case R.id.colorNo2:
			headerEdit.setTextColor(getResources().getColor(R.color.varText));
			currentColor = Color.No;
			return true;
		// The result is set before saving because the activity finishes only inside saveData. If
		// the password prompt appears, the activity stays open until a correct password is
		// entered.
		case R.id.back:
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			saveCheckList();
			return true;
		case R.id.delete:
			// Removes the note only in edit mode, then finishes without saving anything.
			deleteCheckList();
			setResult(RESULT_OK, new Intent());
			finish();
			return true;
		case R.id.share:
			saveCheckList();
			Datamanager.getInstance().sendDataToApp(currentNote, this);
			return true;
		case R.id.sort_alphabet:
			// Case-insensitive order, e.g. "apple" sorts before "Banana".
			Collections.sort(currentNote.checkList, new Comparator<CheckItem>() {
				   public int compare(CheckItem c1, CheckItem c2){
				      return c1.header.compareToIgnoreCase(c2.header); }
				});
				checkListAdapter.notifyDataSetChanged();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ************** Create Own Dialog for Check Items ***********************
	private void ShowDialog() {
		final Dialog dialog = new Dialog(this, R.style.owndialog);
		dialog.setContentView(R.layout.check_dialog);

		// Entry order No, Blue, Yellow, Green must match the indexes used by getSpinnerSelection
		// and getCheckItemColor.
		String[] colors = new String[4];

		colors[0] = getResources().getString(R.string.menu_noColor);
		colors[1] = getResources().getString(R.string.menu_blue);
		colors[2] = getResources().getString(R.string.menu_yellow);
		colors[3] = getResources().getString(R.string.menu_green);

		Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_dialog_color);
		ColorAdapter adapter = new ColorAdapter(this,
				R.layout.spinner_color_item_row, colors);
		spinner.setAdapter(adapter);

		Button bOk = (Button) dialog.findViewById(R.id.shopping_dialog_ok);
		bOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The item is read before dismissing, while the dialog's views still hold the
				// entered values.
				addCheckItem(dialog);
				dialog.dismiss();
			}
		});

		Button bCancel = (Button) dialog
				.findViewById(R.id.shopping_dialog_cancel);
		bCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// When editing, the dialog is pre-filled with the item's header and color.
		if (isEditCheckItem == true) {
			EditText header = (EditText) dialog
					.findViewById(R.id.et_dialog_header);

			header.setText(currentCheckItem.header);

			Integer selection = getSpinnerSelection(currentCheckItem.color);
			spinner.setSelection(selection);
		}

		dialog.show();
	}

	/**
	 * Maps an item color to its spinner position, e.g. Yellow gives 2; null or an unlisted color
	 * gives 0.
	 */
	private Integer getSpinnerSelection(CheckItem.Color color) {
		Integer selection = 0;
		if (color != null) {
			switch (color) {
			case No:
				selection = 0;
				break;
			case Blue:
				selection = 1;
				break;
			case Yellow:
				selection = 2;
				break;
			case Green:
				selection = 3;
				break;
			default:
				break;
			}
		}
		return selection;
	}

	private void addCheckItem(Dialog d) {
		EditText header = (EditText) d.findViewById(R.id.et_dialog_header);
		Spinner color = (Spinner) d.findViewById(R.id.sp_dialog_color);

		// Blank or whitespace-only text adds or changes nothing, though the dialog still closes;
		// accepted text is stored untrimmed.
		if (header.getText().toString().trim().length() > 0) {
			if (isEditCheckItem == false) {
				CheckItem checkItem = new CheckItem();
				checkItem.header = header.getText().toString();
				checkItem.color = getCheckItemColor(color);
				currentNote.checkList.add(checkItem);
				currentNote.lastUpdate = new Date();
			} else {
				currentCheckItem.header = header.getText().toString();
				currentCheckItem.color = getCheckItemColor(color);

				currentNote.lastUpdate = new Date();
			}
		}
		checkListAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps the selected item id 0 to 3 to colors in the spinner's entry order; any other id gives
	 * No.
	 */
	private CheckItem.Color getCheckItemColor(Spinner spinner) {
		CheckItem.Color ret = CheckItem.Color.No;
		long l = spinner.getSelectedItemId();
		if (l == 0)
			ret = CheckItem.Color.No;
		if (l == 1)
			ret = CheckItem.Color.Blue;
		if (l == 2)
			ret = CheckItem.Color.Yellow;
		if (l == 3)
			ret = CheckItem.Color.Green;
		return ret;
	}

	/**
	 * Compares the MD5 of the entered text with the "pw" hash in "xnotesettings". With no stored
	 * hash, it compares with the MD5 of an empty string, so an empty entry passes. A wrong entry
	 * shows a toast and leaves the dialog open.
	 */
	private void ShowPasswordDialogToSaveNote() {
		final Dialog dialog = new Dialog(this, R.style.owndialog);
		dialog.setContentView(R.layout.password_dialog);

		Button bOk = (Button) dialog.findViewById(R.id.btn_password_dialog_ok);
		bOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText e = (EditText) dialog
						.findViewById(R.id.et_dialog_password_header);
				SharedPreferences mSettings = getSharedPreferences(
						"xnotesettings", Context.MODE_PRIVATE);
				String pwString = mSettings.getString("pw", null);
				if (pwString == null)
					pwString = Datamanager.GetMd5String("");
				if (Datamanager.GetMd5String(e.getText().toString()).equals(
						pwString)) {
					dialog.dismiss();
					saveData();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.dialog_pw_wrong),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button bCancel = (Button) dialog
				.findViewById(R.id.btn_password_dialog_cancel);
		bCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void saveCheckList() {
		CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
		// The prompt appears only when protection is being switched on for a note that was
		// unprotected when opened.
		if (noteProtected) {
			saveData();
		} else {
			if (cb.isChecked()) {
				// show password dialog
				ShowPasswordDialogToSaveNote();
			} else {
				saveData();
			}
		}

	}

	private void saveData() {
		EditText headerEdit = (EditText) findViewById(R.id.et_checkHeader);
		CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
		// A new note gets its header, type, color and protection here and only now joins the
		// shared list.
		if (isEdit == false) {
			currentNote.header = headerEdit.getText().toString();
			if (currentNote.header == null
					|| currentNote.header.trim().length() == 0) {
				currentNote.header = getString(R.string.check_notiz_default);
			}
			currentNote.noteType = NoteType.CheckNote;
			currentNote.color = currentColor;
			currentNote.isProtected = cb.isChecked();
			Datamanager.getInstance().noteList.add(currentNote);
		} else {
			// update last note Date and the other properties of note except of
			// notetype
			if (!currentNote.header.equals(headerEdit.getText().toString())
					|| !currentNote.color.equals(currentColor))
				currentNote.lastUpdate = new Date();
			currentNote.header = headerEdit.getText().toString();
			// An empty or blank header falls back to the default check-note title in both
			// branches.
			if (currentNote.header == null
					|| currentNote.header.trim().length() == 0) {
				currentNote.header = getString(R.string.check_notiz_default);
			}
			currentNote.color = currentColor;
			currentNote.isProtected = cb.isChecked();
		}
		// Widgets are refreshed before finishing so they show the saved note.
		updateWidgets();
		finish();
	}

	private void updateWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplication());
		// Get all ids
		ComponentName thisWidget = new ComponentName(getApplication(),
				WidgetProvider.class);
		// Collects every widget id of WidgetProvider and calls its onUpdate directly to redraw
		// them all.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		WidgetProvider wp = new WidgetProvider();
		wp.onUpdate(this, AppWidgetManager.getInstance(this), allWidgetIds);
	}

	private void deleteCheckList() {
		if (isEdit) {
			Datamanager.getInstance().noteList.remove(indexToEdit);
			updateWidgets();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.shopping_context_delete:
			// info.position indexes the note's item list, which the adapter shows in list order.
			currentNote.checkList.remove(info.position);
			checkListAdapter.notifyDataSetChanged();
			return true;
		case R.id.shopping_context_edit:
			isEditCheckItem = true;
			currentCheckItem = currentNote.checkList.get(info.position);
			ShowDialog();
			// ShowDialog returns before the user confirms, so the refresh that shows the edit
			// comes from addCheckItem.
			checkListAdapter.notifyDataSetChanged();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.check_context_menu, menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the color and item list that onCreate reads back when the activity is recreated.
		outState.putSerializable("currentColor", currentColor);
		outState.putSerializable("checkList", currentNote.checkList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press saves through saveCheckList and is consumed; key repeats and other
		// keys get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveCheckList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
