package com.pellebex.app

import android.app.Application
import com.pellebex.infra.db.SQLiteDataHelper

class ZDDriverApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        sqLiteDataHelperInstance = SQLiteDataHelper.getInstance(this)
    }

    companion object {
        @JvmStatic
        lateinit var appContext: ZDDriverApplication

        var sqLiteDataHelperInstance: SQLiteDataHelper? = null
    }
}
