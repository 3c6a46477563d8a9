/*
 * Application subclass that runs ensureChannel with the application context when the process
 * starts.
 */
package com.priviza.ru

import android.app.Application

class BukvChatApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }
}
