/*
 * Shares live printer status, a running flag and a timestamped rolling log as observable state
 * flows.
 */
package com.obvaro.printer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 共享的即時狀態與日誌（日誌保留最近 60 筆）。 */
object Bus {
    val status = MutableStateFlow(Status.DISCONNECTED)
    val running = MutableStateFlow(false)

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Synchronized so that concurrent callers neither lose entries in the read-append-write nor
     * use the shared SimpleDateFormat at the same time.
     */
    @Synchronized
    fun log(msg: String) {
        _log.value = (_log.value + "${fmt.format(Date())}  $msg").takeLast(60)
    }
}
