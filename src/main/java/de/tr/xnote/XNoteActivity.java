/*
 * Shows the notes held in the shared Datamanager list and sends taps to the editor that matches
 * each note's type. The list is loaded once in onCreate. A protected note opens only after the
 * password dialog gets an entry whose GetMd5String hash equals the stored one. A long press
 * toggles the pin flag. That path and every onResume run saveAndShowNotes, which puts pinned notes
 * first, serializes the whole list to data.txt and binds a fresh adapter. The options menu starts
 * the editors for new notes and the other tool screens, always with isEdit false.
 */
package de.tr.xnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;

/* Startbildschirm: Liste aller Notizen */
public class XNoteActivity extends Activity {

	/**
	 * Tag for the write failure that saveAndShowNotes logs.
	 */
	private final String DEBUG_TAG = "de.tr";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xnote);

		// Must run before anything reads noteList. Row positions in the ListView are indices into
		// this same list, because the adapter in saveAndShowNotes wraps it directly.
		Datamanager.getInstance().loadData(this);

		ListView lv_notes = (ListView) findViewById(R.id.lv_notes);
		lv_notes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Note note = Datamanager.getInstance().noteList.get(position);
				// isProtected is a boxed Boolean, so the null check makes a missing value count as
				// unprotected.
				if (note.isProtected != null && note.isProtected)
					ShowPasswordDialogToOpenNote(position);
				else
					openNote(position);
			}
		});
		// Langer Klick heftet eine Notiz an bzw. loest sie
		lv_notes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Note note = Datamanager.getInstance().noteList.get(position);
				// Saving afterwards re-sorts the list, so a newly pinned note moves to the top.
				// Returning true consumes the press, so no ordinary click follows.
				note.isPin = !note.isPin;
				saveAndShowNotes();
				return true;
			}
		});

		// Runs on every creation. LauncherTest expects a rating dialog once the stored start count
		// and the age of the first start are high enough.
		AppRater.App_Started(this);
	}

	/* Jede Rueckkehr von einem anderen Bildschirm kann die Liste geaendert haben */
	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the list is written back and shown on first
		// start even if nothing changed.
		saveAndShowNotes();
	}

	/* Angeheftete Notizen zuerst, Liste in data.txt schreiben und neu anzeigen */
	private void saveAndShowNotes() {
		// Collections.sort is stable, so pinned notes move ahead and each group keeps its previous
		// order. With first pinned and second not, false.compareTo(true) returns -1 and first
		// stays in front.
		Collections.sort(Datamanager.getInstance().noteList, new Comparator<Note>() {
			@Override
			public int compare(Note first, Note second) {
				return second.isPin.compareTo(first.isPin);
			}
		});

		try {
			// MODE_PRIVATE replaces the file each time. The list goes out as one serialized
			// object, so everything it holds must be Serializable or writeObject throws.
			FileOutputStream fos = openFileOutput("data.txt", MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(Datamanager.getInstance().noteList);
			os.close();
		} catch (IOException e) {
			// A failed write is only logged. The in-memory list and the display are still updated
			// below.
			Log.d(DEBUG_TAG, e.toString());
		}

		// neuer Adapter, damit auch eine geaenderte Schriftgroesse greift
		ListView lv_notes = (ListView) findViewById(R.id.lv_notes);
		lv_notes.setAdapter(new NoteAdapter(this, R.layout.listview_item_row, Datamanager.getInstance().noteList));
	}

	private void openNote(int position) {
		// The plain text editor is the default: any type other than ShoppingNote or CheckNote,
		// null included, opens XNoteEditActivity.
		Class<?> editor = XNoteEditActivity.class;
		Note.NoteType type = Datamanager.getInstance().noteList.get(position).noteType;
		if (type == Note.NoteType.ShoppingNote)
			editor = XNoteShoppingActivity.class;
		else if (type == Note.NoteType.CheckNote)
			editor = XnoteCheckActivity.class;

		Intent intent = new Intent(this, editor);
		// isEdit true together with index makes the editor work on the existing entry at that
		// position, as LauncherTest checks for index 1.
		intent.putExtra("isEdit", true);
		intent.putExtra("index", position);
		startActivity(intent);
	}

	private void ShowPasswordDialogToOpenNote(final int position) {
		final Dialog dialog = new Dialog(this, R.style.owndialog);
		dialog.setContentView(R.layout.password_dialog);

		Button okButton = (Button) dialog.findViewById(R.id.btn_password_dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText passwordHeader = (EditText) dialog.findViewById(R.id.et_dialog_password_header);
				// The stored value is read again on each OK press, so a password changed on
				// another screen applies at once. It holds a hash, so it is compared with the hash
				// of the typed text.
				String globalPW = getSharedPreferences(Datamanager.XNOTESETTINGS, MODE_PRIVATE).getString(Datamanager.XNOTESETTINGS_PW, null);

				// wenn kein pw vorhanden, leeres pw verschluesseln
				if (globalPW == null)
					globalPW = Datamanager.GetMd5String("");

				// Only a match closes the dialog and opens the note. On a mismatch the dialog
				// stays open so the user can try again.
				if (Datamanager.GetMd5String(passwordHeader.getText().toString()).equals(globalPW)) {
					dialog.dismiss();
					openNote(position);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_pw_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btn_password_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> screen;
		// Each listed item starts its screen the same way. Any other id goes to the superclass and
		// starts nothing.
		switch (item.getItemId()) {
		case R.id.new_note:
			screen = XNoteEditActivity.class;
			break;
		case R.id.new_shopping:
			screen = XNoteShoppingActivity.class;
			break;
		case R.id.new_check:
			screen = XnoteCheckActivity.class;
			break;
		case R.id.export:
			screen = ExportActivity.class;
			break;
		case R.id.password:
			screen = XNotePasswordActivity.class;
			break;
		case R.id.backup:
			screen = XNoteBackupActivity.class;
			break;
		case R.id.settings:
			screen = SettingsActivity.class;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		Intent intent = new Intent(this, screen);
		// isEdit false tells the editors to create a new note. The other screens get the same
		// extra too.
		intent.putExtra("isEdit", false);
		startActivity(intent);
		return true;
	}
}
