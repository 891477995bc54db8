package com.galraro.SFTEK.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table sfTek (version 1) in the file SfTekDB, which SfTekSqliteHelper2 takes to version 2. The
 * column order is the one SfTekDataHelper reads by position.
 */
public class SfTekSqliteHelper extends SQLiteOpenHelper {

    public SfTekSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sfTek (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, epccode TEXT,"
                + " carnumber TEXT, name TEXT, sftekid TEXT, address TEXT, phone TEXT, email TEXT, reserve1 TEXT, reserve2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * The file is at version 2 once SfTekSqliteHelper2 has opened it; sfTek is kept as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
