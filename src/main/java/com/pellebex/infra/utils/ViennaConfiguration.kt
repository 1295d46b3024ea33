/*
 * Runs off the main thread to find a country code for a Location and read that country's row from
 * ViennaConfigRepo. It then hands the result list to a GetViennaConfig callback on the main
 * thread. Reverse geocoding is tried first. If it finds no address, or if it throws, the network
 * operator's country from TelephonyManager is used instead. The list is either empty or holds four
 * entries in a fixed order.
 */
package com.pellebex.infra.utils

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.telephony.TelephonyManager
import android.util.Log

import com.pellebex.infra.db.repositories.ViennaConfigRepo

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.TimeZone
import java.util.Locale

class ViennaConfiguration(context: Context, private val location: Location,
                          private val getViennaConfig: GetViennaConfig) :
    AsyncTask<Void, Void, List<Any>>() {

    /**
     * A weak reference keeps the task from holding the Context alive; get() can return null once
     * it is collected.
     */
    private val context: WeakReference<Context>

    init {
        this.context = WeakReference(context)
    }

    @Throws(IOException::class)
    private fun getViennaConfigUsingLocation(): List<Any> {
        val gcd = Geocoder(context.get(), Locale.getDefault())
        val addresses = gcd.getFromLocation(
            location.getLatitude(),
            location.getLongitude(), 1
        )

        val countryCode: String

        if (addresses.size > 0) {
            val address = addresses[0]
            // A null country code from the address fails Kotlin's null check on this String
            // assignment, and doInBackground then falls back to the network country.
            countryCode = address.countryCode
            Log.e("GPS countryCode", countryCode)
        } else
            countryCode = getCountryCodeUsingNetworkProvider()

        return prepareResponseList(countryCode)
    }

    private fun getCountryCodeUsingNetworkProvider(): String {
        // An empty string is returned when the context is gone or no TelephonyManager is
        // available, and prepareResponseList still looks it up.
        val tm = context.get()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
        val countryCode: String? = tm.networkCountryIso

        // The network gives lower case ("us"); Geocoder and vienna_config the ISO upper case.
        if (countryCode != null) {
            Log.e("NetPro countryCode", countryCode)
            return countryCode.uppercase(Locale.US)
        }

        return ""
    }

    private fun prepareResponseList(countryCode: String): List<Any> {

        // The list stays empty when no record matches or the lookup throws, so callers must check
        // its size before indexing.
        val viennaConfigList: MutableList<Any> = ArrayList(3);
        try {

            val viennaConfigRepo = ViennaConfigRepo(context.get())
            val viennaConfigModel = viennaConfigRepo.getRecord(null, "country_code=?",
                arrayOf(countryCode), null)

            if (viennaConfigModel != null) {
                // 0 when the stored speed unit is 335, otherwise 1
                var speedUnit: Short = 1
                if (viennaConfigModel.speedUnit == 335)
                    speedUnit = 0

                // toByte keeps only the low 8 bits, so a stored 200 becomes -56.
                val viennaUnit: Byte = viennaConfigModel.viennaUnit.toByte()

                // Callers read these by position: 0 TimeZone, 1 country code String, 2 speed unit
                // Short, 3 vienna unit Byte.
                viennaConfigList.add(TimeZone.getDefault())
                viennaConfigList.add(countryCode)
                viennaConfigList.add(speedUnit)
                viennaConfigList.add(viennaUnit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return viennaConfigList
    }

    override fun doInBackground(vararg voids: Void): List<Any> {
        try {
            return getViennaConfigUsingLocation()
        } catch (e: Exception) {
            // Fall back to the network provider's country code
        }

        // Reached only when the geocoding path threw, for example an IOException from Geocoder.
        return prepareResponseList(getCountryCodeUsingNetworkProvider())
    }

    override fun onPostExecute(viennaConfig: List<Any>) {
        // The callback gets the list as built, including an empty one.
        getViennaConfig.viennaConfig(viennaConfig)
        super.onPostExecute(viennaConfig)
    }

    interface GetViennaConfig {
        fun viennaConfig(viennaConfig: List<Any>)
    }

}
