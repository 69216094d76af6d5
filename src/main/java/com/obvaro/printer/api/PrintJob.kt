/*
 * Holds one print job with an id, title and body, parsed from a JSON object.
 */
package com.obvaro.printer.api

import org.json.JSONObject

data class PrintJob(val id: Long, val title: String, val body: String) {
    companion object {
        /**
         * Missing keys never throw: the id falls back to 0 and the text fields to empty strings.
         */
        fun fromJson(o: JSONObject) = PrintJob(
            id = o.optLong("id"),
            title = o.optString("title"),
            body = o.optString("body")
        )
    }
}
