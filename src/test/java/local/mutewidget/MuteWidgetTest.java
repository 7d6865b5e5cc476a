/*
 * Drives the mute widget under Robolectric, where a shadow AppWidgetManager plays the home screen:
 * it places widgets, holds the view inflated from each widget's RemoteViews and clicks it. Helpers
 * chain into one flow: placeWidget makes an id, configure opens the settings activity and returns
 * its dialog, tap clicks a widget and returns the recorded service intent, and mute feeds that
 * intent to a real MuteService. From then on, action pulls Cancel or Extend intents out of the
 * foreground notification for further startCommand calls. Static state is cleared before each
 * test, and a still-running service is canceled after it.
 */
package local.mutewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/JOBS.md, with Robolectric as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MuteWidgetTest {
    /**
     * Color ints passed to updateAppWidget and saveWidget and compared with the stored color
     * column; GREEN is what picking the second swatch of the first palette row must save.
     */
    private static final int BLUE = -12532481, GREEN = -9834322, YELLOW = -141259;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    /**
     * Creates widget ids and keeps, per id, the view built from that widget's latest RemoteViews.
     */
    private final ShadowAppWidgetManager home = shadowOf(appWidgetManager);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    /**
     * Set by configure so a test can read the result code and intent the activity left.
     */
    private Activity configureActivity;
    /**
     * Kept so later taps reach the same widget that started the mute.
     */
    private int mutingWidgetId;
    /**
     * Stays null until mute runs, which is why stopTimer checks it.
     */
    private ServiceController<MuteService> service;

    @Before
    public void newProcess() {
        // Static fields outlive a single test in the same class loader, so the cached storage
        // object is dropped and a test never sees an earlier test's database.
        ReflectionHelpers.setStaticField(MyStorage.class, "instance", null);
        // Cleared so the first-update path is taken again, as in a newly started process.
        ReflectionHelpers.setStaticField(MuteAppWidget.class, "isWidgetsUpdated", false);
    }

    @After
    public void stopTimer() {
        // A service that already stopped itself needs nothing; otherwise its own Cancel intent
        // ends the mute so no timer keeps running past the test.
        if (service != null && !shadowOf(service.get()).isStoppedBySelf())
            service.withIntent(action(0)).startCommand(0, 99);
    }

    private int placeWidget() {
        return home.createWidget(MuteAppWidget.class, R.layout.mute_app_widget);
    }

    private AlertDialog configure(int widgetId) {
        Intent intent = new Intent(app, MuteAppWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the activity through create, start and resume; idling the main looper lets
        // posted work, such as showing the dialog, finish before ShadowDialog is read.
        configureActivity = Robolectric.buildActivity(MuteAppWidgetConfigure.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the widget as the home screen does, and returns the intent that it starts. */
    private Intent tap(int widgetId) {
        home.getViewFor(widgetId).findViewById(R.id.widget).performClick();
        // Robolectric records a started service rather than running it; each call takes the next
        // recorded intent.
        return shadowOf(app).getNextStartedService();
    }

    private void assertWidget(int widgetId, String text, int band) {
        View view = home.getViewFor(widgetId);
        assertEquals(text, ((TextView) view.findViewById(R.id.duration)).getText().toString());
        ImageView icon = view.findViewById(R.id.icon_bottom);
        // Checks which band resource the icon was created from, not its pixels.
        assertEquals(band, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private Notification mute(int minutes, boolean vibrate) {
        mutingWidgetId = placeWidget();
        // Draws the widget directly, skipping the dialog, so the tap carries exactly these minutes
        // and this vibrate flag.
        MuteAppWidget.updateAppWidget(app, appWidgetManager, mutingWidgetId, minutes, BLUE, vibrate);
        service = Robolectric.buildService(MuteService.class, tap(mutingWidgetId)).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** The intent of the notification's action: 0 is Cancel, 1 is Extend. */
    private Intent action(int index) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The intent wrapped in the action's PendingIntent, ready to be sent back through
        // withIntent.
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    private static void assertCanceled(Activity activity) {
        assertTrue(activity.isFinishing());
        // Both Cancel and back must end with RESULT_CANCELED, the code that tells the home screen
        // the widget was not set up.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private void assertUnmuted() {
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals("Phone unmuted", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void configureDrawsSavesAndConfirmsTheWidget() {
        int widgetId = placeWidget();
        AlertDialog dialog = configure(widgetId);

        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(99, picker.getMaxValue());
        picker.setValue(7);
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.palette)).getChildAt(0);
        // Second swatch of the first row; the asserts below expect GREEN saved and the green band
        // drawn.
        firstRow.getChildAt(1).performClick();
        // The tap intent must then carry vibrate true, so one click has to leave the box checked.
        dialog.findViewById(R.id.checkbox_vibrate).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertWidget(widgetId, "7 min", R.drawable.widget_green_band);
        Intent start = tap(widgetId);
        assertEquals(new ComponentName(app, MuteService.class), start.getComponent());
        assertEquals(7, start.getIntExtra(MuteAppWidget.MUTE_DURATION, 0));
        assertTrue(start.getBooleanExtra(MuteAppWidget.VIBRATION, false));
        // getInt is read with no move, so this relies on getWidgets returning a cursor already on
        // its first row: column 0 the id, column 2 the color.
        Cursor saved = MyStorage.getInstance(app).getWidgets();
        assertEquals(widgetId, saved.getInt(0));
        assertEquals(GREEN, saved.getInt(2));
        assertEquals(Activity.RESULT_OK, shadowOf(configureActivity).getResultCode());
        assertEquals(widgetId, shadowOf(configureActivity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void cancelAndBackSaveNothing() {
        // One widget is canceled with the Negative button, the next with back; neither may write a
        // row, so getWidgets returns null, not an empty cursor.
        configure(placeWidget()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCanceled(configureActivity);

        configure(placeWidget()).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertCanceled(configureActivity);
        assertNull(MyStorage.getInstance(app).getWidgets());
    }

    @Test
    public void noWidgetIdFinishesWithoutDialog() {
        // Started with no EXTRA_APPWIDGET_ID, the activity must finish canceled before any dialog
        // appears.
        assertCanceled(Robolectric.buildActivity(MuteAppWidgetConfigure.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tapMutesWithNotification() {
        // With vibrate on, the ringer goes to vibrate and the device vibrates once as feedback.
        Notification notification = mute(5, true);

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("Phone muted for 5 min", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
        assertEquals("Unmutes in 5 min", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Cancel", notification.actions[0].title.toString());
        assertEquals("Extend by 5 min", notification.actions[1].title.toString());
    }

    @Test
    public void tapOrExtendWhileMutedMovesTheEnd() {
        mute(5, true);
        // The same service gets a second tap from the same widget: its 5 minutes are added, 5 + 5
        // = 10; Extend then adds 5 more, giving 15.
        service.withIntent(tap(mutingWidgetId)).startCommand(0, 2);
        assertEquals("Phone muted for 10 min", ShadowToast.getTextOfLatestToast());

        service.withIntent(action(1)).startCommand(0, 3);
        assertEquals("Phone muted for 15 min", ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        // One notification in all: each change updates it rather than posting another.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void cancelActionUnmutesAtOnce() {
        mute(5, false);
        service.withIntent(action(0)).startCommand(0, 2);
        assertUnmuted();
    }

    @Test
    public void timeUpUnmutes() throws InterruptedException {
        mute(1, false);
        // Setting stopTime to now makes the end already due; the loop then polls up to 50 times
        // 100 ms, idling the main looper each time, until the service stops itself.
        ReflectionHelpers.setField(service.get(), "stopTime", System.currentTimeMillis());
        for (int i = 0; i < 50 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertUnmuted();
    }

    @Test
    public void firstUpdateRestoresStoredWidgets() {
        // Both widgets exist with stored rows before the update broadcast, which must redraw them
        // from storage: 3 min blue, and 8 min yellow with vibrate.
        int[] ids = home.createWidgets(MuteAppWidget.class, R.layout.mute_app_widget, 2);
        MyStorage.getInstance(app).saveWidget(ids[0], 3, BLUE, false);
        MyStorage.getInstance(app).saveWidget(ids[1], 8, YELLOW, true);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();

        assertWidget(ids[0], "3 min", R.drawable.widget_blue_band);
        assertWidget(ids[1], "8 min", R.drawable.widget_yellow_band);
        assertTrue(tap(ids[1]).getBooleanExtra(MuteAppWidget.VIBRATION, false));
    }

    @Test
    public void deletedWidgetsLoseTheirSettings() {
        // Ids 11 and 12 are never placed; only their stored rows matter here.
        MyStorage.getInstance(app).saveWidget(11, 3, BLUE, false);
        MyStorage.getInstance(app).saveWidget(12, 8, YELLOW, true);

        // The explicit component routes the broadcast to the widget provider; deleting 11 must
        // leave only 12's row.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MuteAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11));
        shadowOf(Looper.getMainLooper()).idle();

        Cursor left = MyStorage.getInstance(app).getWidgets();
        assertEquals(1, left.getCount());
        assertEquals(12, left.getInt(0));
    }

    private void versionOneDatabase(boolean withRow) {
        // Builds the database as version 1 left it: a three-column settings table with no vibrate
        // column, so opening it through MyStorage must upgrade it.
        SQLiteDatabase old = app.openOrCreateDatabase("WidgetsSettings", 0, null);
        old.execSQL("CREATE TABLE settings (WIDGET_ID INT, DURATION INT, COLOR INT)");
        if (withRow)
            old.execSQL("INSERT INTO settings VALUES (?, ?, ?)", new Object[] {42, 9, GREEN});
        old.setVersion(1);
        old.close();
    }

    @Test
    public void versionOneDatabaseUpgrades() {
        versionOneDatabase(true);
        Cursor c = MyStorage.getInstance(app).getWidgets();
        assertEquals(42, c.getInt(0));
        assertEquals(9, c.getInt(1));
        assertEquals(GREEN, c.getInt(2));
        // The upgraded row gets vibrate column 3 set to 0.
        assertEquals(0, c.getInt(3));
        assertEquals(2, app.openOrCreateDatabase("WidgetsSettings", 0, null).getVersion());
    }

    @Test
    public void emptyVersionOneDatabaseUpgradesSoSavingWorks() {
        versionOneDatabase(false);
        // saveWidget must not return -1, so the upgrade must add the vibrate column even when the
        // table holds no rows; the saved vibrate true then reads back as 1.
        assertNotEquals(-1, MyStorage.getInstance(app).saveWidget(43, 5, BLUE, true));
        assertEquals(1, MyStorage.getInstance(app).getWidgets().getInt(3));
    }
}
