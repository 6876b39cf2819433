/*
 * Keeps a local SQLite cache with three tables: a page tree (each page has a text parent id and an
 * integer order), an info table of id/name/value rows, and a message table with an integer expiry.
 * The schema is built in onCreate. When the resource version rises, onUpgrade saves five info
 * values into GC.minFields, drops and recreates every table, and sets GC.databaseUpdateStatus so
 * the app knows to refill them. checkDataBase opens the file by path and accepts it only if info
 * id 21 matches the open version. Reads turn rows into StickyPageItem or MessageItem lists, and
 * writes use ContentValues keyed on page or info id.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.items.MessageItem;
import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Collections;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper, and joined to DB_PATH when checkDataBase opens the
     * file directly.
     */
    public static String DB_NAME="site.db";
    /**
     * Static, and set only by the constructor, so it stays null until a DBHelper has been built.
     */
    public static String DB_PATH;
    public static final String PAGES_TABLE_NAME = "kcms_pages";
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_IMAGE = "page_image";
    public static final String PAGE_MODULE = "page_module";
    public static final String PAGE_ORDER = "page_order";
    public static final String PAGE_PARENT = "page_parent";
    public static final String PAGE_TITLE = "page_title";
    public static final String PAGE_MENUTITLE = "page_menutitle";

    public static final String INFO_TABLE_NAME = "kcms_info";
    public static final String INFO_ID = "id";

    public static final String Message_Center_Table = "kcms_message";

    public DBHelper(Context context) {
        // The schema version comes from an integer resource; raising it makes the next open run
        // onUpgrade, which wipes all three tables.
        super(context, DB_NAME, null, context.getResources().getInteger(R.integer.db_version));
        // Builds the app's databases folder from its package name; for a package "a.b" it gives
        // "//data//data//a.b//databases//".
        DB_PATH=String.format("//data//data//%s//databases//", context.getPackageName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GC.monitorLog("OnCreate Database!!!");
        // page_id is the primary key, so a second insert with the same id is rejected. page_parent
        // is text, so getPages matches parents by string.
        db.execSQL("create table "+ PAGES_TABLE_NAME +" ("+PAGE_ID+" integer primary key, "+PAGE_IMAGE+" text,"+PAGE_MODULE+" text,"+PAGE_ORDER+" integer, "+PAGE_PARENT+" text, "+PAGE_TITLE+" text, "+PAGE_MENUTITLE+" text)");
        // Column order is id, name, value. getInfoData and getInfoDataInUpdateDB read index 2, so
        // value must stay the third column.
        db.execSQL("create table "+ INFO_TABLE_NAME +" ("+INFO_ID+" integer primary key, name text, value text)");

        // There is no key on this table, so inserting the same message_id twice keeps both rows.
        db.execSQL("create table " + Message_Center_Table + " (message_id text, title string, message text, image text, notification_url text, expire_date integer)");
    }

    /**
     * Returns true only if the file opens read-only and info id 21 parses to the open version. A
     * missing file (SQLException), a version mismatch, or an empty or non-numeric value
     * (NumberFormatException, caught below) all give false. getInfoData goes through the helper's
     * own connection, which can run onUpgrade first. For example, if the resource is 4 and the
     * file is 3, the tables are dropped, info 21 reads "", parseInt throws, and the method returns
     * false.
     */
    public boolean checkDataBase() {
        GC.monitorLog("Check Database!!");
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLException e) {
            Log.e(this.getClass().toString(), "Error while checking db");
        }

        if (checkDB != null) {
            // stored version (info id 21) must match the current database version
            try {
                if (Integer.parseInt(getInfoData(21)) != getVersion()) {
                    GC.monitorLog("Version Updates");
                    checkDB.close();
                    return false;
                }
            } catch (Exception e) {
                checkDB.close();
                return false;
            }

            checkDB.close();
        }
        // checkDB is non-null here only when the file opened and the versions matched.
        return checkDB != null ? true : false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        GC.monitorLog("oldVersion: " + oldVersion + ", newVersion:" + newVersion);

        if (newVersion > oldVersion) {
            // keep a few info values before the tables are dropped
            GC.minFields = new GC.mimimumFields(getInfoDataInUpdateDB(db, 9),
                                                getInfoDataInUpdateDB(db, 11),
                                                getInfoDataInUpdateDB(db, 12),
                                                getInfoDataInUpdateDB(db, 14),
                                                getInfoDataInUpdateDB(db, 15));


            // Every cached page, info row and message is lost here. Only the five values kept
            // above survive the upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + INFO_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PAGES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + Message_Center_Table);

            onCreate(db);

            // Set only after the tables are recreated, so a reader sees it only once the schema is
            // empty and ready.
            GC.databaseUpdateStatus = true;
        }

    }

    /**
     * Stores the thumbnail only when page_image is null or empty and the thumbnail is not. So ("",
     * "t.png") stores "t.png", and ("", "") stores "". Returns true even if the insert is
     * rejected, for example on a duplicate page_id.
     */
    public boolean insertPage(Integer page_id, String page_image,String page_image_thumb, String page_module, Integer page_order, String page_parent, String page_title, String page_menu_title) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAGE_ID, page_id);
        if(GC.StringIsNullOrEmpty(page_image) && !GC.StringIsNullOrEmpty(page_image_thumb))
        contentValues.put(PAGE_IMAGE, page_image_thumb);
        else
        contentValues.put(PAGE_IMAGE, page_image);

        contentValues.put(PAGE_MODULE, page_module);
        contentValues.put(PAGE_ORDER, page_order);
        contentValues.put(PAGE_PARENT, page_parent);
        contentValues.put(PAGE_TITLE, page_title);
        contentValues.put(PAGE_MENUTITLE, page_menu_title);

        db.insert(PAGES_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Does not replace an existing row. To change a value, check existInfoId and call updateInfo
     * instead. Always returns true.
     */
    public boolean insertInfo(Integer id, String field_name, String field_value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(INFO_ID, id);
        contentValues.put("name", field_name);
        contentValues.put("value", field_value);

        db.insert(INFO_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * True when at least one info row has this id; with id as primary key, that means exactly one.
     */
    public boolean existInfoId(Integer id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE id=" + id, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns the open cursor itself, so the caller must close it.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_ID +
                "=" + id, null);
        return cursor;
    }

    /**
     * Returns "" when no row exists; otherwise it returns the value column (index 2). The loop
     * keeps the last row, but the primary key allows at most one.
     */
    public String getInfoData(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE " + INFO_ID +
                "=" + id, null);
        String info_field = "";
        if (cursor.moveToFirst()) {
            do {
                info_field = cursor.getString(2);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return info_field;
    }

    /**
     * Same lookup as getInfoData, but on the handle given, so it works inside onUpgrade.
     */
    public String getInfoDataInUpdateDB(SQLiteDatabase db, int id) {
        Cursor cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE " + INFO_ID +
                "=" + id, null);
        String info_field = "";
        if (cursor.moveToFirst()) {
            do {
                info_field = cursor.getString(2);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return info_field;
    }

    public int numberOfRows() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, PAGES_TABLE_NAME);
        return numRows;
    }


    /**
     * Rewrites every column of the row, including page_id with the same value. Unlike insertPage,
     * it has no thumbnail fallback. Returns true even when no row matched.
     */
    public boolean updatePage(Integer id, String page_image,String page_module, Integer page_order, String page_parent, String page_title, String page_menu_title) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAGE_ID, id);
        contentValues.put(PAGE_IMAGE, page_image);
        contentValues.put(PAGE_MODULE, page_module);
        contentValues.put(PAGE_ORDER, page_order);
        contentValues.put(PAGE_PARENT, page_parent);
        contentValues.put(PAGE_TITLE, page_title);
        contentValues.put(PAGE_MENUTITLE, page_menu_title);
        db.update(PAGES_TABLE_NAME, contentValues, PAGE_ID + "= ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    public boolean updateInfo(Integer id, String field_name, String field_value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(INFO_ID, id);
        contentValues.put("name", field_name);
        contentValues.put("value", field_value);
        // Overwrites name and value for the given id. It returns true even if no row had that id,
        // so nothing is created.
        db.update(INFO_TABLE_NAME, contentValues, INFO_ID + " = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    /**
     * Returns the number of rows removed: 0 if the id is absent, or 1.
     */
    public Integer deletePage(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(PAGES_TABLE_NAME,
                PAGE_ID + "= ? ",
                new String[] { Integer.toString(id) });
    }

    public void removeAllPages() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where-clause deletes every row in the page table.
        db.delete(PAGES_TABLE_NAME, null, null);
    }

    /**
     * Returns the children of one parent, sorted by page_order ascending as integers. The list is
     * empty when the parent has none.
     */
    public ArrayList<StickyPageItem> getPages(String parent_id) {
        ArrayList<StickyPageItem> array_list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT *FROM " + PAGES_TABLE_NAME +" WHERE " + PAGE_PARENT+"=? ORDER BY "+PAGE_ORDER, new String[] { parent_id } );
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        res.moveToFirst();

        while(!res.isAfterLast()){
            StickyPageItem page = new StickyPageItem();
            // page_id and page_order are integer columns but are read into the item as strings.
            page.setPageId(res.getString(res.getColumnIndex(PAGE_ID)));
            page.setPageImage(res.getString(res.getColumnIndex(PAGE_IMAGE)));
            page.setPageModule(res.getString(res.getColumnIndex(PAGE_MODULE)));
            page.setPageOrder(res.getString(res.getColumnIndex(PAGE_ORDER)));
            page.setPageParent(res.getString(res.getColumnIndex(PAGE_PARENT)));
            page.setPageTitle(res.getString(res.getColumnIndex(PAGE_TITLE)));
            page.setMenuTitle(res.getString(res.getColumnIndex(PAGE_MENUTITLE)));
            array_list.add(page);
            res.moveToNext();
        }
        res.close();

        return array_list;
    }
    /**
     * Returns a list with at most one page, because page_id is the primary key.
     */
    public ArrayList<StickyPageItem> getPageByID(String page_id) {
        ArrayList<StickyPageItem> array_list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT *FROM " + PAGES_TABLE_NAME +" WHERE " + PAGE_ID+"=? ORDER BY "+PAGE_ORDER, new String[] { page_id } );
        res.moveToFirst();

        while(!res.isAfterLast()){
            StickyPageItem page = new StickyPageItem();
            page.setPageId(res.getString(res.getColumnIndex(PAGE_ID)));
            page.setPageImage(res.getString(res.getColumnIndex(PAGE_IMAGE)));
            page.setPageModule(res.getString(res.getColumnIndex(PAGE_MODULE)));
            page.setPageOrder(res.getString(res.getColumnIndex(PAGE_ORDER)));
            page.setPageParent(res.getString(res.getColumnIndex(PAGE_PARENT)));
            page.setPageTitle(res.getString(res.getColumnIndex(PAGE_TITLE)));
            page.setMenuTitle(res.getString(res.getColumnIndex(PAGE_MENUTITLE)));
            array_list.add(page);
            res.moveToNext();
        }
        res.close();

        return array_list;
    }

    public ArrayList<StickyPageItem> getAllPages() {
        ArrayList<StickyPageItem> array_list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Returns all pages from every parent in one list, ordered only by page_order. Pages from
        // different parents that share an order value sit next to each other.
        Cursor res =  db.rawQuery( "SELECT *FROM " + PAGES_TABLE_NAME +" ORDER BY " + PAGE_ORDER, null );
        res.moveToFirst();

        while(!res.isAfterLast()){
            StickyPageItem page = new StickyPageItem();
            page.setPageId(res.getString(res.getColumnIndex(PAGE_ID)));
            page.setPageImage(res.getString(res.getColumnIndex(PAGE_IMAGE)));
            page.setPageModule(res.getString(res.getColumnIndex(PAGE_MODULE)));
            page.setPageOrder(res.getString(res.getColumnIndex(PAGE_ORDER)));
            page.setPageParent(res.getString(res.getColumnIndex(PAGE_PARENT)));
            page.setPageTitle(res.getString(res.getColumnIndex(PAGE_TITLE)));
            page.setMenuTitle(res.getString(res.getColumnIndex(PAGE_MENUTITLE)));

            array_list.add(page);
            res.moveToNext();
        }
        res.close();

        return array_list;
    }

    /**
     * Returns the menu title when it is non-empty, and otherwise the page title. For example, menu
     * "" and title "Home" gives "Home". It expects the row to exist and the menu title to be
     * non-null.
     */
    public String getPageTile(String page_id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT "+PAGE_TITLE+","+PAGE_MENUTITLE+" FROM " + PAGES_TABLE_NAME +" WHERE " + PAGE_ID+"=?", new String[] { page_id } );
            res.moveToFirst();

        String title;
            if(!res.getString(res.getColumnIndex(PAGE_MENUTITLE)).isEmpty())
                title = res.getString(res.getColumnIndex(PAGE_MENUTITLE));
            else
                title = res.getString(res.getColumnIndex(PAGE_TITLE));

        res.close();

        return title;
    }
    /**
     * Uses the same filter as getPages but only counts the rows, so it matches
     * getPages(parent_id).size().
     */
    public int getPagesCount(String parent_id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT *FROM " + PAGES_TABLE_NAME +" WHERE " + PAGE_PARENT+"=? ORDER BY " + PAGE_ORDER, new String[] { parent_id } );

        int count = res.getCount();
        res.close();
        return count;
    }

    /**
     * Once the helper is open, this equals the resource version set in the constructor.
     */
    public int getVersion(){
        SQLiteDatabase db = getReadableDatabase();
        return db.getVersion();
    }

    /**
     * Inserts with no check for an existing message_id and returns true whatever the insert does.
     */
    public boolean insertMessage(String message_id,String title, String message, String image, String notification_url,Integer expire_date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id", message_id);
        contentValues.put("title", title);
        contentValues.put("message", message);
        contentValues.put("image", image);
        contentValues.put("notification_url", notification_url);
        contentValues.put("expire_date", expire_date);
        db.insert(Message_Center_Table, null, contentValues);
        return true;
    }

    public ArrayList<MessageItem> getMessages() {
        ArrayList<MessageItem> array_list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Lists messages whose expire_date is above the value stored under info id 10. A numeric
        // string such as "1000" becomes a number because the column has integer affinity, so a row
        // with expire_date 1500 is listed and one with 900 is not.
        Cursor res =  db.rawQuery( "SELECT *FROM " + Message_Center_Table + " WHERE expire_date > ?", new String[] { getInfoData(10) } );
        res.moveToFirst();

        while(!res.isAfterLast()){
            MessageItem messageItem=new MessageItem();
            messageItem.setMessageId(res.getString(res.getColumnIndex("message_id")));
            messageItem.setExpireDate(res.getInt(res.getColumnIndex("expire_date")));
            messageItem.setTitle(res.getString(res.getColumnIndex("title")));
            messageItem.setMessage(res.getString(res.getColumnIndex("message")));
            messageItem.setImage(res.getString(res.getColumnIndex("image")));
            messageItem.setNotificationUrl(res.getString(res.getColumnIndex("notification_url")));
            array_list.add(messageItem);
            res.moveToNext();
        }
        res.close();

        // Reverses the order the cursor returned, so with rows in insertion order the newest
        // message comes first.
        Collections.reverse(array_list);
        return array_list;
    }

    public void deleteExpireMessages(){
        SQLiteDatabase db = getReadableDatabase();
        String deleteSql = "DELETE FROM "+Message_Center_Table+" WHERE expire_date < ?";
        // Deletes only rows strictly below the info id 10 value. With that value at 1000, a row
        // expiring at exactly 1000 is neither listed by getMessages nor deleted.
        db.execSQL(deleteSql, new Object[] { getInfoData(10) });

    }
}
