/*
 * Holds one order and maps it to and from the server's snake_case JSON by hand with org.json.
 */
package com.obvaro.printer.api

import org.json.JSONObject

/** Один заказ (JSON через org.json, без сериализатора). */
data class Order(
    val seq: Long,
    val createdAt: String,
    val buyerHandle: String,
    val buyerName: String,
    val itemText: String,
    val price: Double,
    val rawComment: String,
    val status: String,
    val payment: String,
    val buyerNo: Int = 0,     // порядковый номер покупателя (buyer_no)
    val hasInfo: Boolean = false, // флаг has_info
) {
    /**
     * Writes the same keys that fromJson reads, so fromJson(toJson()) gives an equal Order.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("seq", seq).put("created_at", createdAt)
        .put("buyer_handle", buyerHandle).put("buyer_name", buyerName)
        .put("item_text", itemText).put("price", price)
        .put("raw_comment", rawComment).put("status", status).put("payment", payment)
        .put("buyer_no", buyerNo).put("has_info", hasInfo)

    companion object {
        // Missing keys never fail: they become 0, an empty string, 0.0 or false, so an order
        // without "price" parses with price 0.0 and without "buyer_no" gets buyerNo 0.
        fun fromJson(o: JSONObject): Order = Order(
            seq = o.optLong("seq"),
            createdAt = o.optString("created_at"),
            buyerHandle = o.optString("buyer_handle"),
            buyerName = o.optString("buyer_name"),
            itemText = o.optString("item_text"),
            price = o.optDouble("price", 0.0),
            rawComment = o.optString("raw_comment"),
            status = o.optString("status"),
            payment = o.optString("payment"),
            buyerNo = o.optInt("buyer_no", 0),
            hasInfo = o.optBoolean("has_info", false),
        )
    }
}
