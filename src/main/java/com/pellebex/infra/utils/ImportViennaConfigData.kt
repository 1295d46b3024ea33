/*
 * Loads the raw vienna_config resource into the database through ViennaConfigRepo. Each text line
 * becomes one ViennaConfigModel built from its first four comma-separated fields, parsed as Long,
 * String, Int and Int. The whole list is turned into ContentProviderOperations and applied as a
 * single batch. Any exception is printed and stops the import.
 */
package com.pellebex.infra.utils

import android.content.ContentProviderOperation
import android.content.Context
import android.util.Log

import com.pellebex.R
import com.pellebex.core.models.ViennaConfigModel
import com.pellebex.infra.db.repositories.ViennaConfigRepo

import java.io.BufferedReader
import java.io.InputStreamReader

object ImportViennaConfigData {

    fun importData(context: Context) {
        var buffReader: BufferedReader? = null
        try {
            val inputStream = context.resources.openRawResource(R.raw.vienna_config)
            val inputReader = InputStreamReader(inputStream)
            buffReader = BufferedReader(inputReader)

            val modelList: ArrayList<ViennaConfigModel> = ArrayList(0)
            var line: String? = buffReader.readLine()
            while (line != null) {
                // Trailing empty fields are dropped, so "5,AT,1,2," gives four fields and becomes
                // (5, "AT", 1, 2). Fewer than four fields throws IndexOutOfBoundsException, and a
                // non-numeric number throws NumberFormatException.
                val datas = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                Log.e("Vienna Config", line)
                modelList.add(
                    ViennaConfigModel(
                        datas[0].toLong(),
                        datas[1],
                        datas[2].toInt(),
                        datas[3].toInt()
                    )
                )
                line = buffReader.readLine()
            }

            val viennaConfigRepo = ViennaConfigRepo(context)
            // The batch is built only after every line has parsed, so one bad line means nothing
            // is written.
            val operations: ArrayList<ContentProviderOperation> = viennaConfigRepo.constructOperation(modelList)
            viennaConfigRepo.applyBatch(operations)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // buffReader is null here if openRawResource threw; closing it also closes the
                // wrapped stream.
                buffReader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
