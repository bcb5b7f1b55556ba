/*
 * Caches in-app messages in a local SQLite database with two tables: HTML messages keyed by event,
 * and balloon messages keyed by the pair of type and screen. The constructor opens one writable
 * handle, and every method shares it until finalize closes it. Writers replace rather than append.
 * Each add deletes any row with the same key and then inserts, inside a transaction, so a failed
 * insert also rolls back the delete. Readers copy cursor rows into the immutable HtmlCache and
 * BalloonCache holders. OpenHelper creates both tables and, on a version change, either adds the
 * balloon table or rebuilds everything.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.androidapp.cameraaddon.areffect.arclient.BalloonMessage;

import java.util.ArrayList;
import java.util.List;

public class AppMessageCacheProvider {
    /**
     * Opened once in the constructor; every query, delete and transaction in this class runs on
     * this handle.
     */
    private final SQLiteDatabase mDb;
    private final OpenHelper mOpenHelper;

    public AppMessageCacheProvider(Context context) {
        mOpenHelper = new OpenHelper(context);
        // Opening the helper here is what runs OpenHelper.onCreate, onUpgrade or onDowngrade when
        // the file is new or its version differs.
        mDb = mOpenHelper.getWritableDatabase();
    }

    protected void finalize() throws Throwable {
        mDb.close();
        mOpenHelper.close();
        super.finalize();
    }

    /**
     * Keeps at most one row per event: the old row is deleted and a new one is stamped with the
     * current wall-clock time in milliseconds.
     */
    public void addHtmlCache(String event, String constraints, String message, String options) {
        mDb.beginTransaction();
        try {
            mDb.delete(HtmlTable.NAME, HtmlColumns.EVENT + "=?", new String[] { event });

            ContentValues values = new ContentValues();
            values.put(HtmlColumns.EVENT, event);
            values.put(HtmlColumns.RECEIVED_TIME, System.currentTimeMillis());
            values.put(HtmlColumns.CONSTRAINTS, constraints);
            values.put(HtmlColumns.MESSAGE, message);
            values.put(HtmlColumns.OPTIONS, options);

            // insert returns -1 on failure; the transaction is then left unmarked, so
            // endTransaction rolls back the delete as well and the previous message survives.
            if (mDb.insert(HtmlTable.NAME, null, values) != -1) {
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Every balloon in the batch shares one receivedTime. With an empty list nothing is written
     * and the empty transaction commits.
     */
    public void addBalloonCache(List<BalloonMessage> balloonMessages,
            String constraints, String options) {
        mDb.beginTransaction();
        try {
            long receivedTime = System.currentTimeMillis();
            boolean result = true;

            for (BalloonMessage balloonMessage : balloonMessages) {
                // The non-short-circuit &= still attempts every message after a failure, but a
                // single false keeps the whole batch, deletes included, from committing.
                result &= addBalloonCache(balloonMessage, receivedTime, constraints, options);
            }

            if (result) {
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Returns the first matching row or null when the event has no cached message; column indexes
     * follow the projection order given to query.
     */
    public HtmlCache getHtmlCache(String event) {
        Cursor cursor = mDb.query(HtmlTable.NAME,
                new String[] {
                        HtmlColumns.RECEIVED_TIME, HtmlColumns.CONSTRAINTS,
                        HtmlColumns.MESSAGE, HtmlColumns.OPTIONS },
                HtmlColumns.EVENT + "=?", new String[] { event },
                null, null, null);

        try {
            if (cursor.moveToNext()) {
                return new HtmlCache(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every balloon row in no particular order, or an empty list when none are stored;
     * indexes 0 to 7 follow the projection.
     */
    public List<BalloonCache> getBalloonCache() {
        List<BalloonCache> list = new ArrayList<>();

        Cursor cursor = mDb.query(BalloonTable.NAME,
                new String[] {
                        BalloonColumns.BALLOON_ID, BalloonColumns.TYPE,
                        BalloonColumns.SCREEN, BalloonColumns.TARGET,
                        BalloonColumns.TEXT, BalloonColumns.RECEIVED_TIME,
                        BalloonColumns.CONSTRAINTS, BalloonColumns.OPTIONS },
                null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                BalloonMessage balloonMessage = BalloonMessage.newInstance(
                        cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3),
                        cursor.getString(4));
                list.add(new BalloonCache(balloonMessage, cursor.getLong(5),
                        cursor.getString(6), cursor.getString(7)));
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Relabels the cached message of beforeEvent as afterEvent. Any existing afterEvent row is
     * deleted first, so the rename cannot leave two rows for one event. If beforeEvent has no row,
     * the afterEvent row is still removed. Passing the same value for both deletes that event's
     * row.
     */
    public void changeEvent(String beforeEvent, String afterEvent) {
        mDb.beginTransaction();
        try {
            mDb.delete(HtmlTable.NAME, HtmlColumns.EVENT + "=?", new String[] { afterEvent });

            ContentValues values = new ContentValues();
            values.put(HtmlColumns.EVENT, afterEvent);

            mDb.update(HtmlTable.NAME, values,
                    HtmlColumns.EVENT + "=?", new String[] { beforeEvent });

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteHtmlCache(String event) {
        mDb.delete(HtmlTable.NAME, HtmlColumns.EVENT + "=?", new String[] { event });
    }

    /**
     * Removes rows matching both type and screen. It opens no transaction of its own, so inside
     * deleteBalloonCache(List) it joins the batch transaction.
     */
    public void deleteBalloonCache(String type, String screen) {
        mDb.delete(BalloonTable.NAME,
                BalloonColumns.TYPE + "=? AND " + BalloonColumns.SCREEN + "=?",
                new String[] { type, screen });
    }

    /**
     * Always marks the transaction successful, so deletes that matched nothing do not stop the
     * rest from committing.
     */
    public void deleteBalloonCache(List<BalloonMessage> balloonMessages) {
        mDb.beginTransaction();
        try {
            for (BalloonMessage balloonMessage : balloonMessages) {
                deleteBalloonCache(balloonMessage.getTypeAsString(), balloonMessage.getScreen());
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Runs inside the caller's transaction and replaces the row for this message's type and
     * screen; returns false only when the insert fails.
     */
    private boolean addBalloonCache(BalloonMessage balloonMessage, long receivedTime,
            String constraints, String options) {
        String type = balloonMessage.getTypeAsString();
        String screen = balloonMessage.getScreen();

        mDb.delete(BalloonTable.NAME,
                BalloonColumns.TYPE + "=? AND " + BalloonColumns.SCREEN + "=?",
                new String[] { type, screen });

        ContentValues values = new ContentValues();
        values.put(BalloonColumns.BALLOON_ID, balloonMessage.getBalloonId());
        values.put(BalloonColumns.TYPE, type);
        values.put(BalloonColumns.SCREEN, screen);
        values.put(BalloonColumns.TARGET, balloonMessage.getTarget());
        values.put(BalloonColumns.TEXT, balloonMessage.getText());
        values.put(BalloonColumns.RECEIVED_TIME, receivedTime);
        values.put(BalloonColumns.CONSTRAINTS, constraints);
        values.put(BalloonColumns.OPTIONS, options);

        return mDb.insert(BalloonTable.NAME, null, values) != -1;
    }

    /**
     * Read-only copy of one HTML row; the private constructor means only getHtmlCache creates it.
     */
    public static class HtmlCache {
        private final long mReceivedTime;
        private final String mConstraints;
        private final String mMessage;
        private final String mOptions;

        private HtmlCache(long receivedTime,
                String constraints,
                String message,
                String options) {
            mReceivedTime = receivedTime;
            mConstraints = constraints;
            mMessage = message;
            mOptions = options;
        }

        public long getReceivedTime() {
            return mReceivedTime;
        }

        public String getConstraints() {
            return mConstraints;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getOptions() {
            return mOptions;
        }
    }

    /**
     * Read-only copy of one balloon row, with the receive time, constraints and options stored
     * alongside the message.
     */
    public static class BalloonCache {
        private final BalloonMessage mBalloonMessage;
        private final long mReceivedTime;
        private final String mConstraints;
        private final String mOptions;

        private BalloonCache(BalloonMessage balloonMessage,
                long receivedTime,
                String constraints,
                String options) {
            mBalloonMessage = balloonMessage;
            mReceivedTime = receivedTime;
            mConstraints = constraints;
            mOptions = options;
        }

        public BalloonMessage getBalloonMessage() {
            return mBalloonMessage;
        }

        public long getReceivedTime() {
            return mReceivedTime;
        }

        public String getConstraints() {
            return mConstraints;
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "in_app_message.db";
        private static final int DB_VERSION = 2;

        public OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Moving from version 1 to 2 only adds the balloon table and keeps the cached HTML
            // rows. Every other upgrade path drops both tables and recreates them, discarding the
            // cache.
            if(newVersion == DB_VERSION
                    && oldVersion == 1) {
                /* Version 1 lacks the balloon table */
                db.execSQL(BalloonTable.CREATE_SQL);
            } else {
                dropTable(db);
                createTable(db);
            }
        }

        /**
         * Any downgrade rebuilds both tables empty.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTable(db);
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {
            db.execSQL(HtmlTable.CREATE_SQL);
            db.execSQL(BalloonTable.CREATE_SQL);
        }

        /**
         * IF EXISTS lets the drop succeed on a version 1 file that has no balloon table.
         */
        private void dropTable(SQLiteDatabase db) {
            db.execSQL(HtmlTable.DROP_SQL);
            db.execSQL(BalloonTable.DROP_SQL);
        }
    }

    /**
     * The event column carries no UNIQUE constraint. One row per event is kept only by the
     * delete-then-insert and delete-then-update steps above.
     */
    private static class HtmlTable {
        public static final String NAME = "message";

        public static final String CREATE_SQL =
                "CREATE TABLE " + NAME + " (" +
                        HtmlColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        HtmlColumns.EVENT + " TEXT, " +
                        HtmlColumns.RECEIVED_TIME + " INTEGER, " +
                        HtmlColumns.CONSTRAINTS + " TEXT, " +
                        HtmlColumns.MESSAGE + " TEXT, " +
                        HtmlColumns.OPTIONS + " TEXT)";
        public static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
    }

    private static class BalloonTable {
        private static final String NAME = "balloon";

        /**
         * As with the HTML table, the schema does not enforce one row per type and screen;
         * addBalloonCache keeps that by deleting first.
         */
        private static final String CREATE_SQL =
                "CREATE TABLE " + NAME + " (" +
                        BalloonColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        BalloonColumns.BALLOON_ID + " INTEGER, " +
                        BalloonColumns.TYPE + " TEXT, " +
                        BalloonColumns.SCREEN + " TEXT, " +
                        BalloonColumns.TARGET + " TEXT, " +
                        BalloonColumns.TEXT + " TEXT, " +
                        BalloonColumns.RECEIVED_TIME + " INTEGER, " +
                        BalloonColumns.CONSTRAINTS + " TEXT, " +
                        BalloonColumns.OPTIONS + " TEXT)";

        private static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
    }

    private static class HtmlColumns {
        public static final String _ID = "_id";
        public static final String EVENT = "event";
        public static final String RECEIVED_TIME = "received_time";
        public static final String CONSTRAINTS = "constraints";
        public static final String MESSAGE = "message";
        public static final String OPTIONS = "options";
    }

    private static class BalloonColumns {
        public static final String _ID = "_id";
        public static final String BALLOON_ID = "balloon_id";
        public static final String TYPE = "type";
        public static final String SCREEN = "screen";
        public static final String TARGET = "target";
        public static final String TEXT = "text";
        public static final String RECEIVED_TIME = "received_time";
        public static final String CONSTRAINTS = "constraints";
        public static final String OPTIONS = "options";
    }
}
