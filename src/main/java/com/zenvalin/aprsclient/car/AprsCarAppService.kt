/*
 * Serves as the Android Auto entry point: the host validator decides which car hosts may bind to
 * the service, and each session starts with an AprsMainScreen as its first screen.
 */
package com.zenvalin.aprsclient.car

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Android Auto entry point.
 *
 * Returns an [AprsMainScreen] as the root screen.
 */
class AprsCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        Log.i("N0CALL_AA", "createHostValidator called")
        // Debuggable builds accept any host; other builds accept only the hosts listed in the car
        // app library's allowlist array resource.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen {
            Log.i("N0CALL_AA", "onCreateScreen called")
            // The view model is passed as null, so the screen is built without one.
            return AprsMainScreen(carContext, vm = null)
        }
    }
}
