/*
 * Copies the app's pellebex.db database file to a file of the same name in the app's external
 * files directory as soon as a DatabaseBackup is constructed. The copy runs from init, and
 * IOExceptions are printed instead of reaching the caller.
 */
package com.pellebex.infra.utils

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class DatabaseBackup(context: Context) {

    init {
        backupDB(context)
    }

    private fun backupDB(context: Context) {
        try {
            backupDatabase(context)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    @Throws(IOException::class)
    private fun backupDatabase(context: Context) {
        val dbFile = context.getDatabasePath("pellebex.db")
        // use closes the input stream even when a later step throws, such as a missing external
        // files directory.
        FileInputStream(dbFile).use { fis ->

            val outDir = context.getExternalFilesDir(null)
                ?: throw IOException("External storage is not available")
            val outFileName = File(outDir, "pellebex.db").path

            // Open the empty db as the output stream
            FileOutputStream(outFileName).use { output ->

                // Transfer bytes from the input file to the output file
                val buffer = ByteArray(1024)
                // read returns -1 at end of file, which ends the loop; each pass copies at most
                // 1024 bytes.
                var length: Int = fis.read(buffer)
                while (length > 0) {
                    output.write(buffer, 0, length)
                    length = fis.read(buffer)
                }
                output.flush()
            }
        }
    }
}
