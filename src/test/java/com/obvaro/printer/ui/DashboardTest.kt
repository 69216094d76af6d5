/*
 * Tests the dashboard WebView once paired. It loads the server root with the PrinterBridge
 * attached, keeps same-server links inside the WebView and hands others to an ACTION_VIEW intent.
 * It logs load errors only for the main frame and reloads on pull-to-refresh. request() builds a
 * bare WebResourceRequest so the WebViewClient can be called directly.
 */
package com.obvaro.printer.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvaro.printer.AppTest
import com.obvaro.printer.Bus
import com.obvaro.printer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard WebView, its bridge, link handling, load errors and pull-to-refresh. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {

    /**
     * Only the URL and the main-frame flag vary; the other members return fixed values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun dashboardLoadsTheServerWithThePrinterBridge() {
        pair()
        val web = shadowOf(launch().get().binding.dashboard.webView)
        assertEquals("${server.url}/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AndroidPrinter") is PrinterBridge)
    }

    @Test
    fun linksErrorsAndRefreshFollowTheirRules() {
        pair()
        val activity = launch().get()
        val d = activity.binding.dashboard
        val client = shadowOf(d.webView).webViewClient
        // A link on the paired server, query included, stays in the WebView and starts no
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(d.webView, request("${server.url}/orders?x=1")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Another host, and the server's own address over http, both count as outside links and
        // open through a view intent.
        for (url in listOf("https://example.com/login", server.url.replace("https", "http") + "/")) {
            assertTrue(client.shouldOverrideUrlLoading(d.webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        val loadError = activity.getString(R.string.dashboard_load_error)
        // A failed subresource such as a script is not logged as a load error.
        client.onReceivedError(d.webView, request("${server.url}/app.js", mainFrame = false), error)
        assertFalse(loadError in Bus.log.value.last())
        client.onReceivedError(d.webView, request("${server.url}/"), error)
        assertTrue(loadError in Bus.log.value.last())

        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
        // fire a refresh the way a pull would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(d.dashboardRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // One refresh reloads the page exactly once.
        assertEquals(1, shadowOf(d.webView).reloadInvocations)
    }
}
