package local.mutewidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Simple singleton class for storing widget settings.
 */
class MyStorage {
    final static String WIDGET_ID = "WIDGET_ID";
    final static String COLOR = "COLOR";
    final static String DURATION = "DURATION";
    final static String VIBRATE = "VIBRATE";

    private final static int DATABASE_VERSION = 2;

    private static MyStorage instance = null;

    private final static String TABLE_NAME = "settings";
    private final static String DATABASE_NAME = "WidgetsSettings";

    private SQLiteDatabase db;

    // simple singleton class
    private MyStorage() { /* not allowed this call */}
    /**
     * The writable database is opened once and held by the singleton for the life of the process.
     */
    private MyStorage(Context context) {
        DatabaseHelper mDataBaseHelper = new DatabaseHelper(context);
        db = mDataBaseHelper.getWritableDatabase();
    }

    public static MyStorage getInstance(Context context) {
        if (instance == null)
            instance = new MyStorage(context);
        return instance; // not thread-safe
    }

    /**
     * Saves settings of a widget.
     * @param widgetId - unik identifier of widget
     * @param duration - period of mute mode
     * @param vibrate - 'true' value mean vibrate mode setup; 'false' otherwise.
     * @return id of record on success or -1 on error.
     * */
    public long saveWidget(int widgetId, int duration, int color, boolean vibrate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(WIDGET_ID, widgetId);
        contentValues.put(DURATION, duration);
        contentValues.put(COLOR, color);
        contentValues.put(VIBRATE, vibrate ? 1 : 0);

        // No uniqueness on WIDGET_ID, so every call adds a row; returns -1 if the insert fails.
        return db.insert(TABLE_NAME, null, contentValues);
    }

    /**
     * Function return table with all exist widgets and it settings
     * <p>
     * WidgetsSettings table have structure:
     * widgetId | duration | color(int value) | vibrate(boolean 1-0)
     *
     * @return table with all instance of added widgets and it settings.
     * In case of error or empty table - return 'null'.
     * */
    public Cursor getWidgets() {
        Cursor cursor = null;
        // All columns come back in table order, and callers read them by index 0 to 3.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (c != null) {
            // An empty result is closed and turned into null, so callers need only a null check.
            if (!c.moveToFirst())
                c.close();
            else
                cursor = c;
        }
        return cursor;
    }

    /**
     * Simply function for delete rows from table where *widgetId* was deleted.
     * <p>
     * In real - we delete rows with *WIDGET_ID* = appWidgetsIds[i].
     * @param appWidgetIds - array with id ready for deleting
     * */
    public void deleteWidgets(int[] appWidgetIds) {
        for (int i=0; i<appWidgetIds.length; i++)
            db.delete(TABLE_NAME, WIDGET_ID + "=" + Integer.toString(appWidgetIds[i]), null);
    }

    /*
    * Internal class for managing application db inside app-widget provider
    * */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final static String TAG = "DDD-MY-STORAGE";

        /**
         * No primary key, so duplicate widget ids are allowed.
         */
        private final static String SETTINGS_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
                " (" + WIDGET_ID + " INT, " + DURATION + " INT, " + COLOR + " INT, " + VIBRATE + " INT" + ");";

        public DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION makes existing databases run onUpgrade on their next open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(SETTINGS_TABLE_CREATE);
        }

        /**
         * Simple update DB-scheme function:
         * read all existing settings fetch them in temp and put it in upgraded version of db.
         *
         * @param sqLiteDatabase - simple db obj for recreated
         * @param oldVersion - last version
         * @param newVersion - new version
         * */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Cursor c = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            if (c == null) return;
            // The table is dropped and recreated whether or not it has rows, so it gets the
            // VIBRATE column; the rows were read into the cursor first.
            boolean hasRows = c.moveToFirst();
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            sqLiteDatabase.execSQL(SETTINGS_TABLE_CREATE);
            if (hasRows) {
                ContentValues contentValues = new ContentValues();
                do {
                    contentValues.put(WIDGET_ID, c.getInt(0));
                    contentValues.put(DURATION, c.getInt(1));
                    contentValues.put(COLOR, c.getInt(2));
                    // The first three columns are copied by position, and vibrate is reset to 0
                    // for every migrated row.
                    contentValues.put(VIBRATE, 0);

                    sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
                } while (c.moveToNext());
            }
            c.close();
        }
    }
}
