/*
 * Drives a home-screen widget that pages through the notes held by Datamanager, one at a time.
 * onUpdate passes every widget id to WidgetService, which draws each widget and attaches click
 * broadcasts that come back here carrying one of the three action strings. onReceive moves a
 * per-widget counter, stored in the "widget_settings" preferences under "currentCounter_" plus the
 * widget id, and redraws the widget through updateView. onDeleted removes that key and onDisabled
 * stops the service. The counter is 1-based, and WidgetService stores 0 when no valid note is
 * shown.
 */
package de.tr.xnote;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

/*
    Ermöglicht das Anlegen eines Widgets
 */
public class WidgetProvider extends AppWidgetProvider {

    private final String DEBUG_TAG = "de.tr";

    /**
     * These strings must equal the actions WidgetService sets on its PendingIntents, because
     * onReceive matches them by string equality.
     */
    private static final String ACTION_CLICK_BACK       = "ACTION_CLICK_BACK";
    private static final String ACTION_CLICK_FORWARD    = "ACTION_CLICK_FORWARD";
    private static final String ACTION_CLICK_START_APP  = "ACTION_CLICK_START_APP";

    /*
        Wird aufgerufen wenn ein Widget angelegt wird
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(DEBUG_TAG, "WidgetProvider - onUpdate() aufgerufen");
        // Fetches every id of this provider instead of using appWidgetIds, so the service redraws
        // all instances and not only those named in this update.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] allWidgetIds  = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

        // The service reads this id array from the extra and redraws each widget in it.
        Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(intent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /*
        Wird bei EventHandling aufgerufen, z.B. bei Click auf Widget
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "WidgetProvider - onReceive() aufgerufen. " + intent.getAction());
        if (intent.getAction() != null) {
            if (ACTION_CLICK_BACK.equals(intent.getAction())) {			/* Zurück-Button */
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    int appWidgetId     = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    SharedPreferences sp= context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE);
                    // A widget with no saved counter starts at 1.
                    int counter			= sp.getInt("currentCounter_" + appWidgetId, 1);

                    // Steps back by one and clamps into 1 to size. A counter of 5 with 3 notes
                    // gives 3, a counter of 0 gives 1, and 1 stays 1. If the list is not loaded,
                    // the counter is kept unchanged.
                    if(Datamanager.getInstance().noteList != null)
                        if(counter != 1)
                            counter = Math.max(1, Math.min(counter - 1, Datamanager.getInstance().noteList.size()));

                    // commit writes synchronously, so the new value is stored before the widget is
                    // redrawn.
                    SharedPreferences.Editor editor = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE).edit();
                    editor.putInt("currentCounter_" + appWidgetId, counter);
                    editor.commit();
                    updateView(context, counter, appWidgetId);
                    super.onReceive(context, intent);
                }
            }

            if (ACTION_CLICK_FORWARD.equals(intent.getAction())) { 		/* Vorwärts-Button */
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    int appWidgetId     = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
                    SharedPreferences sp= context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE);
                    int counter			= sp.getInt("currentCounter_" + appWidgetId, 1);

                    // Steps forward, capped at the list size. A counter of 2 with 5 notes gives 3,
                    // a counter of 0 gives 1, and a counter already equal to the size stays there.
                    if(Datamanager.getInstance().noteList != null)
                        if(counter != Datamanager.getInstance().noteList.size())
                            counter = Math.min(counter + 1, Datamanager.getInstance().noteList.size());

                    SharedPreferences.Editor editor = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE).edit();
                    editor.putInt("currentCounter_" + appWidgetId, counter);
                    editor.commit();
                    updateView(context, counter, appWidgetId);
                    super.onReceive(context, intent);
                }
            }

            if(ACTION_CLICK_START_APP.equals(intent.getAction())) {		/* Start-App-Button */
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver
                // context, which has no task of its own.
                Intent startApp = new Intent(context, XNoteActivity.class);
                startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startApp);
                super.onReceive(context, intent);
            }
            super.onReceive(context, intent);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    /*
        Wird aufgerufen, wenn ein Widget gelöscht wird
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(DEBUG_TAG, "WidgetProvider - onDeleted() aufgerufen");
        // Removes each deleted widget's counter, so no stale position is left in the preferences.
        for (int widgetId : appWidgetIds) {
            SharedPreferences.Editor editor = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE).edit();
            editor.remove("currentCounter_" + widgetId);
            editor.commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    /*
        Setzt Komponenten des Widgets
     */
    private void updateAllWidgetViews(Context context, int[] appWidgetIds) {
        // Draws each widget from its stored counter. A counter of 0, or a null or empty list,
        // shows 0 and 0 and leaves the label as the layout has it. A counter of 2 with 4 notes
        // shows 2, 4 and the header at index 1.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            SharedPreferences sp = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE);
            int counter			= sp.getInt("currentCounter_" + appWidgetId, 1);

            if((Datamanager.getInstance().noteList != null) && (Datamanager.getInstance().noteList.size() > 0) && (counter != 0)){

                remoteViews.setTextViewText(R.id.tv_widget_counter, String.valueOf(counter));
                remoteViews.setTextViewText(R.id.tv_widget_countsum, String.valueOf(Datamanager.getInstance().noteList.size()));

                remoteViews.setTextViewText(R.id.tv_widget_label, Datamanager.getInstance().noteList.get(counter-1).header);
            }
            else {
                remoteViews.setTextViewText(R.id.tv_widget_counter, "0");
                remoteViews.setTextViewText(R.id.tv_widget_countsum, "0");
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /*
        Ändert Widgetansicht, damit Aktualisierungen sofort sichtbar sind
        context: 		Kontext des Widgets
        counter: 	Position der angezeigten Notiz (ab 1)
        appWidgetId: 	ID des Widgets
     */
    private void updateView(Context context, int counter, int appWidgetId) {
        // With a non-empty list, counter must lie between 1 and the list size, since it is
        // used as a 1-based index.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // With a null or empty list, this fresh RemoteViews shows 0 and 0 and leaves the label
        // unset.
        if((Datamanager.getInstance().noteList != null) && (Datamanager.getInstance().noteList.size() > 0)) {
            views.setTextViewText(R.id.tv_widget_counter, String.valueOf(counter));
            views.setTextViewText(R.id.tv_widget_countsum, String.valueOf(Datamanager.getInstance().noteList.size()));

            Note note_pos = Datamanager.getInstance().noteList.get(counter - 1);
            views.setTextViewText(R.id.tv_widget_label, note_pos.header);
        }
        else {
            views.setTextViewText(R.id.tv_widget_counter, "0");
            views.setTextViewText(R.id.tv_widget_countsum, "0");
        }
        // Pushes the built views to the host showing this widget id.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /*
        Wird aufgerufen, wenn Widget deaktiviert wird
     */
    @Override
    public void onDisabled(Context context) {
        // Stopping by an intent that names the service class ends whatever instance onUpdate
        // started.
        Intent intent = new Intent(context.getApplicationContext(),
                WidgetService.class);
        context.stopService(intent);
        super.onDisabled(context);
    }
}
