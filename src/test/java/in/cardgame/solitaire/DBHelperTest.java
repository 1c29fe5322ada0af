/*
 * Steps DBHelper through its single row: a second insert replaces the first rather than adding
 * one, the row is then read, updated, deleted, and emptied again by onUpgrade.
 */
package in.cardgame.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import in.mellavo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void sharedRowIsInsertedOnceThenUpdatedReadDeletedAndDroppedOnUpgrade() {
        DBHelper db = new DBHelper(TestApp.setUp());
        // After two inserts numberOfRows is still 1, and the row read below holds games2 with 200,
        // so the later insert wins.
        db.insertContact("games1", "dq1", 100L);
        db.insertContact("games2", "dq2", 200L);
        assertEquals(1, db.numberOfRows());

        // getData(16) reads that single row; the cursor is closed by try-with-resources.
        try (Cursor row = db.getData(16)) {
            assertTrue(row.moveToFirst());
            assertEquals("games2", row.getString(row.getColumnIndex(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA)));
            assertEquals(200L, row.getLong(row.getColumnIndex(DBHelper.CONTACTS_COLUMN_LAST_UPDATE)));
        }
        db.updateContact("games3", "dq3", 300L);
        try (Cursor row = db.getData(16)) {
            assertTrue(row.moveToFirst());
            assertEquals("dq3", row.getString(row.getColumnIndex(DBHelper.CONTACTS_COLUMN_DAILY_QUEST_DATA)));
        }
        // deleteContact returns the number of rows removed, here 1.
        assertEquals(1, (int) db.deleteContact(16));
        assertEquals(0, db.numberOfRows());

        db.insertContact("games4", "dq4", 400L);
        // Upgrading from version 1 to 2 leaves the table empty, even after a fresh insert.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.numberOfRows());
    }
}
