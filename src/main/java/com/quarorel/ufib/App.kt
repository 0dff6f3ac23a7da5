/*
 * Keeps the running application object in a static field, set during construction, so code without
 * a Context can still reach the application context.
 */
package com.quarorel.ufib

import android.content.Context
import android.util.Log
import io.flutter.app.FlutterApplication

class App : FlutterApplication() {

    companion object {
        private var instance: App? = null

        /**
         * Throws if called before the application object has been constructed, because instance is
         * still null then.
         */
        fun applicationContext(): Context = instance!!.applicationContext

        const val TAG = "UFIB-App"
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "call onCreate()")
    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
