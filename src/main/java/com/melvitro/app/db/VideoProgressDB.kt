/*
 * Stores one playback position per media URL in a single SQLite table. init must run before any
 * other call, because it creates the helper that getDB opens and caches. saveProgress upserts a
 * row. getProgress reads the row back and gives 0 for an unknown URL. close releases both the
 * cached connection and the helper.
 */
package com.melvitro.app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

object VideoProgressDB {

    private const val TAG = "VideoProgressDBHelper"

    private const val DB_NAME = "video_progress_db"
    private const val DB_VERSION = 1

    const val TABLE = "video_progress"
    const val URL = "video_url"
    const val POS = "position"

    private lateinit var helper: SQLiteOpenHelper
    private var db: SQLiteDatabase? = null

    fun init(context: Context) {
        // Later init calls keep the first helper, so only the first context is used.
        if (!this::helper.isInitialized) {
            helper = object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL(
                        """
                        CREATE TABLE $TABLE (
                            $URL TEXT PRIMARY KEY,
                            $POS INTEGER NOT NULL
                        )
                        """.trimIndent()
                    )
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // An upgrade drops all saved positions rather than migrating them.
                    db.execSQL("DROP TABLE IF EXISTS $TABLE")
                    onCreate(db)
                }
            }
        }
    }

    private fun getDB(): SQLiteDatabase {
        // Reopens through the helper when nothing is cached or the cached connection was closed,
        // for example after close().
        return db?.takeIf { it.isOpen } ?: helper.writableDatabase.also { db = it }
    }

    fun saveProgress(url: String, position: Long) {
        Log.i(TAG,"saveProgress : $url = $position")
        val values = ContentValues().apply {
            put(URL, url)
            put(POS, position)
        }
        // Because the URL is the primary key, saving the same URL twice replaces the old position.
        getDB().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getProgress(url: String): Long {
        val cursor = getDB().query(
            TABLE,
            arrayOf(POS),
            "$URL = ?",
            arrayOf(url),
            null,
            null,
            null
        )
        val progress = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        cursor.close()
        Log.i(TAG,"getProgress : $url = $progress")
        return progress
    }

    fun close() {
        db?.close()
        helper.close()
    }
}
