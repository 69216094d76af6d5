/*
 * Exercises the pairing screen against the stub server. A good URL and token store the shop and
 * open the dashboard, and each kind of mistake shows its own message and stores nothing. The
 * find-token button saves the URL and opens its page on the dashboard in browse mode, until the
 * toolbar's back button returns to pairing.
 */
package com.obvaro.printer.ui

import com.obvaro.printer.AppTest
import com.obvaro.printer.Prefs
import com.obvaro.printer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing with the server, its checked mistakes, and browsing for the token. */
@RunWith(RobolectricTestRunner::class)
class PairTest : AppTest() {

    @Test
    fun pairStoresTheShopAndOpensTheDashboard() {
        val b = launch().get().binding
        b.pairing.serverUrlInput.setText(server.url)
        b.pairing.tokenInput.setText(server.token)
        b.pairing.pairButton.performClick()
        // Pairing finishes asynchronously, so the test waits for the screen to change.
        idleUntil { b.dashboard.root.isShown }
        assertTrue(b.bottomNav.isShown)
        assertEquals(server.url, prefs.serverUrl)
        assertEquals(server.token, prefs.token)
        assertEquals(server.shopName, prefs.shopName)
    }

    @Test
    fun pairMistakesShowTheirMessageAndStoreNothing() {
        val activity = launch().get()
        val p = activity.binding.pairing
        fun attempt(url: String, token: String): String {
            p.serverUrlInput.setText(url)
            p.tokenInput.setText(token)
            p.pairButton.performClick()
            // The button is enabled again when an attempt ends, which marks the point at which to
            // read the error.
            idleUntil { p.pairButton.isEnabled }
            assertTrue(p.pairError.isShown)
            return p.pairError.text.toString()
        }
        // A blank token, an http URL, a token the server rejects and an unreachable port each give
        // their own error.
        assertEquals(activity.getString(R.string.invalid_token), attempt(server.url, " "))
        assertEquals(activity.getString(R.string.invalid_server_url), attempt(server.url.replace("https", "http"), server.token))
        assertEquals(activity.getString(R.string.invalid_token), attempt(server.url, "wrong-token"))
        assertTrue(attempt("https://localhost:1", server.token).startsWith("Connection failed"))
        assertTrue(p.root.isShown)
        // Failed attempts leave the defaults in place: the default URL, no token and an empty shop
        // name.
        assertEquals(Prefs.DEFAULT_SERVER_URL, prefs.serverUrl)
        assertNull(prefs.token)
        assertEquals("", prefs.shopName)
    }

    @Test
    fun findTokenSavesTheUrlAndBrowsesItsPageUntilBack() {
        val b = launch().get().binding
        // A URL without a scheme and with a trailing slash is stored as https with no trailing
        // slash.
        b.pairing.serverUrlInput.setText(server.url.removePrefix("https://") + "/")
        b.pairing.findTokenButton.performClick()
        assertEquals(server.url, prefs.serverUrl)
        assertTrue(b.dashboard.root.isShown)
        // Browsing shows the dashboard toolbar and hides the bottom bar.
        assertTrue(b.dashboard.dashboardToolbar.isShown)
        assertFalse(b.bottomNav.isShown)
        assertEquals("${server.url}/", shadowOf(b.dashboard.webView).lastLoadedUrl)

        // The toolbar's back button returns to pairing with the saved URL filled in.
        b.dashboard.dashboardBackButton.performClick()
        assertTrue(b.pairing.root.isShown)
        assertFalse(b.dashboard.root.isShown)
        assertEquals(server.url, b.pairing.serverUrlInput.text.toString())
    }
}
