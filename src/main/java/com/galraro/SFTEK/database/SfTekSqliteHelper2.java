package com.galraro.SFTEK.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table sfTek2 (version 2) in the file SfTekDB; a version-1 file, which holds sfTek, gets sfTek2
 * added. The column order is the one SfTekDataHelper2 reads by position.
 */
public class SfTekSqliteHelper2 extends SQLiteOpenHelper {

    public SfTekSqliteHelper2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sfTek2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, cardId TEXT, EmpId TEXT,"
                + " remark TEXT, name TEXT, carId TEXT, visaId TEXT, epc TEXT, tid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
