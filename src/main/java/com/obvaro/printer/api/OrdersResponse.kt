package com.obvaro.printer.api

/** Ответ /api/app/orders: заказы + задания печати + способ печати и параметры бумаги. */
data class OrdersResponse(
    val shopName: String,
    val currency: String,
    val orders: List<Order>,
    val flow: String = "auto",      // способ печати
    val jobs: List<PrintJob> = emptyList(),
    val maxSeq: Long = 0,           // max_seq из ответа
    val paperSize: String = "",
    val labelGapMm: Double = 3.0,   // зазор между этикетками, мм
)
