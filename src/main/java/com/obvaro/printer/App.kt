/*
 * Registers the low-importance notification channel at process start, under the id exposed as
 * CHANNEL_ID.
 */
package com.obvaro.printer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** 應用程式：建立列印服務通知頻道。 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        /**
         * Notifications posted with this id go into the channel that onCreate creates.
         */
        const val CHANNEL_ID = "print_service"
    }
}
