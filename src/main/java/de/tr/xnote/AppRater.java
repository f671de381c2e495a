package de.tr.xnote;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	private final static String DEBUG_TAG = "de.tr";
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int STARTED_UNTIL_PROMPT = 5;

	public static void App_Started(final Context context) {
		Log.d(DEBUG_TAG, "AppRater - App_Started() aufgerufen");
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Bin ich hier schon mal über ein show again gelandet?
        final Boolean showAgain = prefs.getBoolean("showagain", true);
        if (!showAgain) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();

		// Started Count erhalten und incrementieren
		long startStarted = prefs.getLong("start_count", 0) + 1;
		editor.putLong("start_count", startStarted);

		// Datum des ersten Starts erhalten
		long date_firstStart = prefs.getLong("date_firstStart", 0);
		if (date_firstStart == 0) {
			date_firstStart = System.currentTimeMillis();
			editor.putLong("date_firstStart", date_firstStart);
		}

		Log.d(DEBUG_TAG, "AppRater - App_Started() - start_count: " + startStarted);

		// Startet App mindestens bereits fünf mal?
		if (startStarted >= STARTED_UNTIL_PROMPT) {
			Log.d(DEBUG_TAG, "AppRater - App_Started() - StartedCount reached");
			// und es ist mindestens drei Tage her, seit sie zum ersten mal starteten?
			if (System.currentTimeMillis() >= date_firstStart + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				Log.d(DEBUG_TAG, "AppRater - App_Started() - StartedCount and Days reached");
				// Dialog anzeigen
				showRateDialog(context, editor);
			}
		}
		editor.commit();
	}

	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		// Dialog erstellen...
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getResources().getString(R.string.apprater_rate) + " " + context.getResources().getString(R.string.app_name));


		// das Linearlayout mit den zwei Buttons und dem Text
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		// Label
		TextView tv = new TextView(context);
		tv.setText(context.getResources().getString(R.string.apprater_label));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);


		// jetzt bewerten
		Button b1 = new Button(context);
		b1.setText(context.getResources().getString(R.string.apprater_rate) + " " + context.getResources().getString(R.string.app_name));
		b1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nicht mehr anzeigen
				if (editor != null) {
					editor.putBoolean("showagain", false);
					editor.commit();
				}
				// zum Market...
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getResources().getString(R.string.app_package_name))));

				} catch (ActivityNotFoundException anfe) {
					// zum Play-Store...
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context
                .getResources().getString(R.string.app_package_name))));

				}

				// Und Dialog schließen
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		// NEIN. Close. Dont ask again
		Button b2 = new Button(context);
		b2.setText(context.getResources().getString(R.string.apprater_no));
		b2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nicht mehr anzeigen
				if (editor != null) {
					editor.putBoolean("showagain", false);
					editor.commit();
				}

				// Dialog schließen
				dialog.dismiss();
			}
		});

		ll.addView(b2);
		// Das Linearlayout im Dialog setzen
		dialog.setContentView(ll);

		// Dialog anzeigen
		dialog.show();
	}

}
