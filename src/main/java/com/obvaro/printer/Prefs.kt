/*
 * Stores every setting in one encrypted SharedPreferences file and exposes each as a typed
 * property on a single process-wide instance returned by get. Each getter reads its key with a
 * default, and each setter writes at once through edit, which applies in the background. Some
 * setters tidy their input: the server URL and host are trimmed, and the poll interval and port
 * are clamped, which their getters repeat for stored values. Derived members such as
 * printerTarget, printerLabel and isPaired combine several settings, and clearPairing resets the
 * pairing keys in one edit.
 */
package com.obvaro.printer

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 所有設定以系統 Keystore 加密存放（EncryptedSharedPreferences）。 */
class Prefs private constructor(context: Context) {

    /**
     * Opened once per instance; because get keeps a single instance, the file is opened once per
     * process.
     */
    private val sp: SharedPreferences = open(context)

    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(v) = sp.edit { putString("server_url", v.trim().trimEnd('/')) }

    /**
     * Writing null removes the key, which makes isPaired false.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit { putString("token", v) }

    var shopName: String
        get() = sp.getString("shop_name", "") ?: ""
        set(v) = sp.edit { putString("shop_name", v) }

    /** 商家幣別符號（預設 NT$）。 */
    var currency: String
        get() = sp.getString("currency", "NT$") ?: "NT$"
        set(v) = sp.edit { putString("currency", v) }

    /** polling 的 seq 游標。 */
    var lastSeq: Long
        get() = sp.getLong("last_seq", 0L)
        set(v) = sp.edit { putLong("last_seq", v) }

    /** 最近處理的 job id 游標。 */
    var lastJobId: Long
        get() = sp.getLong("last_job_id", 0L)
        set(v) = sp.edit { putLong("last_job_id", v) }

    /** 輪詢 server 的間隔秒數（限制於 2–10）。 */
    var pollIntervalSec: Int
        get() = sp.getInt("poll_interval", 3).coerceIn(2, 10)
        set(v) = sp.edit { putInt("poll_interval", v.coerceIn(2, 10)) }

    /** 58mm 紙印表機（32 字元）；false 為 80mm（48 字元）。 */
    var paper58: Boolean
        get() = sp.getBoolean("paper_58", true)
        set(v) = sp.edit { putBoolean("paper_58", v) }

    /**
     * Recomputed on each access from paper58: 32 columns for 58 mm paper, 48 for 80 mm.
     */
    val charsPerLine: Int get() = if (paper58) 32 else 48

    /** 印表機控制碼語言：ESC/POS 或 TSPL。 */
    var printerLang: String
        get() = sp.getString("printer_lang", LANG_ESCPOS) ?: LANG_ESCPOS
        set(v) = sp.edit { putString("printer_lang", v) }
    /**
     * Exact match only; any other stored value, including an unknown one, counts as ESC/POS.
     */
    val isTspl: Boolean get() = printerLang == LANG_TSPL

    /** 紙類尺寸（預設標籤 `label`）。 */
    var paperSize: String
        get() = sp.getString("paper_size", "label") ?: "label"
        set(v) = sp.edit { putString("paper_size", v) }

    /** 標籤間距（mm）。 */
    var labelGapMm: Float
        get() = sp.getFloat("label_gap_mm", 3.0f)
        set(v) = sp.edit { putFloat("label_gap_mm", v) }

    /** 是否使用 GBK 編碼輸出文字；預設關。 */
    var useGbk: Boolean
        get() = sp.getBoolean("use_gbk", false)
        set(v) = sp.edit { putBoolean("use_gbk", v) }

    /** 是否保持螢幕常亮。 */
    var keepScreenOn: Boolean
        get() = sp.getBoolean("keep_screen_on", false)
        set(v) = sp.edit { putBoolean("keep_screen_on", v) }

    /** 藍牙印表機位址。 */
    var printerAddress: String?
        get() = sp.getString("printer_address", null)
        set(v) = sp.edit { putString("printer_address", v) }

    /**
     * printerLabel shows this name in Bluetooth mode; printerTarget does not use it.
     */
    var printerName: String?
        get() = sp.getString("printer_name", null)
        set(v) = sp.edit { putString("printer_name", v) }

    /** 連線方式：藍牙（bluetooth）或區網（network）。 */
    var connectionType: String
        get() = sp.getString("conn_type", CONN_BLUETOOTH) ?: CONN_BLUETOOTH
        set(v) = sp.edit { putString("conn_type", v) }
    /**
     * Any value other than CONN_NETWORK, including an unknown one, is treated as Bluetooth.
     */
    val isNetwork: Boolean get() = connectionType == CONN_NETWORK

    /** 區網列印目標：印表機的 IP 與 port。 */
    var printerHost: String
        get() = sp.getString("printer_host", "") ?: ""
        set(v) = sp.edit { putString("printer_host", v.trim()) }
    /**
     * If unset, this reads 9100; a stored 0 reads back as 1 and 70000 as 65535.
     */
    var printerPort: Int
        get() = sp.getInt("printer_port", 9100).coerceIn(1, 65535)
        set(v) = sp.edit { putInt("printer_port", v.coerceIn(1, 65535)) }

    /** 依連線方式取得列印目標；目標未設定則 null。 */
    fun printerTarget(): PrinterTarget? = if (isNetwork) {
        // A blank host gives null instead of a target.
        printerHost.takeIf { it.isNotBlank() }?.let { PrinterTarget(true, it, printerPort) }
    } else {
        // Bluetooth targets keep the default port 9100, which PrinterTarget leaves out of key and
        // label.
        printerAddress?.takeIf { it.isNotBlank() }?.let { PrinterTarget(false, it) }
    }

    /** 目前印表機的顯示標籤。 */
    val printerLabel: String
        get() = if (isNetwork) {
            printerHost.takeIf { it.isNotBlank() }?.let { "$it:$printerPort" }.orEmpty()
        } else {
            printerName.orEmpty()
        }

    /** 自動模式：新進單自動列印。 */
    var autoPrint: Boolean
        get() = sp.getBoolean("auto_print", false)
        set(v) = sp.edit { putBoolean("auto_print", v) }

    /** 是否已顯示過電池最佳化提示。 */
    var batteryPromptShown: Boolean
        get() = sp.getBoolean("battery_prompt_shown", false)
        set(v) = sp.edit { putBoolean("battery_prompt_shown", v) }

    /** 最近一筆訂單（JSON）。 */
    var lastOrderJson: String?
        get() = sp.getString("last_order_json", null)
        set(v) = sp.edit { putString("last_order_json", v) }

    /**
     * Paired means a non-blank token, so clearPairing makes this false.
     */
    val isPaired: Boolean get() = !token.isNullOrBlank()

    /**
     * All removals land in one edit. auto_print is written as false, and the server URL, printer
     * and paper settings are kept.
     */
    fun clearPairing() = sp.edit {
        remove("token")
        remove("shop_name")
        remove("last_seq")
        remove("last_job_id")
        remove("last_order_json")
        putBoolean("auto_print", false)
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://pos.example"

        const val CONN_BLUETOOTH = "bluetooth"
        const val CONN_NETWORK = "network"

        const val LANG_ESCPOS = "escpos"
        const val LANG_TSPL = "tspl"

        /**
         * Volatile so that a thread skipping the synchronized block sees a fully built instance.
         */
        @Volatile private var instance: Prefs? = null

        /**
         * The file is rebuilt only once; if the second build also fails, the exception reaches the
         * caller.
         */
        private fun open(context: Context): SharedPreferences = try {
            build(context)
        } catch (e: Exception) {
            // 開啟失敗（如金鑰損壞）：清除後重建，原有設定會遺失
            context.deleteSharedPreferences("obvaro_prefs")
            build(context)
        }

        private fun build(context: Context): SharedPreferences {
            // Keystore-backed master key. Key names are encrypted deterministically with
            // AES-256-SIV, so lookups by name still work, and values are encrypted with
            // AES-256-GCM.
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                "obvaro_prefs",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /** 用 applicationContext，避免 Service/Activity context 洩漏。 */
        fun get(context: Context): Prefs =
            instance ?: synchronized(this) {
                // The second null check, inside the lock, stops two racing callers from each
                // building an instance.
                instance ?: Prefs(context.applicationContext).also { instance = it }
            }
    }
}
