package com.obvaro.printer.ui

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obvaro.printer.Bus
import com.obvaro.printer.Prefs
import com.obvaro.printer.R
import com.obvaro.printer.api.Api
import com.obvaro.printer.api.Order
import com.obvaro.printer.databinding.ActivityMainBinding
import com.obvaro.printer.print.PrintCoordinator
import com.obvaro.printer.print.PrinterManager
import com.obvaro.printer.print.SlipFormatter
import com.obvaro.printer.print.TsplFormatter
import com.obvaro.printer.service.PrintService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    internal lateinit var prefs: Prefs
    internal lateinit var binding: ActivityMainBinding
    private lateinit var webView: WebView
    internal var dashboardLoaded = false

    // Which screen is showing; back navigation and the bottom nav depend on it.
    internal enum class Screen { PAIRING, BROWSE, DASHBOARD, PRINTER, SETTINGS }
    private var currentScreen = Screen.PAIRING

    // Action to run once the requested permissions come back granted.
    private var pendingAfterPermissions: (() -> Unit)? = null

    // Ask for Bluetooth access from onResume at most once per launch.
    private var btPromptedThisLaunch = false

    // A Bluetooth denial is always reported; the pending action only runs when it wasn't denied.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val pending = pendingAfterPermissions
            pendingAfterPermissions = null
            val bt = results[Manifest.permission.BLUETOOTH_CONNECT]
            // The result is null when Bluetooth was not part of this request, for example a
            // request for notifications alone. Only an explicit false blocks the pending action,
            // so a notification denial still lets it run.
            if (bt == false) {
                syncToggle()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)
                ) {
                    // Second denial: the system dialog is gone for good — the phone's own
                    // app settings are the only way left.
                    showBluetoothSettingsDialog()
                } else {
                    Bus.log("Nearby devices permission denied — the printer cannot be reached without it")
                }
            } else {
                pending?.invoke()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        prefs = Prefs.get(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The layout draws edge-to-edge, so pad it by the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning CONSUMED stops child views from padding for the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }

        setupPairingScreen()
        setupDashboardScreen()
        setupMainScreen()
        setupSettingsScreen()
        setupBottomNav()
        observeBus()

        // This must run after the setup calls, since showScreen may load the dashboard through the
        // webView assigned in setupDashboardScreen.
        showScreen(if (prefs.isPaired) Screen.DASHBOARD else Screen.PAIRING)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when (currentScreen) {
                        Screen.SETTINGS -> showScreen(Screen.PRINTER)
                        Screen.BROWSE ->
                            if (webView.canGoBack()) webView.goBack() else showScreen(Screen.PAIRING)
                        Screen.DASHBOARD ->
                            if (webView.canGoBack()) webView.goBack() else finish()
                        Screen.PRINTER -> showScreen(Screen.DASHBOARD)
                        Screen.PAIRING -> finish()
                    }
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        Bus.log("ObvaRo Printer v${Api.APP_VERSION}")
        syncToggle()
        applyKeepScreenOn()
        checkBluetoothPermission()
        refreshPrintSettings()
    }

    /**
     * Re-pull the shop's print settings (paper size, label gap) from the server on every
     * resume and save whatever changed, so the app follows the server without a re-pair.
     */
    private fun refreshPrintSettings() {
        val server = prefs.serverUrl
        val token = prefs.token
        if (server.isBlank() || token.isNullOrBlank()) return
        lifecycleScope.launch {
            // A failed fetch leaves every stored setting as it was, with no message.
            val res = withContext(Dispatchers.IO) { fetchOrders(server, token) } ?: return@launch
            var changed = false
            // A blank or unchanged paper size from the server is ignored.
            res.paperSize
                ?.takeIf { it.isNotBlank() && it != prefs.paperSize }
                ?.let {
                    prefs.paperSize = it
                    changed = true
                }
            // The server value is converted to Float before it is compared with the stored gap.
            if (res.labelGapMm.toFloat() != prefs.labelGapMm) {
                prefs.labelGapMm = res.labelGapMm.toFloat()
                changed = true
            }
            // The size is logged only for TSPL, because ESC/POS output uses paper58 and
            // charsPerLine rather than paperSize.
            if (changed && prefs.isTspl) {
                val (w, h) = TsplFormatter.paperMm(prefs.paperSize)
                Bus.log("Label size from server: ${prefs.paperSize} (${w}x${h}mm)")
            }
            refreshMainHeader()
        }
    }

    /**
     * Once per launch, ask for Nearby devices when a Bluetooth printer is set but the
     * permission is missing.
     */
    private fun checkBluetoothPermission() {
        if (btPromptedThisLaunch) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return // install-time permission
        if (prefs.isNetwork) return // WiFi printing never touches the Bluetooth stack
        if (prefs.printerAddress.isNullOrBlank()) return // nothing to connect to yet
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The flag is set before launching because the permission dialog pauses the activity and
        // onResume runs again when it closes. Without the flag, every denial would prompt again.
        btPromptedThisLaunch = true
        pendingAfterPermissions = {
            Bus.log("Nearby devices allowed — the printer can be reached")
        }
        permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
    }

    /** Denied twice (the system dialog will never show again): send the user to the
     *  phone's own app settings. */
    private fun showBluetoothSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Allow Nearby devices")
            .setMessage(
                "Android is blocking this app from reaching your Bluetooth printer, " +
                    "and will not ask again from inside the app.\n\n" +
                    "Tap Open settings, then Permissions, then Nearby devices, and choose Allow.",
            )
            .setPositiveButton("Open settings") { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ),
                    )
                } catch (e: Exception) {
                    Bus.log("Could not open settings — find ObvaRo Printer in Android Settings, Apps, Permissions, Nearby devices")
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    internal fun showScreen(s: Screen) {
        currentScreen = s
        binding.pairing.root.isVisible = s == Screen.PAIRING
        // Browse and dashboard share one WebView and differ only in the toolbar and the bottom
        // nav.
        binding.dashboard.root.isVisible = s == Screen.BROWSE || s == Screen.DASHBOARD
        // The toolbar with the back button shows only while browsing.
        binding.dashboard.dashboardToolbar.isVisible = s == Screen.BROWSE
        binding.home.root.isVisible = s == Screen.PRINTER
        binding.settings.root.isVisible = s == Screen.SETTINGS
        // The bottom nav only shows on the dashboard and printer screens.
        binding.bottomNav.isVisible = s == Screen.DASHBOARD || s == Screen.PRINTER
        if (binding.bottomNav.isVisible) {
            val target = if (s == Screen.DASHBOARD) R.id.nav_dashboard else R.id.nav_printer
            if (binding.bottomNav.selectedItemId != target) {
                // Selecting an item programmatically fires the item listener. The flag makes that
                // listener return early, so it does not call showScreen again from inside
                // showScreen.
                suppressNavCallback = true
                binding.bottomNav.selectedItemId = target
                suppressNavCallback = false
            }
        }
        when (s) {
            Screen.PAIRING -> {
                binding.pairing.serverUrlInput.setText(prefs.serverUrl)
                binding.pairing.pairError.isVisible = false
            }
            Screen.BROWSE, Screen.DASHBOARD -> loadDashboardIfNeeded()
            Screen.PRINTER -> refreshMainHeader()
            Screen.SETTINGS -> populateSettings()
        }
    }

    /** Set while we programmatically sync the bottom-nav selection so its listener stays inert. */
    private var suppressNavCallback = false

    /** Wire the bottom nav once: Dashboard ↔ Printer. */
    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (suppressNavCallback) return@setOnItemSelectedListener true
            when (item.itemId) {
                R.id.nav_dashboard -> {
                    showScreen(Screen.DASHBOARD); true
                }
                R.id.nav_printer -> {
                    showScreen(Screen.PRINTER); true
                }
                else -> false
            }
        }
    }

    /**
     * Return a normalized https:// URL, or null if the input asks for plain http.
     *
     *  - Trims whitespace + trailing slashes.
     *  - Empty input → the default server.
     *  - Bare host (no protocol) → assume https.
     *  - "http://" → null (we never talk plaintext to the POS).
     */
    private fun normalizeServerUrl(input: String?): String? {
        val url = input?.trim()?.trimEnd('/').orEmpty()
        if (url.isEmpty()) return Prefs.DEFAULT_SERVER_URL
        return when {
            url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("http://", ignoreCase = true) -> null // refuse plaintext
            else -> "https://$url"
        }
    }

    // ── Pairing screen ───────────────────────────────────────────────────
    private fun setupPairingScreen() {
        val p = binding.pairing
        p.pairButton.setOnClickListener {
            val server = normalizeServerUrl(p.serverUrlInput.text?.toString())
            if (server == null) {
                showPairError(getString(R.string.invalid_server_url))
                return@setOnClickListener
            }
            val token = p.tokenInput.text?.toString()?.trim().orEmpty()
            if (token.isEmpty()) {
                showPairError(getString(R.string.invalid_token))
                return@setOnClickListener
            }
            p.pairError.isVisible = false
            p.pairButton.isEnabled = false
            p.pairButton.text = getString(R.string.pairing_in_progress)
            lifecycleScope.launch { pairWith(server, token, p) }
        }
        p.findTokenButton.setOnClickListener {
            val server = normalizeServerUrl(p.serverUrlInput.text?.toString())
            if (server == null) {
                showPairError(getString(R.string.invalid_server_url))
                return@setOnClickListener
            }
            // Persist the server URL so the browse page loads it. Token stays empty until
            // the user finds it on the page and returns to pair.
            prefs.serverUrl = server
            // Load the dashboard afresh at the new URL.
            dashboardLoaded = false
            showScreen(Screen.BROWSE)
        }
    }

    internal fun showPairError(msg: String) {
        binding.pairing.pairError.text = msg
        binding.pairing.pairError.isVisible = true
    }

    // ── Dashboard screen ─────────────────────────────────────────────────
    private fun setupDashboardScreen() {
        webView = binding.dashboard.webView

        // Hardened WebView config — this loads the user-typed POS server URL, so we
        // defend against mixed content, file access and pop-up windows.
        webView.settings.apply {
            javaScriptEnabled = true // POS dashboard is a SPA, can't disable
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false // window.open() blocked
            // Tag the user agent so the server can tell it is talking to the app.
            userAgentString = "$userAgentString ObvaRoPrinterApp/1.0"
        }

        // Accept first-party cookies only.
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, false)

        // Expose the printer to the dashboard page as window.AndroidPrinter.
        webView.addJavascriptInterface(PrinterBridge(applicationContext), "AndroidPrinter")

        webView.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // Allow same-origin navigation. Anything to a different host
                    // (e.g. OAuth provider) hands off to the system browser.
                    if (isSameOrigin(url)) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url))
                    } catch (_: Exception) {
                        // No handler — drop silently. shouldOverride returning true
                        // tells WebView to do nothing.
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Stops the pull-to-refresh spinner for both successful and failed loads,
                    // since onReceivedError clears it as well.
                    binding.dashboard.dashboardRefresh.isRefreshing = false
                    if (url == "about:blank") view.clearHistory()
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only surface main-frame errors; sub-resource failures are ignored.
                    if (!request.isForMainFrame) return
                    binding.dashboard.dashboardRefresh.isRefreshing = false
                    Bus.log(getString(R.string.dashboard_load_error))
                }
            }

        binding.dashboard.dashboardRefresh.setOnRefreshListener {
            webView.reload()
        }

        binding.dashboard.dashboardBackButton.setOnClickListener {
            // Leave the browse page for the pairing screen.
            showScreen(Screen.PAIRING)
        }
    }

    /** True iff `uri` is on the exact same https host as the configured server URL. */
    private fun isSameOrigin(uri: Uri): Boolean {
        // Only scheme and host are compared, so a link to the same host on another port counts as
        // same-origin. A non-https link never does.
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val server = Uri.parse(prefs.serverUrl)
        // A stored server URL with no host makes every link open in the system browser.
        val serverHost = server.host ?: return false
        return uri.host.equals(serverHost, ignoreCase = true)
    }

    private fun loadDashboardIfNeeded() {
        if (dashboardLoaded) return
        loadDashboard()
    }

    private fun loadDashboard() {
        // The flag is set before the load, so a failed main-frame load is not retried on the next
        // showScreen. Pull-to-refresh is the retry.
        dashboardLoaded = true
        webView.loadUrl("${prefs.serverUrl}/")
    }

    /** Called on unpair: forget the dashboard page and its session. */
    private fun clearDashboardSession() {
        dashboardLoaded = false
        // The blank page loads asynchronously, so the history is cleared again once it has
        // finished (onPageFinished), and back cannot return to the old page.
        webView.loadUrl("about:blank")
        webView.clearHistory()
        // Wipe the WebView cookie jar + cache so the next pairing doesn't see
        // residual POS session cookies from the previous shop.
        webView.clearCache(true)
        // A null callback means the removal runs without reporting when it has finished.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.WebStorage.getInstance().deleteAllData()
    }

    // ── Main screen ──────────────────────────────────────────────────────
    private fun setupMainScreen() {
        val ui = binding.home
        ui.settingsButton.setOnClickListener { showScreen(Screen.SETTINGS) }

        ui.autoPrintSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked == Bus.running.value) return@setOnCheckedChangeListener // syncToggle
            if (checked) startAutoPrint() else stopAutoPrint()
        }

        ui.changePrinterButton.setOnClickListener {
            withPermissions { showPrinterPicker() }
        }

        ui.testPrintButton.setOnClickListener {
            withPermissions {
                printOneOff("Test print") {
                    if (prefs.isTspl) {
                        val (w, h) = TsplFormatter.paperMm(prefs.paperSize)
                        TsplFormatter.testSlip(prefs.shopName, prefs.currency, w, h, prefs.useGbk, prefs.labelGapMm.toDouble())
                    } else {
                        SlipFormatter.testSlip(prefs.shopName, prefs.currency, prefs.charsPerLine, prefs.useGbk)
                    }
                }
            }
        }

        ui.reprintButton.setOnClickListener {
            val raw = prefs.lastOrderJson
            if (raw == null) {
                Bus.log("No order to reprint yet")
                return@setOnClickListener
            }
            val order = try {
                // A saved order that no longer parses is reported, and nothing is printed.
                Order.fromJson(JSONObject(raw))
            } catch (_: Exception) {
                Bus.log("Could not read the last order — reprint it from the dashboard")
                return@setOnClickListener
            }
            withPermissions {
                // The sequence is zero-padded to four digits, so seq 7 reads "Reprint #0007".
                printOneOff("Reprint #%04d".format(order.seq)) {
                    if (prefs.isTspl) {
                        val (w, h) = TsplFormatter.paperMm(prefs.paperSize)
                        TsplFormatter.slip(order, prefs.shopName, prefs.currency, w, h, prefs.useGbk, prefs.labelGapMm.toDouble())
                    } else {
                        SlipFormatter.slip(order, prefs.shopName, prefs.currency, prefs.charsPerLine, prefs.useGbk)
                    }
                }
            }
        }

        ui.unpairButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.unpair_confirm)
                .setPositiveButton(R.string.unpair) { _, _ ->
                    PrintService.stop(this)
                    prefs.clearPairing()
                    clearDashboardSession()
                    showScreen(Screen.PAIRING)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun startAutoPrint() {
        withPermissions {
            if (prefs.printerTarget() == null) {
                // Don't flip the switch on with nowhere to print — it would look armed
                // and then only fail when the first order arrives.
                if (prefs.isNetwork) {
                    Bus.log("Enter the printer's IP address in Settings first")
                } else {
                    Bus.log("Choose a printer first")
                    showPrinterPicker()
                }
                // The service is not running at this point, so syncing turns the switch back off.
                syncToggle()
                return@withPermissions
            }
            // Offer the battery-optimization exemption once, before the first unattended run.
            maybeRequestBatteryExemption {
                prefs.autoPrint = true
                PrintService.start(this)
                applyKeepScreenOn()
            }
        }
    }

    private fun stopAutoPrint() {
        prefs.autoPrint = false
        PrintService.stop(this)
        applyKeepScreenOn()
    }

    /** Shop name + printer under the switch (also refreshed on PRINTER screen). */
    internal fun refreshMainHeader() {
        binding.home.shopName.text = prefs.shopName.ifBlank { getString(R.string.app_name) }
        binding.home.printerName.text = prefs.printerLabel.ifBlank { getString(R.string.no_printer_selected) }
    }

    // ── Bus observation ──────────────────────────────────────────────────
    private fun observeBus() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeBus(this@MainActivity) }
        }
    }

    /** Make the toggle match the service state; its listener ignores a matching value. */
    internal fun syncToggle() {
        binding.home.autoPrintSwitch.isChecked = Bus.running.value
    }

    /** Keep the screen on only while auto-print is actually running. */
    internal fun applyKeepScreenOn() {
        // Both the user setting and a running service are needed. Stopping the service clears the
        // flag again.
        if (prefs.keepScreenOn && Bus.running.value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Name fragments that look like POS printers.
    private val PRINTER_NAME_HINTS =
        listOf(
            "PRINT", "POS", "LABEL", "THERM",
            "D520", "XP-", "GP-", "TSC", "ZJ-", "RPP", "MTP", "SPRT",
            "EPSON", "STAR", "BIXOLON", "PHOMEMO",
            "MUNBYN", "GOOJPRT", "HPRT", "PT-", "BT-",
        )

    // Major device classes that are clearly NOT printers.
    private val NOT_PRINTER_CLASSES =
        setOf(
            BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothClass.Device.Major.WEARABLE,
            BluetoothClass.Device.Major.PHONE, BluetoothClass.Device.Major.COMPUTER,
            BluetoothClass.Device.Major.HEALTH, BluetoothClass.Device.Major.TOY,
        )

    /** Heuristic printer identification: imaging Bluetooth class OR a printer-looking name. */
    private fun looksLikePrinter(d: BluetoothDevice): Boolean {
        // Imaging is the major device class printers report.
        if (d.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) return true
        // Hints are upper case, so upper-casing the name makes the match case-insensitive. A null
        // name becomes "" and matches no hint.
        val name = (d.name ?: "").uppercase()
        return PRINTER_NAME_HINTS.any { name.contains(it) }
    }

    /** No printer-looking name or class, and a major class from NOT_PRINTER_CLASSES. */
    private fun clearlyNotAPrinter(d: BluetoothDevice): Boolean {
        // A device with no Bluetooth class has a null major class, so it is not in the set. It
        // falls into the unknown group rather than the hidden one.
        return !looksLikePrinter(d) && d.bluetoothClass?.majorDeviceClass in NOT_PRINTER_CLASSES
    }

    private fun showPrinterPicker(showAll: Boolean = false) {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Bus.log("Bluetooth is off — turn it on and try again")
            return
        }
        val bonded =
            try {
                // On Android 12+ reading bonded devices without Nearby devices access throws
                // SecurityException instead of returning an empty set.
                adapter.bondedDevices?.toList().orEmpty()
            } catch (_: SecurityException) {
                Bus.log("Nearby devices permission missing — allow it in Android Settings, Apps, ObvaRo Printer, Permissions")
                return
            }
        if (bonded.isEmpty()) {
            Bus.log("No paired Bluetooth devices — pair the printer in system settings first")
            return
        }
        // Three groups: likely printers, unknown devices, and devices that are clearly not
        // printers. The last group is only listed after "Show all".
        val likely = bonded.filter { looksLikePrinter(it) }.sortedWith(NameComparator())
        val rest =
            bonded.filter {
                !looksLikePrinter(it) &&
                    !clearlyNotAPrinter(it)
            }.sortedWith(NameComparator())
        val hidden =
            bonded.filter {
                clearlyNotAPrinter(it)
            }.sortedWith(NameComparator())
        // When every bonded device is clearly not a printer, the whole bonded list is shown, so
        // the picker is never empty while devices are bonded.
        val shown = if (showAll) likely + rest + hidden else if (likely.isNotEmpty() || rest.isNotEmpty()) likely + rest else hidden
        val hiddenCount = if (showAll || shown === hidden) 0 else hidden.size

        // Every row reads "name / address", with a check mark on the current printer.
        val chosen = prefs.printerAddress
        val items =
            shown.map { d ->
                val mark = if (d.address == chosen) "✓  " else ""
                val notPrinter = if (!looksLikePrinter(d)) "   (not a printer?)" else ""
                "$mark${d.name ?: "Unknown"}$notPrinter\n${d.address}"
            }.toMutableList()
        if (hiddenCount > 0) items.add("Show all paired devices ($hiddenCount more)")
        AlertDialog.Builder(this)
            .setTitle(R.string.change_printer)
            .setItems(items.toTypedArray()) { _, which ->
                if (which >= shown.size) {
                    showPrinterPicker(showAll = true)
                    return@setItems
                }
                val d = shown[which]
                prefs.printerAddress = d.address
                prefs.printerName = d.name ?: d.address
                // Drop the old connection so the next print goes to the new printer.
                PrinterManager.closeQuietly()
                refreshMainHeader()
                Bus.log("Printer set: ${prefs.printerName}")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Hand a one-off payload to the print coordinator, so it shares the connection with
     *  the background service. Works while auto-print is OFF. */
    private fun printOneOff(label: String, build: () -> ByteArray) {
        val target =
            prefs.printerTarget() ?: run {
                if (prefs.isNetwork) {
                    Bus.log("Enter the printer's IP address in Settings first")
                } else {
                    Bus.log("No printer selected")
                    showPrinterPicker()
                }
                return
            }
        lifecycleScope.launch {
            // build() runs when the coroutine starts, so the payload reflects the settings at tap
            // time. Success is logged only when printBytes returns true.
            if (PrintCoordinator.printBytes(this@MainActivity, target, build())) {
                Bus.log("$label sent to ${prefs.printerLabel}")
            }
        }
    }

    /**
     * Run `action` once the required permissions are granted: Nearby devices (Bluetooth
     * printers on Android 12+) and notifications (Android 13+). Missing ones are requested
     * first and the action runs from the result callback.
     */
    private fun withPermissions(action: () -> Unit) {
        val needed = mutableListOf<String>()
        if (!prefs.isNetwork && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // When everything is already granted, the action runs at once on the calling thread.
        if (needed.isEmpty()) action() else {
            // Only one action can be pending. A second call made before the result arrives
            // replaces the first action, and the first one never runs.
            pendingAfterPermissions = action
            // Only a Bluetooth denial blocks the action. A notification denial alone still runs
            // it.
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * Battery optimizations can delay or stop the poll loop, so the first time auto-print
     * is turned on, ask Android to exempt this app. Prompted once per install; `then` runs
     * either way.
     */
    private fun maybeRequestBatteryExemption(then: () -> Unit) {
        val pm = getSystemService(PowerManager::class.java)
        if (pm.isIgnoringBatteryOptimizations(packageName)) return then() // already allowed
        if (prefs.batteryPromptShown) return then() // asked once; never nag
        // The flag is set before the dialog shows, so the prompt appears at most once even if it
        // is not answered.
        prefs.batteryPromptShown = true
        AlertDialog.Builder(this)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_message)
            .setPositiveButton(R.string.battery_allow) { _, _ ->
                try {
                    startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:$packageName")),
                    )
                } catch (e: Exception) {
                    // No handler for this intent — carry on without the exemption.
                }
                // This runs right after the settings screen is opened, not after the user decides
                // there.
                then()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> then() }
            // Back or a tap outside dismisses the dialog without a button; it carries on too.
            .setOnCancelListener { then() }
            .show()
    }

    // ── Settings screen ──────────────────────────────────────────────────
    private fun setupSettingsScreen() {
        val s = binding.settings
        s.replaceTokenButton.setOnClickListener { showScreen(Screen.PAIRING) }
        s.settingsBackButton.setOnClickListener { showScreen(Screen.PRINTER) }

        // Connection type toggles which field group is visible (RadioGroup handles exclusivity).
        s.connGroup.setOnCheckedChangeListener { _, checked ->
            s.networkFields.isVisible = (checked == R.id.connNetwork)
        }

        s.settingsSaveButton.setOnClickListener {
            val newUrl = normalizeServerUrl(s.settingsServerUrl.text?.toString())
            if (newUrl == null) {
                Bus.log(getString(R.string.invalid_server_url))
                return@setOnClickListener
            }
            if (newUrl != prefs.serverUrl) {
                // Reload the dashboard at the new URL.
                dashboardLoaded = false
            }
            prefs.serverUrl = newUrl
            // A non-numeric interval falls back to 3 seconds, and a non-numeric port to 9100.
            prefs.pollIntervalSec = s.pollIntervalInput.text?.toString()?.toIntOrNull() ?: 3
            prefs.paper58 = s.paper58.isChecked
            prefs.printerLang = if (s.langTspl.isChecked) "tspl" else "escpos"
            prefs.connectionType = if (s.connNetwork.isChecked) "network" else "bluetooth"
            prefs.printerHost = s.printerHostInput.text?.toString().orEmpty()
            prefs.printerPort = s.printerPortInput.text?.toString()?.toIntOrNull() ?: 9100
            PrinterManager.closeQuietly() // next print reconnects via the new target
            prefs.useGbk = s.gbkSwitch.isChecked
            prefs.keepScreenOn = s.keepScreenOnSwitch.isChecked
            applyKeepScreenOn()
            // TSPL reports its label size by name, and ESC/POS reports "58mm" or "80mm".
            val size = if (prefs.isTspl) prefs.paperSize else (if (prefs.paper58) "58" else "80") + "mm"
            Bus.log("Settings saved (interval ${prefs.pollIntervalSec}s, ${if (prefs.isTspl) "TSPL" else "ESC/POS"}, $size)")
            // Restart a running service so the new interval and target take effect.
            if (Bus.running.value) {
                // A stop followed by a start makes the running service pick up the new interval
                // and target.
                PrintService.stop(this)
                PrintService.start(this)
            }
            showScreen(Screen.PRINTER)
        }
    }

    private fun populateSettings() {
        val s = binding.settings
        s.settingsServerUrl.setText(prefs.serverUrl)
        s.maskedToken.text = maskToken(prefs.token)
        s.pollIntervalInput.setText(prefs.pollIntervalSec.toString())
        s.paper58.isChecked = prefs.paper58
        s.paper80.isChecked = !prefs.paper58
        s.connNetwork.isChecked = prefs.isNetwork // also (de)shows the field group via the listener
        s.connBluetooth.isChecked = !prefs.isNetwork
        // The group listener fires only when the checked button changes, so visibility is also set
        // directly for the case where the stored type is already checked.
        s.networkFields.isVisible = prefs.isNetwork
        s.printerHostInput.setText(prefs.printerHost)
        s.printerPortInput.setText(prefs.printerPort.toString())
        s.langTspl.isChecked = prefs.isTspl
        s.langEscpos.isChecked = !prefs.isTspl
        s.gbkSwitch.isChecked = prefs.useGbk
        s.keepScreenOnSwitch.isChecked = prefs.keepScreenOn
    }

    private fun maskToken(token: String?): String = when {
        token.isNullOrBlank() -> "—"
        // A 12-character token shows its first 4 and last 4 characters with eight dots between.
        // Tokens of 8 characters or fewer show only dots, since 4 plus 4 would reveal the whole
        // token.
        token.length > 8 -> token.take(4) + "••••••••" + token.takeLast(4)
        else -> "••••••••"
    }
}
