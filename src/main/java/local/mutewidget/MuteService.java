package local.mutewidget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

public class MuteService extends Service {

    private static final String ACTION_STOP_SERVICE = "local.mutewidget.action.STOP_SERVICE";

    private volatile long stopTime = 0; // time(millis) of ending mute mode
    private final long VIBRATE_DURATION = 400; // const. time duration of vibrate in milliseconds

    private AudioManager audioManager;
    Vibrator vibrator;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private int ID = 1000;

    private Thread timerThread = null;
    private Handler handler;

    private Context context = this;

    public MuteService() {}

    /*
    * Function for controlling of our service. Service makes two actions:
    * - mute mode;
    * - stoping timer.
    * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept only for stop commands; mute commands return START_NOT_STICKY, so the system does
        // not recreate the service after killing it.
        int command = START_STICKY_COMPATIBILITY;

        String intentAction = intent.getAction();
        if (ACTION_STOP_SERVICE.equals(intentAction)) {
            // Interrupting makes the timer thread return without posting unMutePhone, so the
            // unmute runs only once, here.
            timerThread.interrupt();
            unMutePhone();
        } else {
            final long duration = min2ms(intent.getIntExtra(MuteAppWidget.MUTE_DURATION, 0));
            final boolean vibrate = intent.getBooleanExtra(MuteAppWidget.VIBRATION, false);
            // The running timer reads stopTime on every pass, so an extension just moves the end;
            // no new thread or notification is made.
            if (stopTime > 0)
                stopTime += duration;
            else {
                stopTime = System.currentTimeMillis() + duration;

                // The notification text and the extend button keep the duration and vibrate choice
                // of this first request, and each extension adds that many minutes.
                builder = initNotificationBuilder(ms2min(duration), vibrate);
                timerThread = startTimerThread();

                // The timer thread notifies with the same ID, so it updates this foreground
                // notification in place.
                startForeground(ID, builder.build());
            }

            mutePhone(vibrate);

            command = START_NOT_STICKY;
        }

        return command;
    }

    /*
    * Switch the phone to silent or vibrate mode.<br />
    * Also show up Toast info about duration of mute mode.
    * */
    private void mutePhone(boolean vibrate) {
        // Runs on every mute request, extensions included.
        vibrator.vibrate(VIBRATE_DURATION);
        if (vibrate)
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        else
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // The remaining time is rounded up to whole minutes, so after an extension the toast shows
        // the new total.
        String info = getResources().getString(R.string.phone_mute)+" "+
                ms2min(stopTime - System.currentTimeMillis()) + " " + getResources().getString(R.string.duration_unit);
        showToastInfo(info);
    }

    /*
    * Function for reversing from mute mode. Vibrates, shows a Toast about the unmute state,
    * returns AudioManager to the normal ringer mode and stops the service.
    * */
    private void unMutePhone() {
        vibrator.vibrate(VIBRATE_DURATION);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        showToastInfo(getString(R.string.phone_unmute));

        stopSelf();
    }

    /*
    * Show up Toast with settable information
    * */
    private void showToastInfo(String info) {
        Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /*
    * Builds the notification with cancel and extend actions
    * */
    private NotificationCompat.Builder initNotificationBuilder(int duration, boolean vibrate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_media_controls_mute_icon_white)
                .setContentTitle(getString(R.string.notification_title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(buildNotificationText(duration));

        // Add intent for cancel action
        Intent intentCancelService = new Intent(context, MuteService.class);
        intentCancelService.setAction(ACTION_STOP_SERVICE);
        // Both actions share request code ID but carry different actions, so they stay separate
        // PendingIntents; extras play no part in that match.
        PendingIntent pIntentCancel = PendingIntent.getService(this, ID, intentCancelService, PendingIntent.FLAG_CANCEL_CURRENT);
        // Add cancel action
        builder.addAction(R.drawable.ic_notif_action_cancel, getResources().getString(R.string.dialog_negative_button), pIntentCancel);

        // Add intent for mute extending
        Intent intentExtendMute = new Intent(context, MuteService.class);
        intentExtendMute.putExtra(MuteAppWidget.MUTE_DURATION, duration);
        intentExtendMute.putExtra(MuteAppWidget.VIBRATION, vibrate);
        PendingIntent pIntentExtend = PendingIntent.getService(this, ID, intentExtendMute, PendingIntent.FLAG_CANCEL_CURRENT);
        String positive = getResources().getString(R.string.notification_positive_button)+" "+
                duration + " " + getResources().getString(R.string.duration_unit);
        builder.addAction(R.drawable.ic_notif_action_extend_mute, positive, pIntentExtend);

        return builder;
    }

    String buildNotificationText(int duration) {
        return getResources().getString(R.string.notification_text)+" "+
                duration + " " + getResources().getString(R.string.duration_unit);
    }

    private void updateNotificationBuilder(long time) {
        builder.setContentText(buildNotificationText(ms2min(time)));
    }


    /*
    * Getting system components of the service and initialization of rest service attributes
    * */
    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
    }

    /**
     * Function for launch timing thread. Every second it updates the notification with the
     * remaining time until 'stopTime' is reached, then unmutes the phone on the main thread.
     *
     * @return Thread obj that after launching do own work asynchronously from others thread
     * */
    private Thread startTimerThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The condition is checked again after each one-second sleep, so a stopTime moved
                // by an extension is honoured.
                while (System.currentTimeMillis() < stopTime) {
                    try {
                        updateNotificationBuilder(stopTime - System.currentTimeMillis());
                        notificationManager.notify(ID, builder.build());

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The stop command has already unmuted the phone, so the thread returns
                        // without posting.
                        return;
                    }
                }

                // unMutePhone shows a Toast and calls stopSelf, so it runs through the handler
                // created in onCreate on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        unMutePhone();
                    }
                });
            }
        });

        thread.start(); // start thread

        return thread;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    static private int ms2min(long millis) {
        // Rounds up, for example 90000 ms gives 1.5 and then 2; zero or negative input gives 0.
        return (int) Math.ceil((millis / 1000.0)/60);
    }

    static private long min2ms(int min) {
        // The largest picker value, 99, gives 5940000 ms, well within int.
        return min*1000*60;
    }
}
