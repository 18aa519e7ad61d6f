package ca.norvatro.gsfmobile.dataClass;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.norvatro.gsfmobile.StorageManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Opens data.gpkg through the helper, but onCreate and onUpgrade are empty, so the helper itself
 * never creates or migrates any schema.
 */
public class SqliteHandler extends SQLiteOpenHelper {

    private  static  final String DB_NAME = "data.gpkg";
    private  static  final  int DB_VERSION = 1;

    public SqliteHandler(Context context)
    {
        super(context, DB_NAME , null, DB_VERSION);
    }

    public static SqliteHandler createInstance(Context context) {
        return new SqliteHandler(context);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ArrayList<String> getTable() {
        // 1- ouvre la DB
        Path DBFile = Paths.get(StorageManager.Companion.getMapPath(), DB_NAME);
        // Opens the file under the map path directly, not through the helper; if the file is
        // absent an empty database is created and the result is an empty list.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBFile.toString(), null);

        // 2- prépare la requete
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);

        // 3- récupère les données et les stock dans un tableau
        ArrayList<String> tables = new ArrayList<>();

        // moveToFirst() is false on an empty result, so the loop body never runs.
        if (cursor.moveToFirst()) {
            do {
                // évite les table par défaut.
                if (cursor.getString(1).startsWith("gpkg") ||
                        cursor.getString(1).startsWith("android") ||
                        cursor.getString(1).startsWith("nga") ||
                        cursor.getString(1).startsWith("sqlite")) {
                    // Inside a do-while, continue jumps to the moveToNext() condition, so a
                    // skipped row still advances the cursor.
                    continue;
                }
                // Column 1 of sqlite_master is the table name.
                tables.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        // 4- ferme le cursor et le retourne le tableau
        cursor.close();

        return tables;
    }

}
