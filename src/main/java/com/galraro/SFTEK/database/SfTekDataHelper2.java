/*
 * Wraps the sfTek2 table of SfTekDB, opened at version 2 through SfTekSqliteHelper2. It reads
 * rows, searches by car number or by any named column, inserts, updates one field per method,
 * deletes, counts rows, exports CSV and generates numbered sample rows. Each read maps columns 0
 * to 8 by position into an SfTekModel2. The handle from the constructor is shared by every method
 * until close(), and add() replaces it with a writable one. The context serves only to locate the
 * app's private files directory for exports.
 */
package com.galraro.SFTEK.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galraro.SFTEK.model.SfTekModel2;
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

public class SfTekDataHelper2 {

    private SQLiteDatabase db;

    private SfTekSqliteHelper2 dbHelper;

    //資料庫名稱
    private static final String DATABASE_NAME = "SfTekDB";

    //資料庫版本
    private static final int DATABASE_VERSION = 2;

    //csv表格標題列
    private String[] csvTableTitle = new String[]{
            "Card#",
            "ID",
            "Remark",
            "Name",
            "Number",
            "VISA ID",
            "EPC Code",
            "TID Code"
    };

    private Context context;

    /**
     * 取得類別實體
     */
    public SfTekDataHelper2(Context context){
        super();
        this.context = context;
        dbHelper = new SfTekSqliteHelper2(context,DATABASE_NAME,null,DATABASE_VERSION);
        db = dbHelper.getReadableDatabase();
    }

    public void close() {
        db.close();
        dbHelper.close();
    }


    /**
     * Columns 0 to 8 are _id, cardId, EmpId, remark, name, carId, visaId, epc and tid. When no row
     * has that id, the first cursor read throws and the catch returns the blank model built before
     * it, not null.
     */
    public SfTekModel2 getSfTekModelById(String id){
        Cursor cur = db.query("sfTek2", null, "_id="+id, null, null, null, "_id ASC");
        cur.moveToFirst();
        SfTekModel2 sfTekModel = null;
        try{
            sfTekModel = new SfTekModel2();
            sfTekModel.setId(cur.getInt(0));
            sfTekModel.setCardId(cur.getString(1));
            sfTekModel.setEmpId(cur.getString(2));
            sfTekModel.setRemark(cur.getString(3));
            sfTekModel.setName(cur.getString(4));
            sfTekModel.setCarId(cur.getString(5));
            sfTekModel.setVisaId(cur.getString(6));
            sfTekModel.setEpc(cur.getString(7));
            sfTekModel.setTid(cur.getString(8));
        }catch (Exception e){
            e.printStackTrace();
            cur.close();
            return sfTekModel;
        }
        cur.close();
        return sfTekModel;
    }

    public ArrayList<SfTekModel2> searchSfTekModel(HashMap<String, String> sfTekInfoMap){
        //查詢條件，車號以參數綁定方式模糊查詢
        String sqlWhere = " 1=1 ";
        String[] whereArgs = null;
        // Only the "carId" entry of the map is used. If it is null or empty, " 1=1 " stays alone
        // and all rows come back in ascending _id order.
        if(!TextUtils.isEmpty(sfTekInfoMap.get("carId"))){
            sqlWhere += " and carId like ?";
            whereArgs = new String[]{"%"+sfTekInfoMap.get("carId")+"%"};
        }

        ArrayList<SfTekModel2> models = new ArrayList<SfTekModel2>();
        Cursor cur = db.query("sfTek2", null, sqlWhere, whereArgs, null, null, "_id ASC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SfTekModel2 sfTekModel = new SfTekModel2();
            sfTekModel.setId(cur.getInt(0));
            sfTekModel.setCardId(cur.getString(1));
            sfTekModel.setEmpId(cur.getString(2));
            sfTekModel.setRemark(cur.getString(3));
            sfTekModel.setName(cur.getString(4));
            sfTekModel.setCarId(cur.getString(5));
            sfTekModel.setVisaId(cur.getString(6));
            sfTekModel.setEpc(cur.getString(7));
            sfTekModel.setTid(cur.getString(8));
            models.add(sfTekModel);
            cur.moveToNext();
        }
        cur.close();
        return models;
    }

    public ArrayList<SfTekModel2> searchSfTekModel2(HashMap<String, String> sfTekInfoMap, String searchCondition){
        //查詢條件，以指定欄位模糊查詢，查詢值以參數綁定
        String sqlWhere = " 1=1  and "+searchCondition+" like ?";
        String[] whereArgs = new String[]{"%"+sfTekInfoMap.get(searchCondition)+"%"};

        ArrayList<SfTekModel2> models = new ArrayList<SfTekModel2>();
        Cursor cur = db.query("sfTek2", null, sqlWhere, whereArgs, null, null, "_id ASC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SfTekModel2 sfTekModel = new SfTekModel2();
            sfTekModel.setId(cur.getInt(0));
            sfTekModel.setCardId(cur.getString(1));
            sfTekModel.setEmpId(cur.getString(2));
            sfTekModel.setRemark(cur.getString(3));
            sfTekModel.setName(cur.getString(4));
            sfTekModel.setCarId(cur.getString(5));
            sfTekModel.setVisaId(cur.getString(6));
            sfTekModel.setEpc(cur.getString(7));
            sfTekModel.setTid(cur.getString(8));
            models.add(sfTekModel);
            cur.moveToNext();
        }
        cur.close();
        return models;
    }

    /*
    新增一筆資料
     */
    public Long saveSfTekModel(SfTekModel2 sfTekmodel){
        ContentValues newValues = new ContentValues();
        newValues.put("cardId",sfTekmodel.getCardId());
        newValues.put("EmpId",sfTekmodel.getEmpId());
        newValues.put("remark",sfTekmodel.getRemark());
        newValues.put("name",sfTekmodel.getName());
        newValues.put("carId",sfTekmodel.getCarId());
        newValues.put("visaId",sfTekmodel.getVisaId());
        newValues.put("epc",sfTekmodel.getEpc());
        newValues.put("tid",sfTekmodel.getTid());
        // sfTek2 has no created column. The result is the new row id, or -1 if the insert fails.
        Long rowId = db.insert("sfTek2", "_id", newValues);
        Log.d("saveSfTekModel",rowId+"");
        return rowId;
    }

    /*
    更新EPC
     */
    public int updateEPCCode(String id,String epccode){
        ContentValues values = new ContentValues();
        values.put("epc", epccode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    /*
    更新TID
     */
    public int updateTIDCode(String id,String tidcode){
        ContentValues values = new ContentValues();
        values.put("tid", tidcode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    /*
    以下依欄位分別更新
     */
    public int updateCardIdCode(String id,String cardIdCode){
        // Sets only cardId. This method and the five updaters after it differ only in the column
        // they set, and each returns the number of rows changed, which is 0 for an unknown id.
        ContentValues values = new ContentValues();
        values.put("cardId", cardIdCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    public int updateCarIdCode(String id,String carIdCode){
        ContentValues values = new ContentValues();
        values.put("carId", carIdCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    public int updateNameCode(String id,String nameCode){
        ContentValues values = new ContentValues();
        values.put("name", nameCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    public int updateVisaIdCode(String id,String visaIdCode){
        ContentValues values = new ContentValues();
        values.put("visaId", visaIdCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    public int updateEmpIdCode(String id,String empIdCode){
        ContentValues values = new ContentValues();
        // The column is spelled "EmpId", the same key saveSfTekModel writes.
        values.put("EmpId", empIdCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    public int updateRemarkCode(String id,String remarkCode){
        ContentValues values = new ContentValues();
        values.put("remark", remarkCode);
        String[] sArr = {id};
        return db.update("sfTek2", values, "_id=?", sArr);
    }

    /**
     * 删除所有記錄
     */
    public int delAll() {
        // A null where clause removes every row and returns how many were deleted.
        return db.delete("sfTek2", null, null);
    }

    /**
     * 删除 ID by id
     */
    public void delById(String ID) {
        // Deletes the row with that _id. The count of removed rows is discarded.
        db.delete("sfTek2", "_id="+ID, null);
    }

    /**
     * Returns false, without creating a file, when the table is empty or an IOException occurs. It
     * returns true once the file is written and closed.
     */
    public boolean exportToCSV(String fileName) {
        Cursor cur = db.query("sfTek2", null, null, null, null, null, "_id ASC");

        int rowCount = cur.getCount();
        int colCount = cur.getColumnCount();
        if(rowCount <= 0){
            cur.close();
            return false;
        }

        //取得SD卡路徑，Android 10以上改存於App內部目錄
        File sdCardDir = Environment.getExternalStorageDirectory();
        File csvFile;
        // From API 29 (Q) the file goes into the app's private files directory; earlier versions
        // write to the external storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            csvFile = new File(context.getFilesDir(), fileName);
        }else{
            csvFile = new File(sdCardDir, fileName);
        }

        BufferedWriter bw = null;
        try {
            String localeText = Locale.getDefault().toString();
            // An exact "zh_TW" selects BIG5 and "zh_CN" selects GB2312. Every other locale string
            // falls back to UTF-8.
            if (localeText.trim().equals("zh_TW")) {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "BIG5"));
            } else if (localeText.trim().equals("zh_CN")) {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "GB2312"));
            } else {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
            }

            // 写入表头
            cur.moveToFirst();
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
                // Columns 1 to 8 give eight fields, cardId through tid, matching the eight titles.
                // For example, EmpId falls under "ID" and carId under "Number".
                cur.moveToPosition(i);
                Log.v("导出数据", "正在导出第" + (i + 1) + "条");
                //for循環控制從1開始（不顯示ID）
                for (int j = 1; j < colCount; j++) {
                    String val;
                    // Null and empty cells both become an empty field. A cell holding a comma,
                    // quote or line break is quoted, its quotes doubled, so it stays one field.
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
                Log.v("导出数据", bw.toString());
            }
            bw.flush();
            // Closing again in finally does nothing after a successful close. It releases the file
            // only when a write threw first.
            bw.close();
            Log.v("导出数据", "导出完毕！");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            cur.close();
            try { if (bw != null) bw.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return true;
    }

    private String createdTime() {
        // Gives the current time as yyyy-MM-dd HH:mm:ss in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public int DataAmount(){
        int DBCount;
        // The where clause is the bare _id column, which SQLite treats as true for any nonzero id.
        // The returned count is therefore the number of rows with a nonzero _id.
        Cursor cur = db.query("sfTek2", null, "_id", null, null, null, "_id ASC");
        DBCount=cur.getCount();
        Log.d("DataAmount","DataAmount="+DBCount);
        cur.close();
        return DBCount;
    }

    public void add(int AddNum){
        Log.d("ADD number", "Add number:" + AddNum);
        // Replaces the shared handle with a writable database, and later calls by any method use
        // this one.
        db = dbHelper.getWritableDatabase();
        Cursor cur = db.query("sfTek2", null, "_id", null, null, null, "_id ASC");
        cur.moveToLast();
        // simple and max both hold the last row's _id, so the loop runs AddNum times. With last
        // _id 5 and AddNum 3, i takes 5, 6 and 7, giving carId T5, T6 and T7 with matching N, ID
        // and E values.
        int max=cur.getInt(0);
        int simple=cur.getInt(0);
        cur.close();
        //從最後一筆的_id起新增AddNum筆測試資料
        for(int i=simple;i<max+AddNum;i++) {
            SfTekModel2 sfTekmodel = new SfTekModel2();
            sfTekmodel.setCarId("T"+i);
            sfTekmodel.setName("N"+i);
            sfTekmodel.setVisaId("ID"+i);
            sfTekmodel.setEmpId("E"+i);
            saveSfTekModel(sfTekmodel);
        }
    }
}
