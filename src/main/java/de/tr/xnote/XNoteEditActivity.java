/*
 * Edits one note: either an existing entry of Datamanager's shared note list, chosen by the index
 * in the intent extras, or a new note that is appended on save. onCreate fills the views from the
 * note and applies the font size setting and the colour. The menu and the back key both lead to
 * saveNote, which may first ask for the global password and then, through saveData, copies the
 * views into the note, refreshes the home screen widgets and closes the activity. Camera pictures
 * are scaled, written to app-private JPEG files, and their paths are kept in the note's picture
 * list, which the arrow buttons page through using currentPictureIndex. The colour, the pending
 * camera Uri and, for new notes, the picture list are carried across recreation in the instance
 * state bundle.
 */
package de.tr.xnote;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class XNoteEditActivity extends Activity {
	
	private final String DEBUG_TAG = "de.tr";
	Note currentNote;
	/**
	 * Position of the edited note in Datamanager's noteList; it is only read when isEdit is true.
	 */
	int indexToEdit;
	boolean isEdit;
	/**
	 * Colour picked on this screen; it reaches the note in saveData, except in onCreate, where an
	 * edited note's colour is set to it directly.
	 */
	Note.Color currentColor;
	/**
	 * Protection state the note had when the screen opened; saveNote uses it to ask for the
	 * password only when protection is switched on for a note that was not protected.
	 */
	boolean noteProtected = false;
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	private static final int IMAGE_CAPTURE = 1;
	/**
	 * Content Uri of the MediaStore entry the camera app writes into; it is kept in the instance
	 * state because this activity may be recreated while the camera runs.
	 */
	private Uri imageUri;
	
	private ImageView ivPicture;
	/**
	 * Index into currentNote.picturePathList of the picture shown in ivPicture; the arrow buttons
	 * keep it between 0 and size minus 1.
	 */
	private int currentPictureIndex = 0;
	private ImageButton ib_camera;
	private ImageButton ib_picture_left;
	private ImageButton ib_picture_right;
	
	/* (non-Javadoc)
	 * Activity wird erzeugt
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_xnoteedit);
		
		// extra Daten lesen
		Bundle extras = getIntent().getExtras();
		// Both extras are required: a null result from getExtras() fails here, and for edits the
		// index must be valid in noteList.
		isEdit = extras.getBoolean("isEdit");
		indexToEdit = extras.getInt("index");
		
		if(isEdit)
		{
			// The stored colour is the starting point for edits, and no colour for new notes.
			currentColor = Datamanager.getInstance().noteList.get(indexToEdit).color;
		}
		else
		{
			currentColor = Note.Color.No;
		}

		// gespicherte Bundle wieder auslesen
		if(savedInstanceState != null)  
		{
			// After recreation the saved colour replaces the one just read, so an unsaved menu
			// choice survives a rotation.
			super.onRestoreInstanceState(savedInstanceState);
			currentColor = (Note.Color)savedInstanceState.getSerializable("currentColor");
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
		
		// alle Texteingabefelder mit Data verknuepfen
		EditText et_Betreff = (EditText) findViewById(R.id.et_betreff);
		EditText et_content = (EditText) findViewById(R.id.et_content);
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);
		TextView tv_Header = (TextView) findViewById(R.id.tv_header);
		TextView tv_Protect = (TextView) findViewById(R.id.tv_protect);
		TextView tv_empty = (TextView) findViewById(R.id.textView1);
		ivPicture = (ImageView) findViewById(R.id.iv_picture);
		ib_camera = (ImageButton) findViewById(R.id.ib_camera);
		ib_picture_left = (ImageButton) findViewById(R.id.ib_picture_left);
		ib_picture_right = (ImageButton) findViewById(R.id.ib_picture_right);
		
		//Anpassen der Textfeld in Abhaengigkeit von der eingestellten Schriftgroesse
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting is stored as a string key; a missing value defaults to "2".
		String prefFontsize = preferenceManager.getString("PREF_FONTSIZE_LIST", "2");
		// Maps the font size setting to sizes in sp for all text views: "1" gives 25, "2" and any
		// unknown value give 20, and "3" gives 15.
		switch (prefFontsize)
		{
			//1 = gross
			case "1":
				et_Betreff.setTextSize(25);
				et_content.setTextSize(25);
				cb_protect.setTextSize(25);
				tv_Header.setTextSize(25);
				tv_Protect.setTextSize(25);
				tv_empty.setTextSize(25);
				break; 
				
			//2 = normal
			case "2":
				et_Betreff.setTextSize(20);
				et_content.setTextSize(20);
				cb_protect.setTextSize(20);
				tv_Header.setTextSize(20);
				tv_Protect.setTextSize(20);
				tv_empty.setTextSize(20);
				break;
				
			//3 = klein
			case "3":
				et_Betreff.setTextSize(15);
				et_content.setTextSize(15);
				cb_protect.setTextSize(15);
				tv_Header.setTextSize(15);
				tv_Protect.setTextSize(15);
				tv_empty.setTextSize(15);
				break;
				
			//Standardgroesse und bei fehlendem Parameter Standardgroesse
			default:
				et_Betreff.setTextSize(20);
				et_content.setTextSize(20);
				cb_protect.setTextSize(20);
				tv_Header.setTextSize(20);
				tv_Protect.setTextSize(20);
				tv_empty.setTextSize(20);
				break;					
		}

		// aktuelle Notiz einem Notenobjekt zuordnen
		if(isEdit)
		{
			// Notiz bearbeiten
			currentNote = Datamanager.getInstance().noteList.get(indexToEdit);
			
			// isProtected is a Boolean object and may be null; the note then counts as unprotected
			// and the checkbox keeps its layout default.
			if(!(currentNote.isProtected == null))
			{
				noteProtected = currentNote.isProtected;
			}
			
			// Text und Farbe der Notiz auswaehlen
			currentNote.color = currentColor;
			// currentNote is the list's own object, not a copy, so the colour assigned just before
			// already changes the stored note before any save.
			et_Betreff.setText(currentNote.header);
			et_content.setText(currentNote.content);
			
			// Hakerl setzen, wenn die Notiz geschuetzt ist
			if(!(currentNote.isProtected == null))
			{
				cb_protect.setChecked(currentNote.isProtected);
			}
			
			//erstes Bild aus angehaengten Bildern laden und anzeigen
			loadPicture();
		}
		else
		{
			// neue Note
			currentNote = new Note();
			// Text und Farbe der Notiz auswaehlen
			currentNote.color = currentColor;
			// schon aufgenommene Bilder nach einer Drehung wieder anzeigen
			if(savedInstanceState != null)
			{
				// Only new notes need the picture list from the bundle; an edited note is the
				// list's object and keeps across recreation the paths savePicture added to it.
				currentNote.picturePathList = (ArrayList<String>) savedInstanceState.getSerializable("picturePathList");
				loadPicture();
			}
		}
		
		// Notizart festlegen
		currentNote.noteType = Note.NoteType.DefaultNote;

		// Schriftfarbe anpassen
		switch (currentColor)
		{
		// Only the subject field shows the note colour; No uses the normal text colour.
		case Yellow: // gelb
			et_Betreff.setTextColor(getResources().getColor(R.color.colorYellow));
			break;

		case Blue: // blau
			et_Betreff.setTextColor(getResources().getColor(R.color.colorBlue));
			break;

		case Green: // gruen
			et_Betreff.setTextColor(getResources().getColor(R.color.colorGreen));
			break;

		case No: // default
			et_Betreff.setTextColor(getResources().getColor(R.color.varText));
			break;

		default:
			break;
		}		

		// Holografische Checkbutton für neue Api Level simulieren
		int holoId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
		// The framework's holo dark checkbox drawable is looked up by name at runtime and set as
		// the protect box's button.
		CheckBox cb = (CheckBox) findViewById(R.id.cb_protect);
		cb.setButtonDrawable(holoId);
		
		//Kontextmenue registrieren
	    registerForContextMenu(ivPicture);
	    
		// wenn keine Bilder vorhanden sind, dann pfeile deaktivieren
		checkPictureLeftAndRightIsVisible();
	    
	    // Button zum Vor/Zurueckblaettern und Kamera anbinden
	    ib_picture_left.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Paging stops at the first picture; it does not wrap around.
	        	if (currentPictureIndex > 0)
	        	{
	        		currentPictureIndex--;
	        		loadPicture();
	        	}
	        		
	        }
	    });
	    ib_picture_right.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Paging stops at the last picture; the list is non-null here because the arrows
	        	// are only visible, and so clickable, when it has entries.
	        	if (currentPictureIndex < currentNote.picturePathList.size() - 1 )
	        	{
	        		currentPictureIndex++;
	        		loadPicture();
	        	}	
	        }
	    });
	    ib_camera.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	startCamera();        		
	        }
	    });
		
	}
	
    /** Prueft, ob Bilder vorhanden sind. 
     *  Je nach Anzahl der Bilder werden die Pfeile linke resp. rechte Seite ein- oder ausgeblendet. */
    public void checkPictureLeftAndRightIsVisible()
    {
		// A null list is treated like an empty one; with at least one picture, both arrows and the
		// image are shown, whichever index is current.
		if(	currentNote.picturePathList == null ||
			currentNote.picturePathList.isEmpty())
		{
			ib_picture_left.setVisibility(View.INVISIBLE);
			ib_picture_right.setVisibility(View.INVISIBLE);
			ivPicture.setVisibility(View.INVISIBLE);
		}
		else
		{
			ib_picture_left.setVisibility(View.VISIBLE);
			ib_picture_right.setVisibility(View.VISIBLE);
			ivPicture.setVisibility(View.VISIBLE);
		}    	
    }
	

	// ##########################################################
	// #                  MENUE	BEHANDLUNG						#
	// ########################################################## 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		EditText et_Betreff = (EditText) findViewById(R.id.et_betreff);
		
		switch (item.getItemId()) 
		{
		// The colour entries only change currentColor and the subject's text colour; the note gets
		// the colour in saveData.
		case R.id.colorYellow: // gelb
			et_Betreff.setTextColor(getResources().getColor(R.color.colorYellow));
			currentColor = Note.Color.Yellow;
			Log.d(DEBUG_TAG, (getLocalClassName() + ".onOptionsItemSelected() aufgerufen. Color = " + currentColor));
			return true;
		case R.id.colorBlue: // blau
			et_Betreff.setTextColor(getResources().getColor(R.color.colorBlue));
			currentColor = Note.Color.Blue;
			Log.d(DEBUG_TAG, (getLocalClassName() + ".onOptionsItemSelected() aufgerufen. Color = " + currentColor));
			return true;
		case R.id.colorGreen: // gruen
			et_Betreff.setTextColor(getResources().getColor(R.color.colorGreen));
			currentColor = Note.Color.Green;
			Log.d(DEBUG_TAG, (getLocalClassName() + ".onOptionsItemSelected() aufgerufen. Color = " + currentColor));
			return true;
		case R.id.colorNo: // default
			et_Betreff.setTextColor(getResources().getColor(R.color.varText));
			currentColor = Note.Color.No;
			Log.d(DEBUG_TAG, (getLocalClassName() + ".onOptionsItemSelected() aufgerufen. Color = " + currentColor));
			return true;
		case R.id.camera: // Kamera starten
			startCamera();
			return true;
		case R.id.share: // Notiz uebertragen
			// The note is first stored the same way as with the back key, and then currentNote is
			// passed to Datamanager for sending.
			saveNote();
			Datamanager.getInstance().sendDataToApp(currentNote, this);
			return true;
		case R.id.back: // Notiz zuruecklegen
			// Same as the back key, but it also sets RESULT_OK for the caller.
			setResult(RESULT_OK, new Intent());
			saveNote();
			return true;	
		case R.id.delete: // Notiz loeschen
			// For a new note deleteNote does nothing, so finishing here simply discards the
			// unsaved input.
			deleteNote();
			setResult(RESULT_OK, new Intent());
			finish();
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// ##########################################################
	// #       	Kamera										#
	// ########################################################## 
	            
	private boolean checkCameraHardware(Context context) {
		// Only reports whether the device declares the camera feature.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
	}
	 private void startCamera(){
		 	// Without storage permission this call only requests it and returns; the camera starts
		 	// on a later call, once the permission is granted.
		 	if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
		 	}else{
				//Check if there is a camera on this device.
				if(checkCameraHardware(getApplicationContext()))
				{
					// An empty MediaStore image entry is created first so the camera app has a Uri
					// to write the full size photo to; imageUri keeps it for onActivityResult.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent capture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					capture_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(capture_intent, IMAGE_CAPTURE);
				}
				//If camera can't be found
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
				}
             }
         }
	 
	 @Override
	 protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		 super.onActivityResult(requestCode, resultCode, intent);
		 
		 // Any other request code, or a capture that did not return RESULT_OK, removes the
		 // MediaStore entry created in startCamera.
		 if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
				try {
					// loads captured image from the storage
					final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					// resize image
					final float originalHeight = bitmap.getHeight();
					// The dimensions are floats so the ratio below keeps its fraction.
					final float originalWidth = bitmap.getWidth();
					// normale Bildgroesse auf 450 Pixel festlegen
					// height over 450
					if (originalHeight > 450) {
						// new width, Seitenverhaeltnis bleibt erhalten
						final int changed_width = (int) (originalWidth / originalHeight * 450);
						// new height
						final int changed_height = 450;
						// Pictures taller than 450 px are scaled to a height of 450 with the
						// aspect ratio kept. For example, 3000 wide by 4000 high gives a width of
						// 3000 / 4000 * 450 = 337.5, truncated to 337. Smaller pictures are stored
						// unchanged, and the width is not limited on its own.
						final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, changed_width, changed_height, false);
						//speichere das Bild
						savePicture(scaledBitmap);
						// set image
						ivPicture.setImageBitmap(scaledBitmap);
					}
					else {
						//speichere das Bild
						savePicture(bitmap);
						// set image
						ivPicture.setImageBitmap(bitmap);
					}
				}
				catch (final IOException e) {
					// A failed read is only logged; no picture is stored or shown.
					e.printStackTrace();
				}
			} else {
				// Image doesn't exist
				getContentResolver().delete(imageUri, null, null);
			}
	 }
	 
	 /**
		 * Hilfsmethode zum Speichern des Fotos
	  * @param bitmap 
		 */
	private void savePicture(final Bitmap bitmap) {
		 // The file name comes from the current time to the second, framed by PHOTO_ and .jpeg,
		 // and lies in the app's private files directory.
		 String relativePath = "PHOTO_"
                 + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Long.valueOf(System.currentTimeMillis())) + ".jpeg";

         FileOutputStream stream;
         try {
             stream = openFileOutput(relativePath, Context.MODE_PRIVATE);

             // Written as JPEG at quality 85 into the stream opened by openFileOutput.
             bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
             stream.flush();
             stream.close();

             // A note without pictures may have a null list, so the list is created on first use.
             if (currentNote.picturePathList == null)
             {
            	 currentNote.picturePathList = new ArrayList<String>();
             }
             
             // add the absolute image path so that it can accessible anywhere inside the app as file
             currentNote.picturePathList.add(getApplicationContext().getFileStreamPath(relativePath).getPath());
             // The new picture becomes the current one, so the left arrow pages back from it.
             currentPictureIndex = currentNote.picturePathList.size() - 1;
             
             // Da Bild hinzugefuegt wurde, muss eventuell der Pfeil auf der rechten Seite sichtbar gemacht werden
             checkPictureLeftAndRightIsVisible();
         } catch (Exception e) {
             // A failure before the add below leaves the picture list unchanged; it is only
             // logged.
             e.printStackTrace();
         }
	}
	
	/**
	 * Deletes the file of the shown picture together with its path; if the file no longer exists,
	 * the path stays in the list.
	 */
	public void deletePicture()
	{
		if(!currentNote.picturePathList.isEmpty())
		{
			File file = new File(currentNote.picturePathList.get(currentPictureIndex));
			
            if(file.exists()){
            	file.delete();
            	currentNote.picturePathList.remove(currentPictureIndex);
            	// Hides the arrows and the image once the last picture is gone.
            	checkPictureLeftAndRightIsVisible();
    			// Stepping back keeps the index in range after the removal. With 3 pictures at
    			// index 2, deleting leaves 2 pictures at index 1. Deleting index 1 of 3 shows the
    			// former index 0. At index 0 the index stays put and the next picture moves into
    			// it.
    			if(currentPictureIndex > 0)
    			{
    				currentPictureIndex--;
    			}
    			loadPicture();
            }
		}
	}
	
	/**
	 * Laedt das aktuelle Bild (Index gegeben) anhand des Pfades und zeigt es an
	 */
	private void loadPicture()
	{
		// Does nothing when there is no picture to show, which leaves the previous bitmap in the
		// view.
		if(	currentNote != null && 
			currentNote.picturePathList != null &&
			!currentNote.picturePathList.isEmpty() &&
			currentNote.picturePathList.get(currentPictureIndex) != null)
		{
			String imgPath = currentNote.picturePathList.get(currentPictureIndex);
			// create bitmap image from the path
			Bitmap bitmap;
			try {
				// decodeFile returns null for a missing or unreadable file, which clears the image
				// view.
				bitmap = BitmapFactory.decodeFile(imgPath);
				ivPicture.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	 // ##########################################################
	 // #                     SPEICHERN                   		#
	 // ##########################################################
	
    private void ShowPasswordDialogToSaveNote()
    {
    	// Asks for the global password before a note is first saved as protected; only a correct
    	// entry leads to saveData, which closes the activity.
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
				// The setting holds the MD5 hash of the password, not the password itself.
				String globalPW = settings.getString("pw", null);
				
				//wenn kein pw vorhanden, leeres pw verschluesseln
				if(globalPW == null)
				{
					// With no stored password, the hash of the empty string is expected, so
					// leaving the field empty passes.
					globalPW = Datamanager.GetMd5String("");
				}
				
				if(Datamanager.GetMd5String(passwordHeader.getText().toString()).equals(globalPW))
				{
					dialog.dismiss();
					saveData();
				}
				else
				{
					// A wrong entry keeps the dialog open for another try.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_pw_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_password_dialog_cancel);
			
		cancelButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Cancel closes only the dialog; nothing is saved and the edit screen stays
					// open.
					dialog.dismiss();
				}
			});

		dialog.show();
    }			
	
    /**
     * Speichert die aktuelle Notiz mit den aktuellen Werten
     */
	private void saveNote() {
		// The password is asked for only when the note was not protected on opening and the box is
		// now checked. A note that was already protected is saved directly, even when the box is
		// cleared.
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);
		
		// neu zu schuetzende Notiz erst nach Passworteingabe speichern
		if(noteProtected == false)
		{
			if(cb_protect.isChecked())
			{
				ShowPasswordDialogToSaveNote();
			}
			else
			{
				saveData();
			}
		}
		else
		{
			//Notiz war schon geschuetzt und wird jetzt gespeichert
			saveData();
		}
	}    
	
	private void saveData()
	{
		EditText et_Betreff = (EditText) findViewById(R.id.et_betreff);
		EditText et_content = (EditText) findViewById(R.id.et_content);
		CheckBox cb_protect = (CheckBox) findViewById(R.id.cb_protect);
		
		String header = et_Betreff.getText().toString();
		
		// A blank or whitespace-only subject is replaced by the default note title string.
		if(header == null || header.trim().isEmpty())
		{
			header = getString(R.string.notiz_default);
		}
		
		// A new note is filled from the views and appended to the end of noteList.
		if(!isEdit)
		{
			//neue Notiz
			currentNote.header = header;
			currentNote.content = et_content.getText().toString();
			currentNote.color = currentColor;
			currentNote.noteType = Note.NoteType.DefaultNote;
			currentNote.isProtected = cb_protect.isChecked();
			// Notiz zur liste hinzufuegen
			Datamanager.getInstance().noteList.add(currentNote);
		}
		else
		{
			// lastUpdate changes only when the subject, colour or content differs from the stored
			// value; a change to protection alone keeps the old date.
			if(	(!currentNote.header.equals(header)) ||
				(!currentNote.color.equals(currentColor)) ||
				(!currentNote.content.equals(et_content.getText().toString())))
			{
				currentNote.lastUpdate = new Date();
			}
			
			currentNote.header = header;
			currentNote.content = et_content.getText().toString();
			currentNote.color = currentColor;
			currentNote.noteType = Note.NoteType.DefaultNote;
			currentNote.isProtected = cb_protect.isChecked();
		}
		// Widgets Updaten
		updateWidgets();
		// Every save ends this screen.
		finish();
	}
	
	private void updateWidgets() 
	{
		Context context = getApplication();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Collects the ids of all home screen widgets of WidgetProvider and calls its onUpdate
		// directly, so the widgets show the changed list.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		new WidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);
	}
	
	//gelesene Notiz loeschen
	private void deleteNote()
	{
		if(isEdit)
		{
			// Removes by position, so indexToEdit must still point at this note in the list.
			Datamanager.getInstance().noteList.remove(indexToEdit);
			// Widgets Updaten
			updateWidgets();
		}
	}
	 
	 // ##########################################################
	 // #                    AKTIVITY LEBENS-ZYKLUS              #
	 // ##########################################################

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// These three values are what onCreate reads back from the bundle; picturePathList may be
		// null.
		savedInstanceState.putSerializable("currentColor", currentColor);
		savedInstanceState.putParcelable("imageUri", imageUri);
		savedInstanceState.putSerializable("picturePathList", currentNote.picturePathList);
		super.onSaveInstanceState(savedInstanceState);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press saves through saveNote instead of closing. The screen closes only
		// through saveData's finish, so cancelling the password dialog keeps it open. Repeated key
		// events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			saveNote();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the picture view, registered in onCreate, gets the image menu.
		if(v.getId() == (R.id.iv_picture))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.image_context_menu, menu);
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The delete entry removes the picture currently shown.
	        case R.id.image_context_delete:
	            deletePicture();
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
}
