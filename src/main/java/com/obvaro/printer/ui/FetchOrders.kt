package com.obvaro.printer.ui

import com.obvaro.printer.api.Api
import com.obvaro.printer.api.OrdersResponse

/** Fetch orders via Api.orders, returning null on any error. */
fun MainActivity.fetchOrders(base: String, token: String): OrdersResponse? =
    try {
        // Any exception becomes null, so callers cannot tell failure causes apart.
        Api.orders(base, token, prefs.lastSeq)
    } catch (_: Exception) { null }
