package de.tr.xnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Before
	public void emptyList() {
		Datamanager.getInstance().noteList = new ArrayList<>();
	}

	private static Intent newNote(Class<?> editor) {
		return new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("isEdit", false);
	}

	@Test
	public void textNoteIsSavedByBack() {
		XNoteEditActivity editor = Robolectric.buildActivity(XNoteEditActivity.class, newNote(XNoteEditActivity.class)).setup().get();
		((EditText) editor.findViewById(R.id.et_betreff)).setText("Einkauf");
		((EditText) editor.findViewById(R.id.et_content)).setText("Milch holen");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Note note = Datamanager.getInstance().noteList.get(0);
		assertEquals("Einkauf", note.header);
		assertEquals("Milch holen", note.content);
		assertEquals(true, editor.isFinishing());

		XNoteEditActivity empty = Robolectric.buildActivity(XNoteEditActivity.class, newNote(XNoteEditActivity.class)).setup().get();
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(empty.getString(R.string.notiz_default), Datamanager.getInstance().noteList.get(1).header);
	}
}
