/*
 * Shows a settings dialog when a widget is placed, collecting mute minutes, band colour and
 * vibrate choice. The activity result stays CANCELED unless the positive button is pressed. That
 * handler draws the widget, saves its row and returns RESULT_OK with the widget id. The picker,
 * color and vibrateMode fields are filled in onCreate and by listeners, and are read only by that
 * handler.
 */
package local.mutewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.thebluealliance.spectrum.SpectrumPalette;

/**
 * The configuration screen for the {@link MuteAppWidget MuteAppWidget} AppWidget.
 */
public class MuteAppWidgetConfigure extends Activity implements SpectrumPalette.OnColorSelectedListener {

    static final int MIN_DURATION = 1;
    static final int MAX_DURATION = 99;

    /**
     * Stays INVALID when the intent has no extras or no id extra, which makes onCreate finish at
     * once.
     */
    private int mAppWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;

    private NumberPicker picker;
    private SpectrumPalette palette;

    private boolean vibrateMode;

    /**
     * Holds 0 until the palette reports a selection through onColorSelected.
     */
    private int color;

    private static final String TAG = "DDD_DIALOG";

    public MuteAppWidgetConfigure() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: i'm here!");

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        // The dialog is shown before its views are looked up, since findViewById on a dialog finds
        // the custom layout only after the dialog has been created.
        AlertDialog dialog = createAlertDialogSettings();
        // Register close handler
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();

        // now safety get all components from dialog-view
        picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Limits the choice to 1 to 99 minutes; MuteService turns the value into milliseconds.
        picker.setMaxValue(MAX_DURATION);
        picker.setMinValue(MIN_DURATION);

        //  colorPicker init
        int[] colors = getResources().getIntArray(R.array.widget_colors);
        palette = (SpectrumPalette) dialog.findViewById(R.id.palette);
        palette.setOnColorSelectedListener(this);
        palette.setColors(colors);
        palette.setSelectedColor(colors[0]);

        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox_vibrate);
        Log.d(TAG, "onCreate: checkBox: "+checkBox);
        // Starts from the checkbox state given by the layout, so pressing OK without touching it
        // still saves a defined value.
        vibrateMode = checkBox.isChecked();
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // By the time the click listener runs the box has already toggled, so isChecked
                // gives the new state.
                vibrateMode = cb.isChecked();
            }
        });
    }

    private AlertDialog createAlertDialogSettings() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_dialog_title)
                .setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialog listener is an inner class, so the enclosing activity is
                        // named explicitly as the context.
                        Context context = MuteAppWidgetConfigure.this;

                        final int duration = picker.getValue();
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        // The widget is drawn and the settings row saved with the same values, so
                        // onUpdate later restores the same look and tap behaviour.
                        MuteAppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetID, duration, color, vibrateMode);

                        MyStorage.getInstance(context).saveWidget(mAppWidgetID, duration, color, vibrateMode);

                        // Make sure we pass back the original appWidgetId
                        Intent resultValue = new Intent();
                        // The host keeps the placed widget only when RESULT_OK carries back the
                        // same id it passed in.
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetID);

                        setResult(RESULT_OK, resultValue);

                        finish();
                    }
                });

        LayoutInflater inflater = getLayoutInflater();
        // Inflate custom layout and set it as the dialog view
        builder.setView(inflater.inflate(R.layout.setup_widget_dialog, null));
        return builder.create();
    }

    @Override
    public void onColorSelected(@ColorInt int selectedColor) {
        // Stores the raw colour int; MuteAppWidget maps only three exact values to band drawables.
        color = selectedColor;
    }
}
