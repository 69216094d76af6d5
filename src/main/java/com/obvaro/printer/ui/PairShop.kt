package com.obvaro.printer.ui

import com.obvaro.printer.api.Api

/** Pair with the server at url and return the shop name. */
fun pairShop(url: String, token: String): String = Api.pair(url, token)
