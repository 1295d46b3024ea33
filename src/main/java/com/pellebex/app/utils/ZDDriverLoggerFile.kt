/*
 * Redirects the device log into a file by running logcat as a child process. The companion keeps
 * the latest instance. updateLoggerFile stops the previous instance's process, builds a new one
 * for the given path and starts logging, while getLoggerFileInstance only builds one. startProcess
 * deletes the file first when it has reached maxFileSize, then launches logcat.
 */
package com.pellebex.app.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class ZDDriverLoggerFile private constructor(context: Context, logFilePath: String) {

    private val silentTags = arrayOf<String>()
    private val isProcessRunning = AtomicBoolean(false)

    private var outputFile: File? = null
    private val logFilePath: String
    private var process: Process? = null
    /**
     * Measured in kilobytes, because startProcess divides the file length by 1024; a
     * 12,000,000-byte file is 11718 KB and gets deleted.
     */
    val maxFileSize: Long = 10240 // 10mb
    val maxFolderSize: Long = 20

    val maxFileLifeSpan: Long = 400

    fun getOutputFile(): File? {
        return outputFile
    }

    init {
        this.logFilePath = logFilePath
    }

    @Throws(CloneNotSupportedException::class)
    fun clone(): Any {
        throw CloneNotSupportedException()
    }

    companion object {
        private val TAG = ZDDriverLoggerFile::class.java.simpleName

        private lateinit var loggerFile: ZDDriverLoggerFile

        fun getLoggerFileInstance(context: Context, path: String): ZDDriverLoggerFile {
            // Replaces the stored instance without stopping an earlier process or starting
            // logging; startProcess must be called separately.
            loggerFile = ZDDriverLoggerFile(context, path)
            return loggerFile
        }

        fun updateLoggerFile(context: Context, path: String): ZDDriverLoggerFile {
            if (::loggerFile.isInitialized) loggerFile.closeLogging()
            loggerFile = ZDDriverLoggerFile(context, path)
            loggerFile.startProcess(context)
            return loggerFile
        }
    }

    fun startProcess(context: Context) {
        if (isProcessRunning.get()) {
            return
        }

        try {
            if (outputFile == null || !outputFile!!.exists()) {
                outputFile = File(logFilePath)
            }

            var exists = false
            var fileSize: Long = 0

            outputFile?.let {
                if (it.exists()) {
                    exists = true
                    fileSize = it.length() / 1024
                }
            }

            if (!exists || fileSize >= maxFileSize) {
                if (exists) outputFile?.delete()
                outputFile = null
                outputFile = File(logFilePath)
            }

            if(outputFile == null) return

            startLogging()
        } catch (e: Exception) {
            Log.e(TAG, "appendLog()", e)
        }

    }

    private fun startLogging() {
        try {
            // Destroying any earlier process first keeps at most one logcat per instance writing
            // the file; the arguments keep info level and above from all tags, in time format.
            process?.destroy()

            process = Runtime.getRuntime()
                .exec("logcat -f ${outputFile!!.absolutePath} -v time *:I")
        } catch (e: IOException) {
            Log.e(TAG, "startLogging()", e)
        }
    }

    fun closeLogging() {
        process?.destroy()
    }
}
