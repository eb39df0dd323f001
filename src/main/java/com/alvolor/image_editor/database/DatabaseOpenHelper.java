package com.alvolor.image_editor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The editor's database; its tables are described by the data sources in this package.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and recreate the table.
     */
    private static final String DB_NAME = "editor.db";
    private static final int DB_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        // A null cursor factory gives the default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table's create statement comes from its data source, so a new table needs its own
        // line here as well.
        db.execSQL(ExportedEditorImagesDataSource.TABLE.getCreateTableSql());
    }

    /**
     * Rows are rebuilt from the exported images folder when the table is empty, so an upgrade
     * starts the table afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ExportedEditorImagesDataSource.TABLE.TABLE_NAME);
        onCreate(db);
    }
}
