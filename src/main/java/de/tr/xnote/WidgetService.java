/*
 * Started by WidgetProvider.onUpdate, draws every widget id passed in EXTRA_APPWIDGET_IDS, wires
 * up its clicks and then stops itself. It loads the Datamanager notes first if they are not in
 * memory yet. For each id it reads the saved counter and shows that note's header with its
 * position and the total. When the position is not valid, it stores 0 and shows the select-note
 * label instead. Each widget's back, forward and label clicks become broadcasts to WidgetProvider
 * carrying that widget's id, and WidgetProvider.onReceive handles them.
 */
package de.tr.xnote;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetService extends Service {

    private final String DEBUG_TAG = "de.tr";

    private static final String ACTION_CLICK_BACK         = "ACTION_CLICK_BACK";
    private static final String ACTION_CLICK_FORWARD    = "ACTION_CLICK_FORWARD";
    private static final String ACTION_CLICK_START_APP    = "ACTION_CLICK_START_APP";

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service only; returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DEBUG_TAG, "WidgetService - onStartCommand() aufgerufen");
        handleStart(intent, startId);
        // With START_NOT_STICKY the system does not recreate the service after killing it, which
        // fits a one-shot redraw.
        return START_NOT_STICKY;
    }

    private void handleStart(Intent intent, int startId) {
        Log.d(DEBUG_TAG, "WidgetService - handleStart() aufgerufen");

        // Loads only when the list is not in memory, so a list that is already loaded is reused.
        if(Datamanager.getInstance().noteList == null)
            Datamanager.getInstance().loadData(this);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = intent
                .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.widget_layout);

            SharedPreferences sp= getApplicationContext().getSharedPreferences("widget_settings", MODE_PRIVATE);
            int counter			= sp.getInt("currentCounter_" + appWidgetId, 1);

            // Counter 1 is handled on its own because it is also the default for a widget with no
            // saved counter. With notes it shows the first one; otherwise the counter is stored as
            // 0.
            if(counter == 1){
                if((Datamanager.getInstance().noteList != null) && (Datamanager.getInstance().noteList.size() > 0)) {
                    remoteViews.setTextViewText(R.id.tv_widget_countsum, String.valueOf(Datamanager.getInstance().noteList.size()));
                    remoteViews.setTextViewText(R.id.tv_widget_counter, "1");
                    remoteViews.setTextViewText(R.id.tv_widget_label, Datamanager.getInstance().noteList.get(0).header);

                }
                else{
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("widget_settings", MODE_PRIVATE).edit();
                    editor.putInt("currentCounter_" + appWidgetId, 0);
                    editor.commit();
                    remoteViews.setTextViewText(R.id.tv_widget_countsum, "0");
                    remoteViews.setTextViewText(R.id.tv_widget_counter, "0");
                    remoteViews.setTextViewText(R.id.tv_widget_label, this.getResources().getString(R.string.widget_select_note));
                }
            }
            else {
                if ((Datamanager.getInstance().noteList != null) && (Datamanager.getInstance().noteList.size() > 0)) {
                    remoteViews.setTextViewText(R.id.tv_widget_countsum, String.valueOf(Datamanager.getInstance().noteList.size()));
                    // Accepts counters from 2 up to the list size. With 4 notes, a counter of 4
                    // shows index 3, while 5 or 0 is stored as 0 and shows the select-note label,
                    // with the total still shown.
                    if(Datamanager.getInstance().noteList.size() > (counter-1) && (counter-1) > 0) {

                        remoteViews.setTextViewText(R.id.tv_widget_counter, String.valueOf(counter));
                        remoteViews.setTextViewText(R.id.tv_widget_label, Datamanager.getInstance().noteList.get(counter-1).header);
                    }
                    else {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("widget_settings", MODE_PRIVATE).edit();
                        editor.putInt("currentCounter_" + appWidgetId, 0);
                        editor.commit();
                        remoteViews.setTextViewText(R.id.tv_widget_counter, "0");
                        remoteViews.setTextViewText(R.id.tv_widget_label, this.getResources().getString(R.string.widget_select_note));
                    }
                }
                else {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("widget_settings", MODE_PRIVATE).edit();
                    editor.putInt("currentCounter_" + appWidgetId, 0);
                    editor.commit();
                    remoteViews.setTextViewText(R.id.tv_widget_countsum, "0");
                    remoteViews.setTextViewText(R.id.tv_widget_counter, "0");
                    remoteViews.setTextViewText(R.id.tv_widget_label, this.getResources().getString(R.string.widget_select_note));
                }
            }

            // The explicit WidgetProvider target makes these broadcasts reach this app's provider.
            Intent clickIntentBroadcast = new Intent(this.getApplicationContext(), WidgetProvider.class);
            clickIntentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            clickIntentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, clickIntentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

            // The same Intent is reused with a new action for each click. PendingIntents that
            // differ only by action are still distinct, so the three clicks do not share one. The
            // widget id as request code gives each widget its own set, and FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing match.
            clickIntentBroadcast.setAction(ACTION_CLICK_BACK);
            remoteViews.setOnClickPendingIntent(R.id.btn_widget_back, PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, clickIntentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT));

            clickIntentBroadcast.setAction(ACTION_CLICK_FORWARD);
            remoteViews.setOnClickPendingIntent(R.id.btn_widget_forward, PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, clickIntentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT));

            clickIntentBroadcast.setAction(ACTION_CLICK_START_APP);
            remoteViews.setOnClickPendingIntent(R.id.tv_widget_label, PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, clickIntentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        // stopSelf with this startId stops the service only if no later start request has arrived,
        // so a newer onStartCommand is not cut short.
        stopSelf(startId);
    }
}
