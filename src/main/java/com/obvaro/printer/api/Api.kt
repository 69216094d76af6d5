/*
 * Talks to the shop server over HTTP: pairs the app with a token, polls new orders and print jobs
 * after a sequence number, and acknowledges printed jobs or orders. Every call strips trailing
 * slashes from the base URL, blocks the calling thread, and throws ApiException carrying the HTTP
 * status when the response is not successful. Its message comes from the server's "error" field
 * when there is one.
 */
package com.obvaro.printer.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** HTTP-клиент к серверу. Кидает [ApiException] с кодом HTTP. */
object Api {
    /**
     * Sent as X-App-Version only on the orders request; pairing and acks omit it.
     */
    const val APP_VERSION = "1.3.15"

    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every call; timeouts are 10 s to connect, 15 s to read and 10 s to write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Парное сопряжение; возвращает имя магазина. */
    fun pair(baseUrl: String, token: String): String {
        // Pairing sends the token in the JSON body, while the other calls send it in the
        // X-App-Token header.
        val body = JSONObject().put("token", token).toString().toRequestBody(json)
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/app/pair")
            .post(body)
            .build()
        // use closes the response even when ApiException or JSONException is thrown inside.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, errorMessage(text, resp.code))
            // A missing shop_name gives an empty string instead of an error.
            return JSONObject(text).optString("shop_name")
        }
    }

    /** Забрать заказы после afterSeq + задания печати + способ печати (flow) и параметры бумаги. */
    @Throws(IOException::class, JSONException::class)
    fun orders(baseUrl: String, token: String, afterSeq: Long): OrdersResponse {
        // The server should return only orders after afterSeq; passing the previous maxSeq avoids
        // fetching the same orders again.
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/app/orders?after_seq=$afterSeq")
            .header("X-App-Token", token)
            .header("X-App-Version", APP_VERSION)
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, errorMessage(text, resp.code))
            val obj = JSONObject(text)
            val arr = obj.optJSONArray("orders")
            val list = ArrayList<Order>(arr?.length() ?: 0)
            // A missing "orders" array gives an empty list, but an element that is not an object
            // makes getJSONObject throw JSONException.
            if (arr != null) for (i in 0 until arr.length()) list.add(Order.fromJson(arr.getJSONObject(i)))
            val jArr = obj.optJSONArray("jobs")
            val jobs = ArrayList<PrintJob>(jArr?.length() ?: 0)
            if (jArr != null) for (i in 0 until jArr.length()) jobs.add(PrintJob.fromJson(jArr.getJSONObject(i)))
            // Missing fields fall back to the same values as the OrdersResponse defaults: flow is
            // "auto" (also when blank), max_seq is 0 and label_gap_mm is 3.0.
            return OrdersResponse(obj.optString("shop_name"), obj.optString("currency"), list,
                obj.optString("flow").ifBlank { "auto" }, jobs, obj.optLong("max_seq", 0),
                obj.optString("paper_size"), obj.optDouble("label_gap_mm", 3.0))
        }
    }

    /** Ack напечатанного задания печати (PrintJob). */
    @Throws(IOException::class, JSONException::class)
    fun printedJob(baseUrl: String, token: String, jobId: Long) {
        // Jobs and orders share one endpoint; the server tells them apart by the key, job_id or
        // seq.
        ack(baseUrl, token, JSONObject().put("job_id", jobId))
    }

    /** Ack напечатанного заказа. */
    @Throws(IOException::class, JSONException::class)
    fun printedOrder(baseUrl: String, token: String, seq: Long) {
        ack(baseUrl, token, JSONObject().put("seq", seq))
    }

    @Throws(IOException::class)
    private fun ack(baseUrl: String, token: String, payload: JSONObject) {
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/app/printed")
            .header("X-App-Token", token)
            .post(payload.toString().toRequestBody(json))
            .build()
        // On success the body is read but ignored; only the status code matters.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, errorMessage(text, resp.code))
        }
    }

    /**
     * A non-JSON body or a blank "error" field gives the status alone, so a 502 HTML page becomes
     * "HTTP 502".
     */
    private fun errorMessage(body: String, code: Int): String =
        try { JSONObject(body).optString("error").ifBlank { "HTTP $code" } } catch (e: Exception) { "HTTP $code" }
}
