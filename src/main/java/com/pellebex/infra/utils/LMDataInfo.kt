/*
 * Looks up a video clip's event coordinates in the camera library's SQLite registry and copies
 * them onto a ZoneProEventModel. The row is matched where vidid equals fileLocation. Only the
 * first match is read, and the same model instance is returned, changed in place or left as it
 * was.
 */
package com.pellebex.infra.utils

import android.database.sqlite.SQLiteDatabase

import com.pellebex.app.ZDDriverApplication
import com.pellebex.core.models.ZoneProEventModel

import java.io.File

class LMDataInfo {

    companion object {

        fun updateEventLocation(zoneProEventModel: ZoneProEventModel, fileLocation: String): ZoneProEventModel {
            // The camera library's clip registry, in files/dalladex of the app's external files.
            val videoDataDBFile = File(
                ZDDriverApplication.appContext.getExternalFilesDir(null), "dalladex/video_list/videoDataDB_v0"
            )
            // openOrCreateDatabase creates an empty file if none exists, so the query can then
            // fail for lack of the table; the catch closes the database before rethrowing.
            val db = SQLiteDatabase.openOrCreateDatabase(videoDataDBFile, null)
            val eventsCursor = try {
                db.query(
                    "videoDataDB_v0",
                    null,
                    "vidid = ?",
                    arrayOf(fileLocation), null, null, null
                )
            } catch (e: Exception) {
                db.close()
                throw e
            }

            try {
                //moveToFirst() moves to first row
                if (eventsCursor!!.moveToFirst()) {
                    // The coordinates are copied only when a row exists and the result has an id
                    // column. A missing evnt_lat or evnt_lon column makes getColumnIndexOrThrow
                    // throw, and the finally block still closes both handles.
                    if (eventsCursor.getColumnIndex("id") != -1) {
                        val evntLat =
                            eventsCursor.getFloat(eventsCursor.getColumnIndexOrThrow("evnt_lat"))
                        val evntLong =
                            eventsCursor.getFloat(eventsCursor.getColumnIndexOrThrow("evnt_lon"))

                        // The stored values are floats, so the widened doubles keep only float
                        // precision.
                        zoneProEventModel.latitude = evntLat.toDouble()
                        zoneProEventModel.longitude = evntLong.toDouble()
                    }
                }
            } finally {
                eventsCursor?.close()
                db.close()
            }

            return zoneProEventModel
        }
    }
}
