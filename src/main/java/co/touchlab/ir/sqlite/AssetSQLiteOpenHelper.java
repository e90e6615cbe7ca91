/*
 * Runs the SQL files found in one asset directory against a SQLite database, at most once per file
 * name. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the version rises.
 * Both create a tracking table if needed, list the asset directory, and apply each file whose name
 * has no row there yet. Applying a file reads it whole, executes it, then records its name and
 * content hash, so a later version bump runs only newly added files.
 */
package co.touchlab.ir.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.touchlab.ir.util.Hash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Executes SQL files in assets directory.  Tracks state to eliminate duplicate runs.
 */
public class AssetSQLiteOpenHelper extends SQLiteOpenHelper
{
    /**
     * Tracking table with one row per applied asset file; lookups match on filename only.
     */
    private static final String UPDATE_TABLE_NAME = "__asset_update_track";
    public static final String COL_FILENAME = "filename";
    public static final String COL_FILEHASH = "filehash";

    private String assetDirPath;
    private Context context;

    public AssetSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetDirPath)
    {
        super(context, name, factory, version);
        // The application context is kept rather than the one passed in, so the helper does not
        // hold a shorter-lived context.
        this.context = context.getApplicationContext();
        this.assetDirPath = assetDirPath;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        checkAndUpdate(context, sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        checkAndUpdate(context, sqLiteDatabase);
    }

    private void checkAndUpdate(Context context, SQLiteDatabase db)
    {
        try
        {
            initTrackingTable(db);
            AssetManager assets = context.getAssets();
            // list returns bare names, so applySqlFile puts assetDirPath in front again when
            // opening each file.
            String[] list = assets.list(assetDirPath);
            for(String sqlFile:list)
            {
                Cursor query = db.query(UPDATE_TABLE_NAME, new String[]{COL_FILENAME, COL_FILEHASH}, "filename = ?", new String[]{sqlFile}, null, null, null);
                if(query.getCount() < 1)
                {

                    applySqlFile(db, sqlFile, assets);
                }
                query.close();
            }
        }
        catch (IOException e)
        {
            // onCreate and onUpgrade cannot throw IOException, so a listing or read failure is
            // rethrown unchecked and makes the database open fail.
            throw new RuntimeException(e);
        }
    }

    private void applySqlFile(SQLiteDatabase db, String sqlFile, AssetManager assets) throws IOException
    {
        InputStream sqlInp = assets.open(assetDirPath + "/" + sqlFile);
        InputStreamReader sqlReader = new InputStreamReader(sqlInp);
        BufferedReader lineReader = new BufferedReader(sqlReader);
        StringBuilder sb = new StringBuilder();
        String line = null;

        // Lines are appended without their line breaks before the whole text is trimmed and run.
        while((line = lineReader.readLine()) != null)
        {
            sb.append(line);
        }
        lineReader.close();

        String trimmedSql = sb.toString().trim();

        ContentValues insValues = new ContentValues();
        insValues.put(COL_FILENAME, sqlFile);

        String hashedSql = Hash.md5(trimmedSql);
        insValues.put(COL_FILEHASH, hashedSql == null ? "" : hashedSql);

        // The SQL runs before its tracking row is inserted, so a file whose SQL throws is not
        // recorded and is tried again on the next create or upgrade.
        db.execSQL(trimmedSql);
        db.insertOrThrow(UPDATE_TABLE_NAME, null, insValues);
    }

    void displayFiles(AssetManager mgr, String path)
    {
        try
        {
            String list[] = mgr.list(path);
            if (list != null)
                for (int i = 0; i < list.length; ++i)
                {
                    Log.v("Assets:", path + "/" + list[i]);
                    displayFiles(mgr, path + "/" + list[i]);
                 }
        } catch (IOException e)
        {
            Log.v("List error:", "can't list" + path);
        }
    }

    private void initTrackingTable(SQLiteDatabase db)
    {
        db.execSQL("create table if not exists " + UPDATE_TABLE_NAME + "(" + COL_FILENAME + " TEXT, " + COL_FILEHASH + " TEXT)");
    }
}
