/*
 * Lets the user set, change or clear the app-wide password, stored as an MD5 hash under "pw" in
 * the "xnotesettings" preferences that the edit screen also checks. onCreate shows the
 * current-password field only when a non-empty value is stored. savePasswordClick checks that
 * field against the stored hash, and ChangePassword then validates the new entry and stores its
 * hash. Deleting through the menu writes an empty string when nothing is stored; otherwise it asks
 * for the current password and stores the hash of the empty string.
 */
package de.tr.xnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class XNotePasswordActivity extends Activity {

	/**
	 * View references looked up once in onCreate.
	 */
	PasswordHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xnotepassword);

		holder = new PasswordHolder();
		holder.ll_pw_password = (LinearLayout) findViewById(R.id.ll_pw_password);
		holder.tv_pw_currentpassword = (TextView) findViewById(R.id.tv_pw_currentpassword);
		holder.et_pw_currentpassword = (EditText) findViewById(R.id.et_pw_currentpassword);
		holder.et_pw_password = (EditText) findViewById(R.id.et_pw_password);
		holder.et_pw_passwordagain = (EditText) findViewById(R.id.et_pw_passwordagain);
		holder.btn_pw_save = (Button) findViewById(R.id.btn_pw_save);
		
		//Preferences lesen
		final SharedPreferences settings = getSharedPreferences("xnotesettings", MODE_PRIVATE);
		String pw = settings.getString("pw", null);

		// After a deletion through the dialog, the stored value is the non-empty hash of the empty
		// string, so the field stays visible and an empty entry matches it.
		if(pw == null || pw.length() <= 0)
		{
			holder.et_pw_currentpassword.setVisibility(View.INVISIBLE);
			holder.tv_pw_currentpassword.setVisibility(View.INVISIBLE);			
		}
		else
		{
			holder.et_pw_currentpassword.setVisibility(View.VISIBLE);
			holder.tv_pw_currentpassword.setVisibility(View.VISIBLE);
		}
	}
	
	

	// ##########################################################
	// #                  MENUE BEHANDLUNG        			#
	// ########################################################## 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.password_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection

		switch (item.getItemId()) {

		// deletePassword may finish the activity itself or leave it open behind the dialog.
		case R.id.delete: // Passwort loeschen
			deletePassword();
			setResult(RESULT_OK, new Intent());
			return true;

		case R.id.back: // zurueck
			// Leaves without changing the password.
			setResult(RESULT_OK, new Intent());

			finish();
			return true;		

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	 
	
	 // ##########################################################
	 // #                    Passwort festlegen bzw. aendern                        #
	 // ##########################################################
      
	  private void ChangePassword()
	  {
		 //Check, ob das Passwort lang genug ist
		 if (!(holder.et_pw_password.getText().length() > 2))
   		 {
		      // A new password needs at least 3 characters; a shorter one only shows a toast.
		      Toast.makeText(this, getResources().getString(R.string.pw_toshort), Toast.LENGTH_SHORT).show();
		      return;
		 }
		 else
		 {
			 //Password-Wiederholung checken
			 if(Datamanager.GetMd5String(holder.et_pw_password.getText().toString()).equals(Datamanager.GetMd5String(holder.et_pw_passwordagain.getText().toString())))
				 {
					//Preferences lesen
					final SharedPreferences settings = getSharedPreferences("xnotesettings", MODE_PRIVATE);
					
					//Speicherobjekt erzeugen
					SharedPreferences.Editor editor = settings.edit();

					//MD5-Hash des PW speichern
					editor.putString("pw", Datamanager.GetMd5String(holder.et_pw_password.getText().toString()));
					
					//und speichern
					editor.commit();
					// The new password and its repetition are compared by their hashes; only when
					// they match is the hash stored, with commit writing it synchronously before
					// the screen closes.
					finish();	
				}
				else
				{
				    Toast.makeText(this, getResources().getString(R.string.pw_notsame), Toast.LENGTH_SHORT).show();
				    return;
				}
		 }
	  }
	
     //Passwort speichern, vorher ggf. das aktuelle Passwort pruefen
     public void savePasswordClick(View v){
     	//den richtigen holen, fall einer vorhanden
     	final SharedPreferences settings = getSharedPreferences("xnotesettings", MODE_PRIVATE);
     	// A missing or empty stored value means no password is set, so the current-password check
     	// is skipped.
     	String pw_2compare = settings.getString("pw", null);
     	if(pw_2compare == null || pw_2compare.length()  <= 0)
     		ChangePassword();
     	else
     	{
	     	//und jetzt noch schauen, ob das currentpw dem aktuellen entspricht
	     	if(Datamanager.GetMd5String(holder.et_pw_currentpassword.getText().toString()).equals(pw_2compare))
	     	{					
					// Only a correct current password, compared by hash, allows the change.
					ChangePassword();
	     	}
	     	else
	     	{
	     		 Toast.makeText(this, getResources().getString(R.string.pw_wrong), Toast.LENGTH_SHORT).show();
	  		     return;
	     	} 
     	}
     }
     
     //Passwort loeschen
     private void deletePassword()
     {
			//Preferences lesen
			final SharedPreferences settings = getSharedPreferences("xnotesettings", MODE_PRIVATE);
			String pw = settings.getString("pw", null);

			// With no password set, the empty string is stored and the screen closes; otherwise
			// the current password must be confirmed in the dialog.
			if(pw == null || pw.length() <= 0)
			{

				//Preferences-Speicherobjekt erzeugen
				final SharedPreferences.Editor editor = getSharedPreferences("xnotesettings", MODE_PRIVATE).edit();
				
				//leeres PW speichern
				editor.putString("pw", "");
				
				//und speichern
				editor.commit();

				//Activity beenden
				finish();				
			}
			else
			{
				ShowPasswordDialogToSaveNote();
			}
     }
     
     private void ShowPasswordDialogToSaveNote()
     {
     	final Dialog dialog = new Dialog(this, R.style.owndialog);
 		dialog.setContentView(R.layout.password_dialog);
 		
 		Button okButton = (Button) dialog.findViewById(R.id.btn_password_dialog_ok);
 		
 		okButton.setOnClickListener(new View.OnClickListener() 
 		{
 			public void onClick(View v) 
 			{
 				EditText passwordHeader = (EditText) dialog.findViewById(R.id.et_dialog_password_header);

 				//Preferences lesen
 				final SharedPreferences settings = getSharedPreferences("xnotesettings", MODE_PRIVATE);
 				// This is reached only when a non-empty value is stored, so the hash of the entry
 				// is compared with it directly.
 				String globalPW = settings.getString("pw", null);

 				
 				if(Datamanager.GetMd5String(passwordHeader.getText().toString()).equals(globalPW))
 				{
 					// On a match the password is reset to the hash of the empty string, which the
 					// edit screen's check then accepts for an empty entry.
 					dialog.dismiss();

 					//Preferences-Speicherobjekt erzeugen
 					final SharedPreferences.Editor editor = getSharedPreferences("xnotesettings", MODE_PRIVATE).edit();
 					
 					//leeres PW speichern
 					editor.putString("pw", Datamanager.GetMd5String(""));
 					
 					//und speichern
 					editor.commit();

 					//Activity beenden
 					finish();
 					
 				}
 				else
 				{
 					// A wrong entry keeps the dialog open.
 					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_pw_wrong), Toast.LENGTH_SHORT).show();
 				}
 			}
 		});
 		
 		
 		Button cancelButton = (Button) dialog.findViewById(R.id.btn_password_dialog_cancel);
 			
 		cancelButton.setOnClickListener(new View.OnClickListener() 
 			{
 				public void onClick(View v) 
 				{
 					// Cancel keeps the old password and this screen.
 					dialog.dismiss();
 				}
 			});

 		dialog.show();
     }	   

	/**
	 * Plain holder for the views of this screen, filled once in onCreate.
	 */
	static class PasswordHolder {
		LinearLayout ll_pw_password;
		TextView tv_pw_currentpassword;
		EditText et_pw_currentpassword;
		EditText et_pw_password;
		EditText et_pw_passwordagain;
		Button btn_pw_save;
	}


}
