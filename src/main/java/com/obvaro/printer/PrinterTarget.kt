/*
 * Identifies where one print job goes, with key and label formatted for each connection kind.
 */
package com.obvaro.printer

/** 一次列印的目標：藍牙位址，或區網 IP+port。 */
data class PrinterTarget(val isNetwork: Boolean, val address: String, val port: Int = 9100) {
    /** 區隔藍牙與區網的穩定鍵。 */
    val key: String get() = if (isNetwork) "net:$address:$port" else "bt:$address"
    val label: String get() = if (isNetwork) "$address:$port" else address
}
