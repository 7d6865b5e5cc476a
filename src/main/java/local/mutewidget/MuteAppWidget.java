/*
 * Draws each home-screen widget with its mute duration text and a coloured band, and makes a tap
 * start MuteService with the minutes and the vibrate choice as extras. updateAppWidget is shared:
 * the configuration activity calls it once per widget after the user confirms. onUpdate redraws
 * every stored widget from saved settings. onDeleted removes the stored rows of widgets taken off
 * the screen.
 */
package local.mutewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

public class MuteAppWidget extends AppWidgetProvider {
    public static final String MUTE_DURATION = "period_ms";
    public static final String VIBRATION = "vibration";

    /**
     * Static, so it lasts as long as the process; once set, later onUpdate calls do nothing until
     * the process restarts.
     */
    private static boolean isWidgetsUpdated = false; // logic variable: used for updating widgets on screen in first time;

    static private final String TAG = "DDD_APP-WINDGET";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int muteDurationMIN, int color, boolean vibrate) {
        CharSequence widgetText = Integer.toString(muteDurationMIN)+" "+context.getString(R.string.duration_unit);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mute_app_widget);
        views.setTextViewText(R.id.duration, widgetText);
        views.setImageViewResource(R.id.icon_bottom, getResourceIDbyColor(color));

        // Create an Intent to launch MuteService and push trigger to it
        Intent intent = new Intent(context, MuteService.class);
        intent.putExtra(MUTE_DURATION, muteDurationMIN);
        intent.putExtra(VIBRATION, vibrate);
        // Using the widget id as request code gives each widget its own PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces the extras of only that widget's intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Restore all stored widgets once, using their saved settings
        if (!isWidgetsUpdated) {
            Cursor c = MyStorage.getInstance(context).getWidgets();
            if (c != null) {
                // getWidgets returns null for an empty table, so here the cursor has at least one
                // row; columns are read as id, duration, colour, vibrate stored as 0 or 1.
                c.moveToFirst();
                do {
                    updateAppWidget(context, appWidgetManager, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) != 0);
                } while (c.moveToNext());
                c.close();

                // Set only when rows were found; with no stored widgets the next onUpdate queries
                // again.
                isWidgetsUpdated = true;
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        MyStorage.getInstance(context).deleteWidgets(appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {}

    /*
    * Function return ID image resource for bottom panel of widget.
    * */
    static private int getResourceIDbyColor(int color) {
        // A colour matching none of the three cases leaves 0 as the returned resource id.
        int res_id = 0;

        switch (color) {
            case -12532481: res_id = R.drawable.widget_blue_band;
                break;
            case -9834322: res_id = R.drawable.widget_green_band;
                break;
            case -141259: res_id = R.drawable.widget_yellow_band;
                break;
        }

        return res_id;
    }
}
