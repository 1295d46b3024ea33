/*
 * Typed access to one private SharedPreferences file. Getters return fixed defaults for missing
 * keys, and collections are stored as hex strings through ObjectSerializer. Every setter writes
 * with apply, which returns before the disk write finishes. clearPrefs instead commits
 * synchronously.
 */
package com.pellebex.infra.prefs

import android.content.Context
import android.content.SharedPreferences

import com.pellebex.app.ZDDriverApplication
import com.pellebex.core.models.MessageModel
import com.pellebex.core.models.response.EventConfigurationModel

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class PrefsConfig {

    /**
     * Looked up on every access. The platform caches the instance per name, so each call reaches
     * the same file.
     */
    private val sharedPreferences: SharedPreferences
        get() = ZDDriverApplication.appContext.getSharedPreferences("", Context.MODE_PRIVATE)

    fun getToken(): String {
        // A missing token returns the given default instead of null.
        return sharedPreferences.getString("TOKEN", "")!!
    }

    fun setToken(token: String) {
        sharedPreferences.edit().putString("TOKEN", token).apply()
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, "")
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun setLongValue(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    /**
     * Missing long and float keys return zero.
     */
    fun getLongValue(key: String): Long {
        return sharedPreferences.getLong(key, 0)
    }

    fun setFloatValue(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).apply()
    }

    fun getFloatValue(key: String): Float {
        return sharedPreferences.getFloat(key, 0.0f)
    }

    @Throws(IOException::class)
    fun setMessageList(key: String, value: ArrayList<MessageModel>) {
        sharedPreferences.edit().putString(key, ObjectSerializer.serialize(value)).apply()
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun getMessageList(key: String): ArrayList<MessageModel>? {
        // When the key is missing, the default is a serialized empty list, so the result is an
        // empty list rather than null. The element type is not checked by the cast.
        return ObjectSerializer.deserialize(
            sharedPreferences.getString(
                key,
                ObjectSerializer.serialize(ArrayList<MessageModel>())
            )
        ) as ArrayList<MessageModel>
    }


    /**
     * After removal, the getters fall back to their defaults for this key.
     */
    fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    @Throws(IOException::class)
    fun setRoute(key: String, value: HashMap<String, ArrayList<String>>) {
        sharedPreferences.edit().putString(key, ObjectSerializer.serialize(value)).apply()
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun getRoute(key: String): HashMap<String, ArrayList<String>> {
        // Same scheme as the message list: a missing key yields an empty map.
        return ObjectSerializer.deserialize(
            sharedPreferences.getString(
                key,
                ObjectSerializer.serialize(HashMap<String, ArrayList<String>>())
            )
        ) as HashMap<String, ArrayList<String>>
    }
    fun getBooleanValue(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun setBooleanValue(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun clearPrefs() {
        // commit blocks until the file is written, and its success flag is ignored.
        sharedPreferences.edit().clear().commit()
    }

    @Throws(IOException::class)
    fun setZoneProSetting(
        key: String,
        value: HashMap<String, EventConfigurationModel>
    ) {
        sharedPreferences.edit().putString(
            key, ObjectSerializer.serialize(
                value
            )
        ).apply()
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun getZoneProSetting(key: String): HashMap<String, EventConfigurationModel>? {
        // A missing key yields an empty map, built from the serialized default.
        return ObjectSerializer.deserialize(
            sharedPreferences.getString(
                key,
                ObjectSerializer.serialize(HashMap<String, EventConfigurationModel>())
            )
        )
                as HashMap<String, EventConfigurationModel>
    }

    fun setIntValue(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getIntValue(key: String): Int {
        // Unlike the other numeric getters, a missing int key yields 1, not 0.
        return sharedPreferences.getInt(key, 1)
    }
}
