/*
 * Lets the user create or edit a shopping-list note held in the shared Datamanager note list.
 * onCreate reads the launch extras, builds or looks up the note, and binds its item list to a
 * ListView. Menu actions, the item dialog and the context menu then change the note's items,
 * colour and header in memory. Saving goes through saveShoppingList, which may first ask for the
 * password. saveData then adds or updates the note, refreshes the home-screen widgets and finishes
 * the activity.
 */
package de.tr.xnote;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class XNoteShoppingActivity extends Activity {
	ShoppingAdapter shoppingListAdapter;
	/**
	 * Protection state of the note when the screen opened; saveShoppingList uses it so the
	 * password is asked for only when protection is switched on for the first time.
	 */
	boolean noteProtected = false;
	Note currentNote;
	Note.Color currentColor;

	// Für die Shopping Items
	ShoppingItem currentShoppingItem;
	boolean isEditShoppingItem;

	/**
	 * Set from the "isEdit" extra; when true, indexToEdit is the note's position in
	 * Datamanager.getInstance().noteList.
	 */
	boolean isEdit;
	int indexToEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xnoteshopping);

		// Übergabe-Extras ermitteln
		Bundle extras = getIntent().getExtras();
		// getExtras() must not be null here, so callers always have to pass both extras.
		isEdit = extras.getBoolean("isEdit");
		indexToEdit = extras.getInt("index");

		// Farbe ermitteln bzw. default
		if (isEdit)
			currentColor = Datamanager.getInstance().noteList.get(indexToEdit).color;
		else
			currentColor = Note.Color.No;

		// Screen-Rotation wiederherstellen
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			currentColor = (Note.Color) savedInstanceState.getSerializable("currentColor");
		}

		// FALLS EDIT:
		if (isEdit) {
			// The note is the live object from the shared list, not a copy, so item changes take
			// effect there at once, even without saving; this is also why only new notes restore
			// shoppingList from the bundle.
			currentNote = Datamanager.getInstance().noteList.get(indexToEdit);
			if (currentNote.isProtected != null)
				noteProtected = currentNote.isProtected;

			// Daten setzen
			EditText et = (EditText) findViewById(R.id.et_shoppingHeader);
			et.setText(currentNote.header);

			CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
			if (currentNote.isProtected != null)
				cb.setChecked(currentNote.isProtected);

			// Keeps the note's colour equal to currentColor from the start, so saveData's colour
			// comparison only notices changes made through the menu.
			currentNote.color = currentColor;
		} else {
			currentNote = new Note();
			currentNote.shoppingList = new ArrayList<ShoppingItem>();
			if (savedInstanceState != null)
				currentNote.shoppingList = (ArrayList<ShoppingItem>) savedInstanceState.getSerializable("shoppingList");
			currentNote.color = currentColor;

		}

		// Notiz-Typ setzen
		currentNote.noteType = Note.NoteType.ShoppingNote;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The same preference picks the matching dialog layout in ShowDialog; "1" and any unknown
		// value use the first layout, "2" the second.
		String listOrder = prefs.getString("PREF_SHOPPINGORDER_LIST", "1");
		switch (listOrder) {
		case "1":
			shoppingListAdapter = new ShoppingAdapter(this, R.layout.listview_item_row_shopping, currentNote.shoppingList);
			break;
		case "2":
			shoppingListAdapter = new ShoppingAdapter(this, R.layout.listview_item_row_shopping2, currentNote.shoppingList);

			break;
		default:
			shoppingListAdapter = new ShoppingAdapter(this, R.layout.listview_item_row_shopping, currentNote.shoppingList);
			break;
		}

		final ListView shoppingList = (ListView) findViewById(R.id.lv_shopping);
		shoppingList.setAdapter(shoppingListAdapter);
		// A tap toggles the item's checked state and then re-sorts the list.
		shoppingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentShoppingItem = currentNote.shoppingList.get(position);
				if (currentShoppingItem.isChecked) currentShoppingItem.isChecked = false;
				else currentShoppingItem.isChecked = true;

				currentNote.lastUpdate = new Date();
				// Boolean.compareTo puts false before true, so unchecked items move to the top and
				// checked ones to the bottom. Collections.sort is stable, so, for example, [Milk✓,
				// Bread, Eggs✓] becomes [Bread, Milk✓, Eggs✓].
				Collections.sort(currentNote.shoppingList, new Comparator<ShoppingItem>() {
					@Override
					public int compare(ShoppingItem first, ShoppingItem second) {
						return first.isChecked.compareTo(second.isChecked);
					}
				});

				shoppingListAdapter.notifyDataSetChanged();
			}
		});

		registerForContextMenu(shoppingList);

		// ---- Schriftgröße
		EditText headerET = (EditText) findViewById(R.id.et_shoppingHeader);
		TextView headerTV = (TextView) findViewById(R.id.textView1);
		TextView tv_protect = (TextView) findViewById(R.id.tv_protect);
		// "1" means large (25), "2" or any unknown value means medium (20), "3" means small (15).
		String fontSize = prefs.getString("PREF_FONTSIZE_LIST", "2");
		switch (fontSize) {
		case "1":
			headerET.setTextSize(25);
			headerTV.setTextSize(25);
			tv_protect.setTextSize(25);
			break;
		case "2":
			headerET.setTextSize(20);
			headerTV.setTextSize(20);
			tv_protect.setTextSize(20);
			break;
		case "3":
			headerET.setTextSize(15);
			headerTV.setTextSize(15);
			tv_protect.setTextSize(15);
			break;

		default:
			headerET.setTextSize(20);
			headerTV.setTextSize(20);
			tv_protect.setTextSize(20);
			break;
		}

		// The header text colour shows the note colour; the menu entries in onOptionsItemSelected
		// change it later.
		switch (currentColor) {
		case Blue:
			headerET.setTextColor(getResources().getColor(R.color.colorBlue));
			break;
		case No:
			headerET.setTextColor(getResources().getColor(R.color.varText));
			break;
		case Yellow:
			headerET.setTextColor(getResources().getColor(R.color.colorYellow));
			break;
		case Green:
			headerET.setTextColor(getResources().getColor(R.color.colorGreen));
			break;
		default:
			break;

		}

		// For an existing note, focus moves off the header field so the keyboard is not opened on
		// its text.
		if (isEdit) {
			headerET.clearFocus();
			shoppingList.requestFocus();
		}

		// Looks up a framework drawable by name; Resources.getIdentifier returns 0 when the name
		// is not found.
		int checkboxId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);

		cb_protect.setButtonDrawable(checkboxId);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shopping_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EditText headerET = (EditText) findViewById(R.id.et_shoppingHeader);

		switch (item.getItemId()) {
		case R.id.add:
			isEditShoppingItem = false;
			ShowDialog();
			return true;
		// setResult must come before saveShoppingList, because saveData ends with finish().
		case R.id.back:
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			saveShoppingList();
			return true;
		case R.id.delete:
			// Removes the note only when editing; a new note was never added to the list, so there
			// is nothing to remove.
			deleteShoppingList();
			Intent returnIntent2 = new Intent();
			setResult(RESULT_OK, returnIntent2);
			finish();
			return true;

		case R.id.share:
			// finish() inside saveData only schedules closing, so the note is still sent
			// afterwards; if the password dialog appears instead, the note is sent before it is
			// stored.
			saveShoppingList();
			Datamanager.getInstance().sendDataToApp(currentNote, this);
			break;

		case R.id.sort_alphabet:
			// String.compareTo is case-sensitive, so "Zucker" sorts before "apfel". Checked items
			// are mixed back in until the next toggle or dialog save re-sorts by checked state.
			Collections.sort(currentNote.shoppingList, new Comparator<ShoppingItem>() {
				@Override
				public int compare(ShoppingItem first, ShoppingItem second) {
					return first.header.compareTo(second.header);
				}
			});
			shoppingListAdapter.notifyDataSetChanged();
			return true;

		// The colour entries change only the header colour and currentColor; the note gets the
		// colour in saveData.
		case R.id.colorNo2:
			headerET.setTextColor(getResources().getColor(R.color.varText));
			currentColor = Note.Color.No;
			return true;
		case R.id.colorGreen2:
			headerET.setTextColor(getResources().getColor(R.color.colorGreen));
			currentColor = Note.Color.Green;
			return true;
		case R.id.colorYellow2:
			headerET.setTextColor(getResources().getColor(R.color.colorYellow));
			currentColor = Note.Color.Yellow;
			return true;

		case R.id.colorBlue2:
			headerET.setTextColor(getResources().getColor(R.color.colorBlue));
			currentColor = Note.Color.Blue;
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reused for both adding and editing; the caller sets isEditShoppingItem (and
	 * currentShoppingItem for edits) before calling it.
	 */
	private void ShowDialog() {
		final Dialog dialog = new Dialog(this, R.style.owndialog);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String listOrder = prefs.getString("PREF_SHOPPINGORDER_LIST", "1");
		switch (listOrder) {
		case "1":
			dialog.setContentView(R.layout.shopping_dialog);
			break;
		case "2":
			dialog.setContentView(R.layout.shopping_dialog2);
			break;
		default:
			dialog.setContentView(R.layout.shopping_dialog);
			break;
		}

		// The order No, Blue, Yellow, Green must match the indices in getSpinnerSelection and
		// getShoppingItemColor.
		String[] menu_colors = {
				getResources().getString(R.string.menu_noColor),
				getResources().getString(R.string.menu_blue),
				getResources().getString(R.string.menu_yellow),
				getResources().getString(R.string.menu_green)
		};
		Spinner sp_colors = (Spinner) dialog.findViewById(R.id.sp_dialog_color);
		sp_colors.setAdapter(new ColorAdapter(this, R.layout.spinner_color_item_row, menu_colors));

		Button save = (Button) dialog.findViewById(R.id.shopping_dialog_ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog has no return value; addShoppingItem reads its fields before it is
				// dismissed.
				addShoppingItem(dialog);
				dialog.dismiss();
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.shopping_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		if (isEditShoppingItem) {
			final EditText et_header = (EditText) dialog.findViewById(R.id.et_dialog_header);
			final EditText et_amount = (EditText) dialog.findViewById(R.id.et_dialog_amount);
			final EditText et_unit = (EditText) dialog.findViewById(R.id.et_dialog_unit);

			et_header.setText(currentShoppingItem.header);
			et_amount.setText(String.valueOf(currentShoppingItem.amount));
			et_unit.setText(currentShoppingItem.unit);
			sp_colors.setSelection(getSpinnerSelection(currentShoppingItem.color));
		}

		dialog.show();
	}

	/**
	 * Maps an item colour to its spinner position, with null or No giving 0; for example, Yellow
	 * gives 2.
	 */
	private Integer getSpinnerSelection(ShoppingItem.Color color) {
		Integer returnValue = 0;
		if (color == null) return returnValue;

		switch (color) {
		case No:
			break;
		case Blue:
			returnValue = 1;
			break;
		case Yellow:
			returnValue = 2;
			break;
		case Green:
			returnValue = 3;
			break;
		default:
			break;

		}

		return returnValue;
	}

	private ShoppingItem.Color getShoppingItemColor(Spinner spinner) {
		ShoppingItem.Color returnColor;

		returnColor = ShoppingItem.Color.No;
		// Reverse of getSpinnerSelection; any id outside 0–3 falls back to No.
		long spinnerValue = spinner.getSelectedItemId();
		if (spinnerValue == 0L) returnColor = ShoppingItem.Color.No;
		if (spinnerValue == 1L) returnColor = ShoppingItem.Color.Blue;
		if (spinnerValue == 2L) returnColor = ShoppingItem.Color.Yellow;
		if (spinnerValue == 3L) returnColor = ShoppingItem.Color.Green;

		return returnColor;
	}

	private void addShoppingItem(Dialog dialog) {
		EditText et_header = (EditText) dialog.findViewById(R.id.et_dialog_header);
		EditText et_amount = (EditText) dialog.findViewById(R.id.et_dialog_amount);
		EditText et_unit = (EditText) dialog.findViewById(R.id.et_dialog_unit);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_dialog_color);

		// Does nothing unless at least one of the three fields holds non-blank text; an empty
		// amount field becomes 0.
		if (et_header.getText().toString().trim().length() > 0 || et_amount.getText().toString().trim().length() > 0
				|| et_unit.getText().toString().trim().length() > 0) {

			if (!isEditShoppingItem) {
				ShoppingItem item = new ShoppingItem();
				item.header = et_header.getText().toString();
				if (et_amount.getText() != null && et_amount.getText().length() > 0) item.amount = Integer.parseInt(et_amount.getText().toString());
				else
					item.amount = 0;
				item.unit = et_unit.getText().toString();

				item.color = getShoppingItemColor(spinner);

				currentNote.shoppingList.add(item);
				currentNote.lastUpdate = new Date();
			}
			// EDIT SHOPPING ITEM
			else {
				// Edits change the existing list element, so no list insert is needed.
				currentShoppingItem.header = et_header.getText().toString();
				currentShoppingItem.unit = et_unit.getText().toString();
				currentShoppingItem.color = getShoppingItemColor(spinner);
				if (et_amount.getText() != null && et_amount.getText().length() > 0) currentShoppingItem.amount = Integer.parseInt(et_amount.getText()
						.toString());
				else
					currentShoppingItem.amount = 0;

				currentNote.lastUpdate = new Date();
			}
		}
		// Always re-sorts, even when nothing changed, to keep checked items at the bottom after
		// adds and edits.
		Collections.sort(currentNote.shoppingList, new Comparator<ShoppingItem>() {
			@Override
			public int compare(ShoppingItem first, ShoppingItem second) {
				return first.isChecked.compareTo(second.isChecked);
			}
		});

		shoppingListAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for the password only when the note was unprotected when the screen opened and the box
	 * is now checked; in every other case it saves directly.
	 */
	private void saveShoppingList() {
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);

		if (!noteProtected) {
			// Note wurde zum aller ersten mal mit passwort geschützt
			if (cb_protect.isChecked()) ShowPasswordDialogToSaveNote();
			else
				// Note wurde nicht mit passwort geschützt
				saveData();
		}
		else {
			// note war schon geschützt
			saveData();
		}

	}

	private void saveData() {
		EditText et_header = (EditText) findViewById(R.id.et_shoppingHeader);
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);

		// A blank header is replaced by the default shopping-note title before the note is added
		// to the shared list.
		if (!isEdit) {
			currentNote.header = et_header.getText().toString();
			if (currentNote.header == null || currentNote.header.trim().length() == 0) currentNote.header = getString(R.string.shopping_notiz_default);
			currentNote.noteType = Note.NoteType.ShoppingNote;
			currentNote.color = currentColor;
			currentNote.isProtected = cb_protect.isChecked();

			Datamanager.getInstance().noteList.add(currentNote);
		}
		else {
			// lastUpdate changes here only if the header or colour changed; item changes have
			// already set it elsewhere.
			if (!currentNote.header.equals(et_header.getText().toString()) || !currentNote.color.equals(currentColor)) currentNote.lastUpdate = new Date();

			currentNote.header = et_header.getText().toString();
			if (currentNote.header == null || currentNote.header.trim().length() == 0) currentNote.header = getString(R.string.shopping_notiz_default);
			currentNote.color = currentColor;
			currentNote.isProtected = cb_protect.isChecked();
		}
		updateWidgets();
		finish();
	}

	/**
	 * Gets every widget id for WidgetProvider and calls its onUpdate directly, so widgets show the
	 * changed list at once.
	 */
	private void updateWidgets() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
		ComponentName widgetProvider = new ComponentName(getApplication(), WidgetProvider.class);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetProvider);
		WidgetProvider myWidget = new WidgetProvider();
		myWidget.onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);
	}

	private void deleteShoppingList() {
		if (isEdit) {
			Datamanager.getInstance().noteList.remove(indexToEdit);
			updateWidgets();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.shopping_context_delete:
			// Removing an item here does not change lastUpdate, unlike adds, edits and check
			// toggles.
			currentNote.shoppingList.remove(info.position);
			shoppingListAdapter.notifyDataSetChanged();
			return true;
		case R.id.shopping_context_edit:
			isEditShoppingItem = true;
			currentShoppingItem = currentNote.shoppingList.get(info.position);
			// Dialog.show() does not block, so the refresh below runs before the user edits;
			// addShoppingItem refreshes again after saving.
			ShowDialog();
			shoppingListAdapter.notifyDataSetChanged();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void ShowPasswordDialogToSaveNote() {
		final Dialog dialog = new Dialog(this, R.style.owndialog);
		dialog.setContentView(R.layout.password_dialog);

		Button save = (Button) dialog.findViewById(R.id.btn_password_dialog_ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText et_password = (EditText) dialog.findViewById(R.id.et_dialog_password_header);
				// Checks the entry against the MD5 hash stored under "pw"; if none is stored, the
				// hash of the empty string is used, so an empty entry is accepted.
				SharedPreferences prefs = getSharedPreferences("xnotesettings", MODE_PRIVATE);
				String savedPassword = prefs.getString("pw", null);

				if (savedPassword == null) savedPassword = Datamanager.GetMd5String("");

				if (Datamanager.GetMd5String(et_password.getText().toString()).equals(savedPassword)) {
					dialog.dismiss();
					saveData();
				}
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_pw_wrong), Toast.LENGTH_SHORT).show();

			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.btn_password_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shopping_context_menu, menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("currentColor", currentColor);
		// The list is saved for every note but restored only for new ones, since an edited note is
		// read again from the shared list.
		outState.putSerializable("shoppingList", currentNote.shoppingList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press saves (and maybe asks for the password) instead of simply closing;
		// returning true stops the default finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveShoppingList();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
