/*
 * Stores one shared record in a SQLite table with an id, two text columns for all-games and
 * daily-quest data, and a last-update time. insertContact does the first write by inserting when
 * the table is empty and otherwise updating the row with id 16. updateContact only updates that
 * row. getData returns a row by id as a cursor, and deleteContact removes rows by id.
 */
package in.cardgame.solitaire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    // shared data variables
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";
    public static final String CONTACTS_TABLE_NAME = "sharedData";

    public static final String DATABASE_NAME = "PSShareData.db";

    private HashMap hp;

    public DBHelper(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which drops the table and all its data
        // before recreating it.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a plain int column with no key constraint. lastUpdate is int8, which holds the
        // long time value the writers pass.
        db.execSQL("create table "+ CONTACTS_TABLE_NAME
                +" ("+CONTACTS_COLUMN_ID+" int, "
                +CONTACTS_COLUMN_ALL_GAMES_DATA+" text,"
                +CONTACTS_COLUMN_DAILY_QUEST_DATA+" text,"
                +CONTACTS_COLUMN_LAST_UPDATE+" int8)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
        onCreate(db);
    }

    public boolean insertContact (String allGamesData, String dqData, long lastUpdateTime) {
        Log.i("Solitaire", "this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Every row written here gets id 16, whatever data is passed. Together with the
        // empty-table check below, this keeps the table at one row when only these methods write
        // to it.
        contentValues.put(CONTACTS_COLUMN_ID, 16);
        contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
        contentValues.put(CONTACTS_COLUMN_DAILY_QUEST_DATA, dqData);
        contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdateTime);
        // numberOfRows opens its own readable handle, and its count chooses between the first
        // insert and later updates. The method returns true whichever branch runs and whatever it
        // affected.
        if(numberOfRows() == 0)
            db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        else
            db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(16) } );
        return true;
    }

    /**
     * Returns an open cursor positioned before the first row, which the caller must close. Since
     * the writers use only id 16, any other id gives an empty cursor.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + CONTACTS_TABLE_NAME + " where id=" + Integer.toString(id), null );
        return res;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
        return numRows;
    }

    /**
     * Update only. When no row with id 16 exists yet, no row changes and the method still returns
     * true, so the first write must go through insertContact.
     */
    public boolean updateContact (String allGamesData, String dqData, long lastUpdateTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_ID, 16);
        contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
        contentValues.put(CONTACTS_COLUMN_DAILY_QUEST_DATA, dqData);
        contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdateTime);
        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(16) } );
        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id. A null id throws
     * when it is unboxed for Integer.toString.
     */
    public Integer deleteContact (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CONTACTS_TABLE_NAME,
                "id = ? ",
                new String[] { Integer.toString(id) });
    }

}
