/*
 * Pairs with a server off the main thread, then stores the URL, token and shop name and opens the
 * dashboard. Any failure leaves the stored settings untouched and shows an error.
 */
package com.obvaro.printer.ui

import com.obvaro.printer.Bus
import com.obvaro.printer.R
import com.obvaro.printer.api.ApiException
import com.obvaro.printer.databinding.ScreenPairingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** On success: store the credentials, go to the dashboard. On failure: stay. */
internal suspend fun MainActivity.pairWith(url: String, token: String, binding: ScreenPairingBinding) {
    try {
        val shopName = withContext(Dispatchers.IO) { pairShop(url, token) }
        prefs.serverUrl = url
        prefs.token = token
        prefs.shopName = shopName
        dashboardLoaded = false // reload the dashboard for this shop
        Bus.log("Paired with $shopName")
        showScreen(MainActivity.Screen.DASHBOARD)
    } catch (e: ApiException) {
        // Status 401 maps to the invalid-token string, and other API errors show their message.
        val msg = if (e.code == 401) getString(R.string.invalid_token) else "Server error: ${e.message}"
        showPairError(msg)
    } catch (e: Exception) {
        showPairError("Connection failed: ${e.message ?: e.javaClass.simpleName}")
    } finally {
        // Runs on success and failure alike, so the button is not left disabled.
        binding.pairButton.isEnabled = true
        binding.pairButton.text = getString(R.string.pair)
    }
}
