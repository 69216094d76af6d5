// Stand-in for the shop's POS server, used by tests and the start; not part of the app.
package com.obvaro.printer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One shop's POS server over HTTPS on 127.0.0.1, serving the endpoints that `Api` calls and a
 * tiny dashboard page at "/".
 *
 * The shop comes from JSON text shaped like `stubs/shop.json`. Its certificate is trusted by the
 * whole JVM once [start] returns (see [sslContext]).
 */
class PosServerStub(json: String) {

    private val shop = JSONObject(json)

    val token: String = shop.getString("token")

    @Volatile var shopName: String = shop.optString("shop_name")
    @Volatile var currency: String = shop.optString("currency", "NT$")
    /** "auto" serves orders after after_seq; "manual" serves every order not yet acknowledged. */
    @Volatile var flow: String = shop.optString("flow", "auto")
    @Volatile var paperSize: String = shop.optString("paper_size", "58mm")
    @Volatile var labelGapMm: Double = shop.optDouble("label_gap_mm", 3.0)

    /** When set, GET /api/app/orders answers with this HTTP code and an error body. */
    @Volatile var ordersStatus: Int? = null

    private val orders = ArrayList<JSONObject>()
    private val jobs = ArrayList<JSONObject>()
    private val acked = ArrayList<Long>()
    private val ackedJobs = ArrayList<Long>()
    private val log = ArrayList<String>()

    private var server: HttpsServer? = null

    init {
        shop.optJSONArray("orders")?.let { for (i in 0 until it.length()) orders.add(it.getJSONObject(i)) }
        shop.optJSONArray("jobs")?.let { for (i in 0 until it.length()) jobs.add(it.getJSONObject(i)) }
    }

    /** Seqs that POST /api/app/printed acknowledged, in order. */
    val ackedSeqs: List<Long> get() = synchronized(this) { acked.toList() }

    /** Job ids that POST /api/app/printed acknowledged, in order. */
    val ackedJobIds: List<Long> get() = synchronized(this) { ackedJobs.toList() }

    /** Every request served, as "METHOD path" (no query), in order. */
    val requests: List<String> get() = synchronized(this) { log.toList() }

    /** "https://localhost:<port>"; only after [start]. */
    val url: String get() = "https://localhost:${checkNotNull(server) { "not started" }.address.port}"

    /** Listens on a free port of 127.0.0.1. */
    fun start(): PosServerStub {
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.httpsConfigurator = HttpsConfigurator(sslContext)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Adds an order; the app sees it on its next poll. */
    fun addOrder(
        seq: Long,
        buyerHandle: String,
        itemText: String,
        price: Double,
        buyerName: String = "",
        rawComment: String = "",
        status: String = "new",
        payment: String = "",
        buyerNo: Int = 0,
        hasInfo: Boolean = false,
        createdAt: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
    ) {
        val o = JSONObject()
            .put("seq", seq).put("created_at", createdAt)
            .put("buyer_handle", buyerHandle).put("buyer_name", buyerName)
            .put("item_text", itemText).put("price", price)
            .put("raw_comment", rawComment).put("status", status).put("payment", payment)
            .put("buyer_no", buyerNo).put("has_info", hasInfo)
        synchronized(this) { orders.add(o) }
    }

    /** Adds a print job (the portal's print button). */
    fun addJob(id: Long, title: String, body: String) {
        val j = JSONObject().put("id", id).put("title", title).put("body", body)
        synchronized(this) { jobs.add(j) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val route = "${ex.requestMethod} $path"
            synchronized(this) { log.add(route) }
            try {
                when (route) {
                    "POST /api/app/pair" -> servePair(ex)
                    "GET /api/app/orders" -> serveOrders(ex)
                    "POST /api/app/printed" -> servePrinted(ex)
                    "GET /" -> send(ex, 200, "<html><body><h1>$shopName</h1><p>Orders and print jobs of this shop.</p></body></html>", "text/html")
                    else -> fail(ex, 404, "not found")
                }
            } catch (e: JSONException) {
                fail(ex, 400, "bad json")
            }
        } finally {
            ex.close()
        }
    }

    private fun servePair(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (body.optString("token") != token) return fail(ex, 401, "invalid token")
        send(ex, 200, JSONObject().put("shop_name", shopName).toString())
    }

    private fun serveOrders(ex: HttpExchange) {
        ordersStatus?.let { return fail(ex, it, if (it == 401) "invalid token" else "refused (HTTP $it)") }
        if (ex.requestHeaders.getFirst("X-App-Token") != token) return fail(ex, 401, "invalid token")
        val afterSeq = ex.requestURI.rawQuery.orEmpty().split("&")
            .firstOrNull { it.startsWith("after_seq=") }?.substringAfter("=")?.toLongOrNull() ?: 0L
        val out = JSONObject()
        synchronized(this) {
            val list = if (flow == "manual") orders.filter { it.optLong("seq") !in acked }
            else orders.filter { it.optLong("seq") > afterSeq }
            out.put("orders", JSONArray(list.sortedBy { it.optLong("seq") }))
            out.put("jobs", JSONArray(jobs.filter { it.optLong("id") !in ackedJobs }))
            out.put("max_seq", orders.maxOfOrNull { it.optLong("seq") } ?: 0L)
        }
        out.put("shop_name", shopName).put("currency", currency).put("flow", flow)
            .put("paper_size", paperSize).put("label_gap_mm", labelGapMm)
        send(ex, 200, out.toString())
    }

    private fun servePrinted(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-App-Token") != token) return fail(ex, 401, "invalid token")
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        synchronized(this) {
            when {
                body.has("seq") -> acked.add(body.getLong("seq"))
                body.has("job_id") -> ackedJobs.add(body.getLong("job_id"))
                else -> return fail(ex, 400, "seq or job_id required")
            }
        }
        send(ex, 200, JSONObject().put("ok", true).toString())
    }

    private fun fail(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JSONObject().put("error", message).toString())

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** The sample shop, relative to the working directory (the project root under Maven). */
        const val DEFAULT_FILE = "stubs/shop.json"

        private const val PASSWORD = "changeit"

        fun fromFile(path: String = DEFAULT_FILE) = PosServerStub(File(path).readText())

        /**
         * The certificate of every server here: made once for "localhost" and 127.0.0.1, then
         * added to the JVM's trust store, since the app's OkHttpClient is built once and trusts
         * the JVM default.
         */
        private val sslContext: SSLContext by lazy {
            val held = HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build()
            trust(held.certificate)
            HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()
        }

        /**
         * Writes the trust store in use (the JDK's cacerts at first) plus [cert] to a new PKCS12
         * file and points javax.net.ssl.trustStore at it. Adding rather than replacing keeps a
         * certificate made by another class loader (another Robolectric sandbox) trusted too.
         */
        private fun trust(cert: X509Certificate) {
            val current = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
                ?: File(System.getProperty("java.home"), "lib/security/cacerts")
            val store = KeyStore.getInstance("PKCS12")
            if (current.isFile) {
                val password = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD)
                current.inputStream().use { store.load(it, password.toCharArray()) }
            } else {
                store.load(null, null)
            }
            store.setCertificateEntry("pos-stub-${UUID.randomUUID()}", cert)
            val file = File.createTempFile("pos-stub-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
    }
}
