/*
 * Keeps class feedback answers in one local SQLite table so they survive while the device is
 * offline. Each insertRow call opens the writable database, adds one row of eleven text fields and
 * closes it again. The query methods read the same table back, either as open cursors or as a
 * yes/no answer from a row count. The companion constants name the table and columns once, and the
 * CREATE statement and every query share them.
 */
package com.zaldavel.classresponsesystem

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The id column is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so insertRow
        // leaves it out and each new row gets the next id automatically.
        val createTableSQL = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_SESSION_CODE + " TEXT, " +
                COLUMN_DEVICE_ID + " TEXT, " +
                COLUMN_Q_1 + " TEXT, " +
                COLUMN_Q_2 + " TEXT, " +
                COLUMN_Q_3 + " TEXT, " +
                COLUMN_Q_4 + " TEXT, " +
                COLUMN_Q_5 + " TEXT, " +
                COLUMN_Q_6 + " TEXT, " +
                COLUMN_TODAY_LEARNED + " TEXT, " +
                COLUMN_WANNA_LEARN + " TEXT, " +
                COLUMN_COMMENT + " TEXT" +
                ")"
        db.execSQL(createTableSQL)
    }

    /**
     * Any version bump drops the table and recreates it empty, so stored offline responses are
     * discarded rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun insertRow(
        session_code: String,
        device_id: String,
        q1: String,
        q2: String,
        q3: String,
        q4: String,
        q5: String,
        q6: String,
        today_learned: String,
        wanna_learn: String,
        comment: String
    ) {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_SESSION_CODE, session_code)
        contentValues.put(COLUMN_DEVICE_ID, device_id)
        contentValues.put(COLUMN_Q_1, q1)
        contentValues.put(COLUMN_Q_2, q2)
        contentValues.put(COLUMN_Q_3, q3)
        contentValues.put(COLUMN_Q_4, q4)
        contentValues.put(COLUMN_Q_5, q5)
        contentValues.put(COLUMN_Q_6, q6)
        contentValues.put(COLUMN_TODAY_LEARNED, today_learned)
        contentValues.put(COLUMN_WANNA_LEARN, wanna_learn)
        contentValues.put(COLUMN_COMMENT, comment)
        val db = this.writableDatabase
        db.insert(TABLE_NAME, null, contentValues)
        db.close()
    }

    fun deleteRow(row_id: String) {
        val db = this.writableDatabase
        // The id is bound as a selection argument; a string such as "3" still matches the integer
        // id 3 through SQLite's type affinity.
        db.delete(TABLE_NAME, "$COLUMN_ID = ?", arrayOf(row_id))
        db.close()
    }

    /**
     * Returns an open cursor that the caller owns and must close; the database is left open so the
     * cursor stays readable.
     */
    fun getAllRow(): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_NAME", null)
    }

    fun getSingleRow(): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_NAME LIMIT 1", null)
    }

    fun existingSessionCode(session_code: String): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $COLUMN_SESSION_CODE = ?", arrayOf(session_code))
        // The match is exact and case-sensitive under SQLite's default collation: a stored "ABCDE"
        // makes "ABCDE" return true but "abcde" false; use closes the cursor once it is counted.
        return cursor.use { it.count > 0 }
    }

    fun hasOfflineData(): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
        return cursor.use { it.count > 0 }
    }

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "myDBfile.db"
        const val TABLE_NAME = "feedback"
        const val COLUMN_ID = "id"
        const val COLUMN_SESSION_CODE = "session_code"
        const val COLUMN_DEVICE_ID = "device_id"
        const val COLUMN_Q_1 = "q1"
        const val COLUMN_Q_2 = "q2"
        const val COLUMN_Q_3 = "q3"
        const val COLUMN_Q_4 = "q4"
        const val COLUMN_Q_5 = "q5"
        const val COLUMN_Q_6 = "q6"
        const val COLUMN_TODAY_LEARNED = "today_learned"
        const val COLUMN_WANNA_LEARN = "wanna_learn"
        const val COLUMN_COMMENT = "comment"
    }
}
