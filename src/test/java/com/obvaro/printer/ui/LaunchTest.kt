/*
 * Checks what MainActivity shows at launch. The notification channel exists, and an unpaired app
 * opens on pairing with the default server URL and no bottom bar. A paired app opens on the
 * dashboard, and back then walks from settings to the printer tab, then to the dashboard, and from
 * there finishes the activity.
 */
package com.obvaro.printer.ui

import android.app.NotificationManager
import com.obvaro.printer.App
import com.obvaro.printer.AppTest
import com.obvaro.printer.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel, the first screen by pairing state, and back navigation per screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun unpairedOpensOnPairingWithTheDefaultServer() {
        val b = launch().get().binding
        // The channel must exist as soon as the app has started.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL_ID))
        assertTrue(b.pairing.root.isShown)
        assertFalse(b.bottomNav.isShown)
        assertEquals(Prefs.DEFAULT_SERVER_URL, b.pairing.serverUrlInput.text.toString())
    }

    @Test
    fun pairedOpensOnDashboardAndBackWalksTheScreens() {
        pair()
        val activity = launch().get()
        val b = activity.binding
        assertTrue(b.dashboard.root.isShown)
        assertTrue(b.bottomNav.isShown)
        // The dashboard toolbar shows only in the browse mode that pairing opens.
        assertFalse(b.dashboard.dashboardToolbar.isShown)

        b.bottomNav.selectedItemId = com.obvaro.printer.R.id.nav_printer
        assertTrue(b.home.root.isShown)
        b.home.settingsButton.performClick()
        assertTrue(b.settings.root.isShown)
        // Back goes from settings to the printer tab, then to the dashboard, and finally closes
        // the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.home.root.isShown)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.dashboard.root.isShown)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
