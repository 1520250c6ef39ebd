/*
 * Thin SQLite helper that runs caller-supplied SQL text: query executes a statement on the
 * writable database, and getdata returns a cursor over a read query. Schema creation and upgrade
 * hooks are left empty.
 */
package com.syvedex.location_alarm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CSDL extends SQLiteOpenHelper {

    public CSDL(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context,name,factory,version);
    }

    public void query(String sql){ SQLiteDatabase database=getWritableDatabase();
        database.execSQL(sql);
    }

    /**
     * The SQL runs with no bound arguments, so any values must already be in the string; the
     * caller reads and closes the returned Cursor.
     */
    public Cursor getdata(String sql){ SQLiteDatabase database=getReadableDatabase();
        return database.rawQuery(sql,null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
