/*
 * Wraps the sfTek table of the SQLite database SfTekDB, opened at version 1 through
 * SfTekSqliteHelper, to read, search, insert, update, delete and export records. Each read maps
 * cursor columns by position into an SfTekModel or a string map, so the helper's column order must
 * match the indexes used here. The database handle opened in the constructor is shared by every
 * method and stays open until close(). exportToCSV writes every row, minus the id and creation
 * time, to a file in external storage and passes each field through CsvParse.quote.
 */
package com.galraro.SFTEK.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galraro.SFTEK.model.SfTekModel;
import com.galraro.SFTEK.parse.CsvParse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SfTekDataHelper {

    private SQLiteDatabase db;

    private SfTekSqliteHelper dbHelper;


    //資料庫名稱
    private static final String DATABASE_NAME = "SfTekDB";

    //資料庫版本
    private static final int DATABASE_VERSION = 1;

    //csv表格標題列
    private String[] csvTableTitle = new String[]{
            "EPC Code",
            "Car Number",
            "Name",
            "ID",
            "Address",
            "Phone",
            "Email",
            "TID",
            "Reserve"
    };

    /**
     * 取得類別實體
     */
    public SfTekDataHelper(Context context){
        // SfTekDataHelper2 uses the same database file name but asks for version 2.
        dbHelper = new SfTekSqliteHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the database before its helper. db is never reopened, so this object cannot be used
     * after this call.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }


    /**
     * Reads columns 0 to 10 by index: _id, created, epccode, carnumber, name, sftekid, address,
     * phone, email, reserve1 (TID) and reserve2. If no row has that id, moveToFirst fails and the
     * first read throws. The catch then returns the blank model built just before, not null.
     */
    public SfTekModel getSfTekModelById(String id){
        Cursor cur = db.query("sfTek", null, "_id="+id, null, null, null, "_id ASC");
        cur.moveToFirst();
        SfTekModel sfTekModel = null;
        try{
            sfTekModel = new SfTekModel();
            sfTekModel.setId(cur.getInt(0));
            sfTekModel.setCreatedTime(cur.getString(1));
            sfTekModel.setEPCCode(cur.getString(2));
            sfTekModel.setCarNumber(cur.getString(3));
            sfTekModel.setName(cur.getString(4));
            sfTekModel.setSfTekID(cur.getString(5));
            sfTekModel.setAddress(cur.getString(6));
            sfTekModel.setPhone(cur.getString(7));
            sfTekModel.setEmail(cur.getString(8));
            sfTekModel.setReserve1(cur.getString(9));
            sfTekModel.setReserve2(cur.getString(10));
        }catch (Exception e){
            e.printStackTrace();
            cur.close();
            return sfTekModel;
        }
        cur.close();
        return sfTekModel;
    }

    /**
     * Reads the same row as getSfTekModelById but keys each value by column name, with _id turned
     * into a string. There is no catch here, so a missing id makes the cursor reads throw to the
     * caller.
     */
    public Map<String,String> getSfTekModelMapById(String id){
        Cursor cur = db.query("sfTek", null, "_id="+id, null, null, null, "_id ASC");
        cur.moveToFirst();
        Map<String,String> sfTekMap = new HashMap<>();
        sfTekMap.put("_id",cur.getInt(0)+"");
        sfTekMap.put("created",cur.getString(1));
        sfTekMap.put("epccode",cur.getString(2));
        sfTekMap.put("carnumber",cur.getString(3));
        sfTekMap.put("name",cur.getString(4));
        sfTekMap.put("sftekid",cur.getString(5));
        sfTekMap.put("address",cur.getString(6));
        sfTekMap.put("phone",cur.getString(7));
        sfTekMap.put("email",cur.getString(8));
        sfTekMap.put("reserve1",cur.getString(9));
        sfTekMap.put("reserve2",cur.getString(10));
        cur.close();
        return sfTekMap;
    }

    /**
     * Only the "carnumber" entry of the map is read. If it is null or empty, the where clause
     * stays " 1=1 " and every row is returned. For "AB" the bound pattern is "%AB%", which matches
     * any car number containing AB.
     */
    public ArrayList<SfTekModel> searchSfTekModel(HashMap<String, String> sfTekInfoMap){
        //查詢條件，車號以參數綁定方式模糊查詢
        String sqlWhere = " 1=1 ";
        String[] whereArgs = null;
        if(!TextUtils.isEmpty(sfTekInfoMap.get("carnumber"))){
            sqlWhere += " and carnumber like ?";
            whereArgs = new String[]{"%"+sfTekInfoMap.get("carnumber")+"%"};
        }

        ArrayList<SfTekModel> models = new ArrayList<SfTekModel>();
        Cursor cur = db.query("sfTek", null, sqlWhere, whereArgs, null, null, "_id ASC");
        cur.moveToFirst();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop never runs and
        // the list comes back empty.
        while (!cur.isAfterLast()) {
            SfTekModel sfTekModel = new SfTekModel();
            sfTekModel.setId(cur.getInt(0));
            sfTekModel.setCreatedTime(cur.getString(1));
            sfTekModel.setEPCCode(cur.getString(2));
            sfTekModel.setCarNumber(cur.getString(3));
            sfTekModel.setName(cur.getString(4));
            sfTekModel.setSfTekID(cur.getString(5));
            sfTekModel.setAddress(cur.getString(6));
            sfTekModel.setPhone(cur.getString(7));
            sfTekModel.setEmail(cur.getString(8));
            sfTekModel.setReserve1(cur.getString(9));
            sfTekModel.setReserve2(cur.getString(10));
            models.add(sfTekModel);
            cur.moveToNext();
        }
        cur.close();
        return models;
    }

    /*
    新增一筆資料並記錄建立時間
     */
    public Long saveSfTekModel(SfTekModel sfTekmodel){
        ContentValues newValues = new ContentValues();
        newValues.put("epccode",sfTekmodel.getEPCCode());
        newValues.put("carnumber",sfTekmodel.getCarNumber());
        newValues.put("name",sfTekmodel.getName());
        newValues.put("sftekid",sfTekmodel.getSfTekID());
        newValues.put("address",sfTekmodel.getAddress());
        newValues.put("phone",sfTekmodel.getPhone());
        newValues.put("email",sfTekmodel.getEmail());
        newValues.put("reserve1",sfTekmodel.getReserve1());
        newValues.put("reserve2",sfTekmodel.getReserve2());
        // created always comes from the clock here, so any creation time already set on the model
        // is not stored.
        newValues.put("created", createdTime());
        // Returns the new row id, or -1 when the insert fails. "_id" is the column filled with
        // NULL if every value were empty.
        Long rowId = db.insert("sfTek", "_id", newValues);
        Log.d("saveSfTekModel",rowId+"");
        return rowId;
    }

    /*
    更新EPC
     */
    public int updateEPCCode(String id,String epccode){
        ContentValues values = new ContentValues();
        values.put("epccode", epccode);
        String[] sArr = {id};
        // Returns the number of rows changed, which is 0 when no row has that id.
        return db.update("sfTek", values, "_id=?", sArr);
    }

    /*
    更新TID（存於reserve1欄位）
     */
    public int updateTIDCode(String id,String tidcode){
        ContentValues values = new ContentValues();
        values.put("reserve1", tidcode);
        String[] sArr = {id};
        return db.update("sfTek", values, "_id=?", sArr);
    }

    /**
     * 删除所有記錄
     */
    public int delAll() {
        // A null where clause deletes every row, and the result is the count removed.
        return db.delete("sfTek", null, null);
    }

    /**
     * Returns true once the file is written and closed, and false on an IOException. With an empty
     * table no header is written, but the file is still created empty and true is returned.
     */
    public boolean exportToCSV(String fileName) {
        Cursor cur = db.query("sfTek", null, null, null, null, null, "_id ASC");

        //取得SD卡路徑
        File sdCardDir = Environment.getExternalStorageDirectory();
        File csvFile = new File(sdCardDir, fileName);

        boolean isSuccess = false;
        BufferedWriter bw = null;
        try {
            int rowCount = cur.getCount();
            int colCount = cur.getColumnCount();
            String localeText = Locale.getDefault().toString();
            // A locale string of exactly "zh_TW" selects BIG5 and "zh_CN" selects GB2312. Any
            // other string, including Chinese locales with a script or variant suffix, gets UTF-8.
            if (localeText.trim().equals("zh_TW")) {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "BIG5"));
            } else if (localeText.trim().equals("zh_CN")) {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "GB2312"));
            } else {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
            }

            if (rowCount > 0) {
                cur.moveToFirst();
                // 写入表头
                for (int i = 0; i < csvTableTitle.length; i++) {
                    if (i != csvTableTitle.length - 1) {
                        bw.write(csvTableTitle[i] + ",");
                    } else {
                        bw.write(csvTableTitle[i]);
                    }

                }
                bw.newLine();

                // 写入数据
                for (int i = 0; i < rowCount; i++) {
                    // Columns 2 to 10 give nine fields, epccode through reserve2, which line up
                    // with the nine titles. reserve1 lands under "TID" and sftekid under "ID".
                    cur.moveToPosition(i);
                    Log.v("导出数据", "正在导出第" + (i + 1) + "条");
                    //for循環控制從2開始（不顯示ID與建立時間）
                    for (int j = 2; j < colCount; j++) {
                        String val;
                        // Null and empty cells both become an empty field. A cell holding a
                        // comma, quote or line break is quoted, its quotes doubled.
                        if (TextUtils.isEmpty(cur.getString(j))) {
                            val = "";
                        } else {
                            val = cur.getString(j);
                        }
                        val = CsvParse.quote(val);

                        if (j != colCount - 1) {
                            bw.write(val + ",");
                        } else {
                            bw.write(val);
                        }
                    }
                    bw.newLine();
                }
            }
            bw.flush();
            // A second close of a BufferedWriter does nothing. The close in finally only matters
            // when a write threw before this line.
            bw.close();
            isSuccess = true;
            Log.v("导出数据", "导出完毕！");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            cur.close();
            try { if (bw != null) bw.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return isSuccess;
    }

    private String createdTime() {
        // Gives the current time as yyyy-MM-dd HH:mm:ss in the default time zone, the form stored
        // in created.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
