/*
 * Drives sign-in for a user who arrives through a link carrying zdDriverAppUserName.
 * checkIsGeotabUser stores that name in geoTabUser and records the link's flags in preferences.
 * initGeotabLogin then reads the trip flags in preferences and does one of three things: it
 * reopens the trip screen for the same user, asks a different user whether to close the ongoing
 * trip, or sends the login request at once. Confirming the prompt runs a one-minute countdown in
 * closeOnGoingTrip before geotabLoginRequest, whose reply either completes login, routes to the
 * terms agreement screen or shows an error. geoTabUser, previousUser and isLastUserGeotabUser are
 * kept on the instance and read across these steps.
 */
package com.pellebex.app.utils

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.pellebex.R
import com.pellebex.app.BaseActivityEvents
import com.pellebex.app.EulaAgreementActivity
import com.pellebex.app.LoginActivity
import com.pellebex.app.ZDDriverApplication
import com.pellebex.app.ZoneProActivity
import com.pellebex.core.interfaces.ResponseCallback
import com.pellebex.core.models.response.GeotabLoginResponseModel
import com.pellebex.infra.db.repositories.UserRepo
import com.pellebex.infra.netio.DataRequest
import com.pellebex.infra.prefs.PrefsConfig

class GeotabUserLogin {

    /**
     * Set to true only after a successful login reply in geotabLoginRequest; while false,
     * declining the ongoing-trip prompt switches the session to manual login.
     */
    var isLastUserGeotabUser: Boolean = false
    var alertDialogBuilder: AlertDialogBuilder? = null
    /**
     * Starts as an empty string and is replaced only when a link carries a user name, so a later
     * login request sends whatever name was last seen.
     */
    var geoTabUser:String? = ""
    /**
     * Compared exactly, character for character, against geoTabUser in initGeotabLogin; nothing in
     * this class assigns it.
     */
    var previousUser: String? = ""

    fun checkIsGeotabUser(intent: Intent?) {
        // Without the user name parameter, geoTabUser keeps its previous value and the other link
        // flags stay as stored; only IS_GEOTAB_USER is reset to false.
        if (intent != null && intent.data?.getQueryParameter("zdDriverAppUserName") != null) {
            geoTabUser = intent.data!!.getQueryParameter("zdDriverAppUserName")!!
            // Both link flags default to false when their parameter is absent.
            val isGeotabBookmarkCall = intent.data!!.getBooleanQueryParameter("isGeotabBookmarkCall", false)
            PrefsConfig().setBooleanValue("GEOTAB_USER_BOOKMARK_CALL", isGeotabBookmarkCall)
            val isGeotabSignOutCall = intent.data!!.getBooleanQueryParameter("isEndTrip", false)
            PrefsConfig().setBooleanValue("GEOTAB_USER_END_TRIP", isGeotabSignOutCall)
            PrefsConfig().setBooleanValue("IS_GEOTAB_USER", true)
        } else
            PrefsConfig().setBooleanValue("IS_GEOTAB_USER", false)
    }


    /**
     * Perform operation for ongoing trip closing
     */
    fun closeOnGoingTrip(frActivity: LoginActivity) {
        // Disables the login form so no other sign-in can start during the countdown; nothing here
        // enables the fields again.
        ViewUtils.hideKeyBoard(frActivity)
        frActivity.findViewById<View>(R.id.email).isEnabled = false
        frActivity.findViewById<View>(R.id.password).isEnabled = false
        frActivity.findViewById<View>(R.id.email_sign_in_button).isEnabled = false
        frActivity.findViewById<View>(R.id.forgotPassword).isEnabled = false
        frActivity.findViewById<View>(R.id.remember_me).isEnabled = false
        // While IS_ENDING_TRIP is set, initGeotabLogin takes neither of its branches, so repeated
        // calls do nothing until onFinish clears it.
        PrefsConfig().setBooleanValue("IS_ENDING_TRIP", true)
        ZDDriverApplication.appContext.stopbackgroundServices()
        PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", false)
        val timerLayout = frActivity.findViewById<View>(R.id.timer_layout)
        val bar = frActivity.findViewById<CircularProgressBar>(R.id.circular_timer)
        val timerText = frActivity.findViewById<TextView>(R.id.timer_time)
        timerText.setTextColor(Color.WHITE)
        timerLayout.visibility = View.VISIBLE
        var progress = 0
        // Ticks about once a second for 60 seconds; progress counts ticks, so after the first tick
        // the text shows 59 and after the tenth 50.
        object : CountDownTimer(60000, 1000) {
            val timeCountInMilliSeconds = 1 * 60000 //1 minute = 60000
            override fun onTick(millisUntilFinished: Long) {
                bar.progress = (++progress).toFloat()
                timerText.text = (60 - progress).toString()
            }

            /**
             * Clearing MONITORING_INITIATED and IS_ENDING_TRIP before the request means a later
             * initGeotabLogin no longer treats the old trip as active through that flag.
             */
            override fun onFinish() {
                PrefsConfig().remove("MONITORING_INITIATED")
                timerLayout.visibility = View.INVISIBLE
                bar.progress = 0f
                PrefsConfig().remove("IS_ENDING_TRIP")
                geotabLoginRequest(frActivity)
            }
        }.start()
    }

    /**
     * Perform operation for geotab login
     */
    fun geotabLoginRequest(frActivity: LoginActivity) {
        // The request carries the link's user name, the currently stored token and the wlan0 MAC
        // address as the device key.
        val postParams = HashMap<String, Any>()
        postParams["Username"] = geoTabUser!!
        postParams["UserSession"] = PrefsConfig().getToken()
        val mac = NetAddressUtils.getMACAddress("wlan0")
        postParams["DeviceKey"] = mac
        // Every path below dismisses this spinner except the accepted-terms branch, which hands it
        // to ZDHelper.geoTabUserLogin.
        val pDialog: ProgressDialog = ZDDriverApplication.appContext.createSpinner(frActivity)
        pDialog.show()

        DataRequest(
            frActivity, DataRequest.RequestType.GEOTAB_LOGIN, postParams,
            object : ResponseCallback<GeotabLoginResponseModel> {
                override fun onSuccess(responseObject: GeotabLoginResponseModel) {
                    // Stored credentials and the vehicle and ZonePro associations are cleared
                    // before the reply is read, so they are gone even if reading it below fails.
                    removeGeoTabUserSetting()
                    try {
                        isLastUserGeotabUser = true
                        val geotabLoginResponseModel = responseObject.geotabLoginResponse!!
                        // The token and terms flag are saved before the branch, so the agreement
                        // screen starts with them already stored.
                        PrefsConfig().setToken(geotabLoginResponseModel.token!!)
                        PrefsConfig().setBooleanValue(
                            "is_terms_conditions_accepted", geotabLoginResponseModel.userData!!
                                .isZdDriveTermsAndConditionAccepted
                        )
                        PrefsConfig().setBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN", false)
                        BaseActivityEvents.updateFCMToken(frActivity)
                        if (geotabLoginResponseModel.userData!!
                                .isZdDriveTermsAndConditionAccepted
                        ) {
                            ZDHelper.geoTabUserLogin(
                                frActivity,
                                geotabLoginResponseModel,
                                UserRepo(frActivity),
                                geoTabUser,
                                pDialog
                            )
                        } else {
                            // With terms not accepted, the reply model and user name are passed to
                            // the agreement screen and the login activity is closed.
                            val intent = Intent(frActivity, EulaAgreementActivity::class.java)
                            intent.putExtra("geo_tab_user", geotabLoginResponseModel)
                            intent.putExtra("Username", geoTabUser)
                            frActivity.startActivity(intent)
                            pDialog.dismiss()
                            frActivity.finish()
                        }
                    } catch (e: Exception) {
                        // A null field in the reply lands here; the spinner is dismissed, but
                        // flags already written above stay set.
                        pDialog.dismiss()
                        e.printStackTrace()
                    }
                }

                override fun onFailure(message: String?, showToast: Boolean?) {
                    removeGeoTabUserSetting()
                    Toaster.showLongToast(message)
                    pDialog.dismiss()
                }
            })
    }

    /**
     * Remove geotab user setting
     */
    fun removeGeoTabUserSetting() {
        PrefsConfig().remove("ASSOCIATED_ZONEPRO")
        PrefsConfig().remove("ZoneProAssociated")
        PrefsConfig().remove("VehicleId")
        PrefsConfig().remove("VEHICLE_SELECTED")
        PrefsConfig().remove("LOGIN_CREDENTIALS_PERSISTED")
        PrefsConfig().remove("Username")
        PrefsConfig().remove("Password")
    }

    /**
     * Prompt for geotab user previous monitoring trip exist
     *
     * @param frActivity activity context
     */
    fun promptForOngoingTrip(frActivity: LoginActivity) {
        // One builder is reused; if its dialog is still showing the call returns, so repeated
        // triggers never stack prompts.
        if (alertDialogBuilder == null) {
            alertDialogBuilder = AlertDialogBuilder(frActivity)
        } else {
            if (alertDialogBuilder!!.isShowing) return;
        }
        alertDialogBuilder!!.setMessage(frActivity.getString(R.string.ongoing_trip_prompt))
            .show(object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(di: DialogInterface?) {
                    di?.dismiss()
                    closeOnGoingTrip(frActivity)
                }

                override fun listenNegativeEvent(di: DialogInterface?) {
                    di?.dismiss()
                    // Declining keeps the old trip. The link flags are dropped, and unless a link
                    // login already succeeded on this instance, the session is switched to manual
                    // login before the trip screen opens.
                    PrefsConfig().remove("GEOTAB_USER_BOOKMARK_CALL")
                    PrefsConfig().remove("GEOTAB_USER_END_TRIP")
                    if (!isLastUserGeotabUser) {
                        PrefsConfig().remove("IS_GEOTAB_USER")
                        PrefsConfig().setBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN", true)
                    }
                    openTripScreen(frActivity, false)
                }
            })
    }

    /**
     * Open trip screen
     *
     * @param frActivity activity context
     */
    fun openTripScreen(frActivity: LoginActivity, isClearTop: Boolean) {

        val logintrip = Intent(frActivity, ZoneProActivity::class.java)
        // The extra is added only when the preference is true, so otherwise the receiver finds it
        // absent rather than false.
        if (PrefsConfig().getBooleanValue("IS_GEOTAB_USER")) {
            logintrip.putExtra("IS_GEOTAB_USER", true)
        }
        // With isClearTop the new screen replaces the whole task; either way the login activity
        // finishes.
        if (isClearTop) {
            logintrip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        frActivity.startActivity(logintrip)
        frActivity.finish()

    }

    /**
     * Geotab login process initiation
     *
     * @param frActivity activity context
     */
    fun initGeotabLogin(frActivity: LoginActivity) {
        val currUser = geoTabUser;
        // A trip counts as active in three cases: monitoring was initiated, monitoring runs with a
        // positive trip id (both only while no trip end is in progress), or a stop was initiated.
        // Example: isMonitoring true with VehicleDeviceTripId 0 and the other flags false is not
        // active, so the request is sent.
        if ((PrefsConfig().getBooleanValue("MONITORING_INITIATED")
                    && !PrefsConfig().getBooleanValue("IS_ENDING_TRIP")) ||
            (PrefsConfig().getBooleanValue("isMonitoring") && PrefsConfig().getLongValue(
                "VehicleDeviceTripId"
            ) > 0 && !PrefsConfig().getBooleanValue("IS_ENDING_TRIP")) || PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED")
        ) {
            // Throws if previousUser or geoTabUser is null; a matching user resumes the trip with
            // credentials marked persisted.
            if (previousUser!!.contentEquals(currUser!!)) {

                PrefsConfig().setBooleanValue("LOGIN_CREDENTIALS_PERSISTED", true)
                PrefsConfig().setString("Username", currUser)
                PrefsConfig().remove("IS_KILLED")
                openTripScreen(frActivity, false)
            } else {
                promptForOngoingTrip(frActivity)
            }
        } else if (!PrefsConfig().getBooleanValue("IS_ENDING_TRIP")) {
            geotabLoginRequest(frActivity)
        }
    }

}
