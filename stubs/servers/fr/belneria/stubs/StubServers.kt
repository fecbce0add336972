// Stand-in for the sign-in service (Auth0 tenant), the fleet server and the file server of the app:
// three HTTP servers on free loopback ports, used by the start command and the tests.
package fr.belneria.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs three JSON HTTP servers on free loopback ports, each routing "METHOD path" to a handler,
 * and publishes their addresses as system properties; start does nothing until stop clears them.
 * The sign-in server makes a six-digit code per phone and prints it rather than texting it as
 * Auth0 does. A login consumes that exact code once and issues the tokens the other servers
 * require as Bearer headers. The ID token's last segment is random bytes, not a signature as in
 * Auth0. The fleet server filters drivers by phone; the file server stores uploads whose SHA-256
 * matches and whose name's card number belongs to a driver.
 */
object StubServers {
    private const val OTP_GRANT = "http://auth0.com/oauth/grant-type/passwordless/otp"
    private val gson = Gson()
    private val random = SecureRandom()
    private val servers = mutableListOf<HttpServer>()
    private val sentCodes = ConcurrentHashMap<String, String>()
    private val pendingCodes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private var drivers = JsonArray()
    private var products = JsonArray()

    val receivedFiles: Map<String, ByteArray> get() = files

    @Synchronized
    fun start(dataFile: File = File("stubs/servers/data.json")) {
        if (servers.isNotEmpty()) return
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        drivers = data.getAsJsonArray("drivers")
        products = data.getAsJsonArray("products")
        System.setProperty("strada.auth0.domain", "http://127.0.0.1:${serve(::signIn).address.port}")
        System.setProperty("strada.fleet.url", "http://127.0.0.1:${serve(::fleet).address.port}/")
        System.setProperty("strada.files.url", "http://127.0.0.1:${serve(::fileServer).address.port}/")
    }

    fun codeFor(phoneNumber: String): String? = sentCodes[phoneNumber]

    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    private class Reply(val status: Int, val body: Any? = null)

    private fun serve(route: (String, HttpExchange) -> Reply): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val reply = route("${exchange.requestMethod} ${exchange.requestURI.path}", exchange)
                val bytes = reply.body?.let { gson.toJson(it).toByteArray() }
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
                bytes?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
            servers += this
        }

    private fun signIn(route: String, exchange: HttpExchange): Reply = when (route) {
        "POST /passwordless/start" -> {
            val phone = body(exchange).text("phone_number")?.takeIf { it.isNotBlank() }
            if (phone == null) {
                Reply(400, mapOf("error" to "bad.phone_number", "error_description" to "Missing phone_number."))
            } else {
                val code = "%06d".format(random.nextInt(1_000_000))
                sentCodes[phone] = code
                pendingCodes[phone] = code
                println("SMS code for $phone: $code")
                Reply(200, mapOf("_id" to hex(12), "phone_number" to phone))
            }
        }
        "POST /oauth/ro" -> body(exchange).let { login(it.text("username"), it.text("password")) }
        "POST /oauth/token" -> body(exchange).let {
            login(it.text("username"), if (it.text("grant_type") == OTP_GRANT) it.text("otp") else null)
        }
        else -> Reply(404)
    }

    private fun login(phone: String?, code: String?): Reply {
        if (phone == null || code == null || !pendingCodes.remove(phone, code)) {
            return Reply(403, mapOf("error" to "invalid_grant", "error_description" to "Wrong phone number or verification code."))
        }
        val header = mapOf("alg" to "HS256", "typ" to "JWT")
        val payload = mapOf("sub" to "sms|${hex(12)}", "phone_number" to phone,
            "exp" to System.currentTimeMillis() / 1000 + 86400)
        val idToken = listOf(header, payload).joinToString(".") { base64Url(gson.toJson(it).toByteArray()) } +
            "." + base64Url(randomBytes(32))
        val accessToken = hex(32)
        tokens += idToken
        tokens += accessToken
        return Reply(200, mapOf("id_token" to idToken, "access_token" to accessToken,
            "token_type" to "Bearer", "expires_in" to 86400))
    }

    private fun fleet(route: String, exchange: HttpExchange): Reply = when (route) {
        "GET /api/ua/Driver" -> authorized(exchange) {
            val search = query(exchange)["Search"]
            Reply(200, mapOf("items" to drivers.filter { it.asJsonObject.text("phoneNumber") == search }))
        }
        "GET /api/la/Stripe/GetStripeProductsList" -> authorized(exchange) { Reply(200, products) }
        else -> Reply(404)
    }

    private fun fileServer(route: String, exchange: HttpExchange): Reply = when (route) {
        "POST /api/TachoFile" -> authorized(exchange) {
            val body = body(exchange)
            val fileName = body.text("fileName").orEmpty()
            val bytes = Base64.getMimeDecoder().decode(body.text("data").orEmpty())
            val cardNumber = fileName.removePrefix("F_").substringBeforeLast('.').dropLast(10)
            when {
                body.text("checksum") != sha256(bytes) -> Reply(400, mapOf("error" to "Wrong checksum."))
                drivers.none { it.asJsonObject.text("cardNumber") == cardNumber } -> Reply(428)
                else -> {
                    files[fileName] = bytes
                    Reply(200, mapOf("fileName" to fileName))
                }
            }
        }
        else -> Reply(404)
    }

    private fun authorized(exchange: HttpExchange, handle: () -> Reply): Reply {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        return if (header.startsWith("Bearer ") && header.removePrefix("Bearer ") in tokens) handle() else Reply(401)
    }

    private fun body(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.reader().readText()).takeIf { it.isJsonObject }?.asJsonObject
            ?: JsonObject()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    private fun hex(size: Int): String = randomBytes(size).joinToString("") { "%02x".format(it) }

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
