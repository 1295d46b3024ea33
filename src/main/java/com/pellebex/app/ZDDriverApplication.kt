package com.pellebex.app

import android.app.Application

class ZDDriverApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    companion object {
        @JvmStatic
        lateinit var appContext: ZDDriverApplication
    }
}
