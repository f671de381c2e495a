/*
 * Screen for exporting all notes as shared text. export_start scans the notes held by Datamanager
 * and asks for the password first when any of them is marked protected; otherwise it shares at
 * once. The back menu item ends the activity with RESULT_OK and a result intent that carries no
 * extras.
 */
package de.tr.xnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ExportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
	}
 
	 //optionen menu für die exportActivity
  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu.xml of export activity
		getMenuInflater().inflate(R.menu.export_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) 
	    {
		    case R.id.back:
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

  //falls über den button geteilt werden soll
	public void export_start(View view) {
		Toast.makeText(this, "Export", Toast.LENGTH_LONG).show();
    boolean hasProtectedNotes = false;
    // noteList must already be filled by Datamanager.loadData, and a single protected note is
    // enough to require the password for the whole export.
    for (int i = 0; i<Datamanager.getInstance().noteList.size(); i++) {
      if (Datamanager.getInstance().noteList.get(i).isProtected != null) {
        if (Datamanager.getInstance().noteList.get(i).isProtected) {
          hasProtectedNotes = true;
        }
      }
    }

    if (hasProtectedNotes == true) {
      ShowPasswordDialogToShareAllNotes(this);
    } else {
      Datamanager.getInstance().sendAllDataToApp(this);
    }

	}

  /*--dialog, falls geschützte Notizen vorhanden sind*/
  private void ShowPasswordDialogToShareAllNotes(final Context tmpContext) {
    // Uses the owndialog style and the password_dialog layout; the captured tmpContext is the one
    // the share chooser is started from.
    final Dialog dialog = new Dialog(this, R.style.owndialog);

    dialog.setContentView(R.layout.password_dialog);
    Button tmpOkButton = (Button)dialog.findViewById(R.id.btn_password_dialog_ok);
    tmpOkButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EditText passwordHeader = (EditText)dialog.findViewById(R.id.et_dialog_password_header);
        // The stored value is compared with the MD5 hex of the typed text, and with no stored
        // password the comparison uses GetMd5String of empty input instead.
        String savedPassword = getSharedPreferences(Datamanager.XNOTESETTINGS, MODE_PRIVATE).getString(Datamanager.XNOTESETTINGS_PW,null);
        if (savedPassword == null) {
          savedPassword = Datamanager.GetMd5String("");
        }
        String activeMD5 = Datamanager.GetMd5String(passwordHeader.getText().toString());
        // On a match the dialog closes before the share chooser opens; on a mismatch the dialog
        // stays open for another try and a toast reports the wrong password.
        if (activeMD5.equals(savedPassword) == true) {
          dialog.dismiss();
          Datamanager.getInstance().sendAllDataToApp(tmpContext);
        } else {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_pw_wrong), Toast.LENGTH_SHORT).show();
        }
      }
    });

    Button tmpCancelButton = (Button)dialog.findViewById(R.id.btn_password_dialog_cancel);
    tmpCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }
}
