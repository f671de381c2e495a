/*
 * Robolectric tests for the shopping list and checklist editors. They cover adding items through
 * the item dialog, editing and deleting through the context menu, ticking by tap, alphabetical
 * sorting, sharing, saving into the shared list, the second shopping layout setting, and keeping
 * items across recreation. The editor helpers come from EditorTest and the context menu helper
 * from BackupTest. fillItem types into the latest dialog, picks a colour by spinner position and
 * presses OK.
 */
package de.tr.xnote;

import static de.tr.xnote.BackupTest.contextItem;
import static de.tr.xnote.EditorTest.back;
import static de.tr.xnote.EditorTest.open;
import static de.tr.xnote.EditorTest.sharedText;
import static de.tr.xnote.EditorTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListEditorTest {

	@Before
	public void emptyList() {
		Datamanager.getInstance().noteList = new ArrayList<>();
	}

	/** Fills the item dialog that the add or edit menu opened and presses OK. */
	private static Dialog fillItem(String header, String amount, String unit, int colour) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.et_dialog_header, header);
		// Checklist dialogs have no amount or unit fields, so callers pass null to skip them.
		if (amount != null) {
			type(dialog, R.id.et_dialog_amount, amount);
			type(dialog, R.id.et_dialog_unit, unit);
		}
		((Spinner) dialog.findViewById(R.id.sp_dialog_color)).setSelection(colour);
		dialog.findViewById(R.id.shopping_dialog_ok).performClick();
		return dialog;
	}

	private static void add(Activity editor, String header, String amount, String unit, int colour) {
		shadowOf(editor).clickMenuItem(R.id.add);
		fillItem(header, amount, unit, colour);
	}

	@Test
	public void shoppingListItemsAddEditDeleteTickSortAndSave() {
		XNoteShoppingActivity editor = open(XNoteShoppingActivity.class, false);
		add(editor, "Mehl", "2", "kg", 1);
		add(editor, "Eier", "6", "Stk", 0);
		add(editor, "Zucker", "", "", 3);
		// An item with an empty header is expected to be dropped, which leaves three items.
		add(editor, "", "", "", 0);
		ArrayList<ShoppingItem> items = editor.currentNote.shoppingList;
		assertEquals(3, items.size());
		assertEquals(ShoppingItem.Color.Blue, items.get(0).color);

		editor.onContextItemSelected(contextItem(R.id.shopping_context_edit, 0));
		// The edit dialog is expected to open filled with the item's current amount.
		assertEquals("2", ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_amount)).getText().toString());
		fillItem("Mehl", "3", "kg", 2);
		// Position 2 is Zucker, so Mehl and Eier remain.
		editor.onContextItemSelected(contextItem(R.id.shopping_context_delete, 2));
		assertEquals(2, items.size());
		// The amount is stored as an int, so the typed "3" becomes 3.
		assertEquals(3, items.get(0).amount);
		assertEquals(ShoppingItem.Color.Yellow, items.get(0).color);

		ListView lv = (ListView) editor.findViewById(R.id.lv_shopping);
		// Tapping row 0 ticks Mehl, which is then expected to move behind the unticked Eier.
		shadowOf(lv).performItemClick(0);
		assertEquals("Eier", items.get(0).header);
		assertTrue(items.get(1).isChecked);
		shadowOf(editor).clickMenuItem(R.id.sort_alphabet);
		assertEquals("Eier", items.get(0).header);
		// Eier is ticked too, so after sorting both ticked items are in alphabetical order.
		shadowOf(lv).performItemClick(0);
		shadowOf(editor).clickMenuItem(R.id.sort_alphabet);
		assertEquals("Mehl", items.get(1).header);

		shadowOf(editor).clickMenuItem(R.id.share);
		// Each line of the shared text is the amount, unit and header of one item, after the
		// default title, a colon, a space and a line break.
		assertEquals(editor.getString(R.string.shopping_notiz_default) + ": " + System.lineSeparator() + "6 Stk Eier" + System.lineSeparator() + "3 kg Mehl", sharedText(editor));
		// There was no back press, so the editor must already have saved the note when it shared.
		Note saved = Datamanager.getInstance().noteList.get(0);
		assertEquals(Note.NoteType.ShoppingNote, saved.noteType);
		assertEquals(items, saved.shoppingList);
	}

	@Test
	public void secondShoppingLayoutOpensItsOwnRowAndDialog() {
		// The test expects value 2 of this setting to pick the listview_item_row_shopping2 row
		// layout.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREF_SHOPPINGORDER_LIST", "2").commit();
		XNoteShoppingActivity editor = open(XNoteShoppingActivity.class, false);
		assertEquals(R.layout.listview_item_row_shopping2, editor.shoppingListAdapter.layoutResourceId);
		shadowOf(editor).clickMenuItem(R.id.add);
		ViewGroup fields = (ViewGroup) fillItem("Mehl", "2", "kg", 0).findViewById(R.id.et_dialog_header).getParent();
		// In the dialog for this layout the header field is expected first among its siblings.
		assertEquals(R.id.et_dialog_header, fields.getChildAt(0).getId());
		back(editor);
		assertEquals(2, Datamanager.getInstance().noteList.get(0).shoppingList.get(0).amount);
	}

	@Test
	public void checklistItemsAddEditDeleteTickSortAndSave() {
		XnoteCheckActivity editor = open(XnoteCheckActivity.class, false);
		add(editor, "Pass", null, null, 2);
		add(editor, "Koffer", null, null, 0);
		add(editor, "Ticket", null, null, 0);
		// A header made only of a space counts as blank and is dropped.
		add(editor, " ", null, null, 0);
		ArrayList<CheckItem> items = editor.currentNote.checkList;
		assertEquals(3, items.size());
		assertEquals(CheckItem.Color.Yellow, items.get(0).color);

		// Row 1 is Koffer, which becomes Rucksack with Green.
		editor.onContextItemSelected(contextItem(R.id.shopping_context_edit, 1));
		fillItem("Rucksack", null, null, 3);
		// Row 2 is Ticket, so Pass and Rucksack remain.
		editor.onContextItemSelected(contextItem(R.id.shopping_context_delete, 2));
		shadowOf((ListView) editor.findViewById(R.id.lv_check)).performItemClick(0);
		shadowOf(editor).clickMenuItem(R.id.sort_alphabet);
		// After ticking Pass and sorting, Pass is expected first and still ticked, with Rucksack
		// second.
		assertEquals("Pass", items.get(0).header);
		assertEquals("Rucksack", items.get(1).header);
		assertEquals(CheckItem.Color.Green, items.get(1).color);
		assertTrue(items.get(0).isChecked);

		// Checklists take their title from et_checkHeader, which starts the shared text.
		type(editor, R.id.et_checkHeader, "Reise");
		shadowOf(editor).clickMenuItem(R.id.share);
		assertEquals("Reise: " + System.lineSeparator() + "Pass" + System.lineSeparator() + "Rucksack", sharedText(editor));
		assertEquals(items, Datamanager.getInstance().noteList.get(0).checkList);

		// Delete from the menu of the checklist opened at index 0 empties the shared list.
		shadowOf(open(XnoteCheckActivity.class, true)).clickMenuItem(R.id.delete);
		assertTrue(Datamanager.getInstance().noteList.isEmpty());
	}

	@Test
	public void newListsKeepTheirItemsWhenTurned() {
		// The intent has no component. buildActivity sets the class for each editor.
		Intent intent = new Intent().putExtra("isEdit", false);
		ActivityController<XNoteShoppingActivity> shopping = Robolectric.buildActivity(XNoteShoppingActivity.class, intent).setup();
		add(shopping.get(), "Mehl", "2", "kg", 0);
		// recreate replaces the activity as a rotation would. The unsaved item must still be in
		// the note and shown by the list adapter.
		shopping.recreate();
		assertEquals("Mehl", shopping.get().currentNote.shoppingList.get(0).header);
		assertEquals(1, ((ListView) shopping.get().findViewById(R.id.lv_shopping)).getAdapter().getCount());

		ActivityController<XnoteCheckActivity> check = Robolectric.buildActivity(XnoteCheckActivity.class, intent).setup();
		add(check.get(), "Pass", null, null, 0);
		check.recreate();
		assertEquals("Pass", check.get().currentNote.checkList.get(0).header);
	}
}
