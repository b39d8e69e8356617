/*
 * Opens a separate SQLite database for each signed-in account, named from the session uid (uid 42
 * gives "42.db"), at schema version 9. A fresh install runs every create statement in onCreate,
 * while onUpgrade walks the old version forward through guarded steps, so a database from any
 * earlier version gains the tables and columns added since.
 */
package com.bralevex.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralevex.app.session.AccountSession;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The file name is fixed when the helper is constructed, so a helper built before the uid
        // changes keeps using the earlier account's file.
        super(context, String.format("%d.db", AccountSession.INSTANCE.getUid()), null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HistoryTable2.createSql());
        db.execSQL(SearchHistoryTable.createSql());
        db.execSQL(DeliveryAddressTable.createDeliveryAddressTableSql());
        db.execSQL(ConversationTable.createConversationTableSql());
        db.execSQL(MessageTable.createSql());
        db.execSQL(ContactTable.createContactTableSql());
        db.execSQL(StrangerTable.createSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL(SearchHistoryTable.createSql());
        }
        if (oldVersion < 3) {
            db.execSQL(DeliveryAddressTable.createDeliveryAddressTableSql());
        }
        // Runs only when the table existed before this upgrade; a database below version 3 gets
        // the table from the create statement above instead.
        if (oldVersion >= 3 && oldVersion < 5) {
            db.execSQL("ALTER TABLE delivery_address ADD company TEXT");
        }
        if (oldVersion >= 2 && oldVersion < 6) {
            // Version 1 databases are skipped because the create statement above already has the
            // type column, and SQLite rejects adding a column twice.
            db.execSQL("ALTER TABLE search_history ADD type INTEGER DEFAULT 0");
        }
        if (oldVersion >= 6 && oldVersion < 7) {
            // Remaps stored type 2 to 1, only for databases that already had the type column at
            // version 6.
            db.execSQL("UPDATE search_history SET type=1 WHERE type=2");
        }
        if (oldVersion < 8) {
            db.execSQL(ConversationTable.createConversationTableSql());
            db.execSQL(MessageTable.createSql());
            db.execSQL(ContactTable.createContactTableSql());
        }
        if (oldVersion < 9) {
            db.execSQL(StrangerTable.createSql());
        }
    }
}
