/*
 * Keeps SQLite databases open in a map keyed by name, opening or creating each one on first use.
 * Every operation goes through getDatabase, so the first call that uses a name opens that
 * database. For a name that is already open, the path given with a later call is ignored.
 * closeDatabase drops the entry, so the next use of that name opens the database again.
 */
package com.pelronor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQLite databases the pages use, kept open by name. A database lives in the app's database
 * directory unless a path (the page's path of the database file) is given; it is opened on first use.
 */
public class ModuleRegistry {
    /**
     * Keyed by name only, so two different paths under one name share whichever database was
     * opened first.
     */
    private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    public ModuleRegistry() {
    }

    /** json carries name and, optionally, path. */
    public boolean openDatabase(Context context, String json) throws JSONException {
        // Malformed json throws JSONException to the caller before anything is opened.
        JSONObject object = new JSONObject(json);
        try {
            // Returns true once the database is open; a SQLiteException from opening becomes
            // false.
            return getDatabase(object.optString("name"), object.optString("path"), context) != null;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean closeDatabase(String name, String path, Context context) {
        // Removing the entry first means an unknown or already closed name returns false without
        // touching any database.
        SQLiteDatabase db = databases.remove(name);
        if (db == null) {
            return false;
        }
        db.close();
        return true;
    }

    /** operation is "begin", "commit" or "rollback". */
    public boolean transaction(String name, String path, String operation, Context context) {
        try {
            SQLiteDatabase db = getDatabase(name, path, context);
            // A null operation makes the string switch throw NullPointerException, which the catch
            // below turns into false.
            switch (operation) {
                case "begin":
                    db.beginTransaction();
                    return true;
                case "commit":
                    // Commit marks success before ending, so the changes made since begin are
                    // kept. Rollback ends without the mark, so they are undone. An end without a
                    // matching begin throws, and that also returns false.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    return true;
                case "rollback":
                    db.endTransaction();
                    return true;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** SQL errors are thrown to the caller, which reports their message. */
    public boolean executeSql(String name, String path, String sql, Context context) {
        // Unlike transaction, this has no catch: open failures and SQL errors propagate to the
        // caller.
        getDatabase(name, path, context).execSQL(sql);
        return true;
    }

    /** Each row as a map from column name to its value. */
    public List<Map<String, Object>> selectSql(String name, String path, String sql, Context context) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Cursor cursor = getDatabase(name, path, context).rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Object value;
                    // Each cell keeps its SQLite storage type: integers become Long, reals Double,
                    // blobs byte[], text String, and NULL null.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            value = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            value = cursor.getBlob(i);
                            break;
                        default:
                            value = cursor.getString(i);
                            break;
                    }
                    // Duplicate column names, as a join can produce, keep only the last column's
                    // value.
                    row.put(cursor.getColumnName(i), value);
                }
                rows.add(row);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return rows;
    }

    private SQLiteDatabase getDatabase(String name, String path, Context context) {
        SQLiteDatabase db = databases.get(name);
        if (db == null) {
            if (TextUtils.isEmpty(path)) {
                db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            } else {
                // Parent directories are created first so that the database file can be created
                // beneath them.
                File file = new File(MDModlueUtil.getRealFilePath(path, context));
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
            // The database is cached only after a successful open. A throw leaves no entry, so the
            // next call tries again.
            databases.put(name, db);
        }
        return db;
    }
}
