/*
 * Checks that AssetSQLiteOpenHelper runs each .sql file from the asset folder named by its last
 * argument and records the file's name and hash in __asset_update_track. Opening the same database
 * again at version 2 must leave those rows as they are.
 */
package co.touchlab.ir;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.touchlab.ir.sqlite.AssetSQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssetSQLiteOpenHelperTest
{
    private static String tracked(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        // Sorting by filename makes the text independent of the order in which the rows were
        // written.
        Cursor cursor = db.rawQuery("SELECT filename, filehash FROM __asset_update_track ORDER BY filename", null);
        while (cursor.moveToNext())
            sb.append(cursor.getString(0)).append(" ").append(cursor.getString(1)).append("\n");
        cursor.close();
        return sb.toString();
    }

    @Test
    public void runsEachSqlFileOnceAndRecordsIt()
    {
        String expected = "1_notes.sql e748bd292b7dc42583cded171ac946f6\n2_tags.sql 5b56193de9ae9e002ced92b3c0578f5e\n";
        SQLiteDatabase db = new AssetSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "assets.db", null, 1, "sql").getWritableDatabase();
        // These inserts fail unless both files created their tables.
        db.execSQL("INSERT INTO notes (text) VALUES ('a')");
        db.execSQL("INSERT INTO tags (name) VALUES ('b')");
        assertEquals(expected, tracked(db));
        db.close();

        // Running a file again would fail: its table exists.
        db = new AssetSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "assets.db", null, 2, "sql").getWritableDatabase();
        assertEquals(2, db.getVersion());
        // The same two rows with the same hashes: no file was recorded again.
        assertEquals(expected, tracked(db));
        db.close();
    }
}
