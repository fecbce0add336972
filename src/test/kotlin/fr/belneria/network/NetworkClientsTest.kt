/*
 * Checks each network client against one local MockWebServer. During a test every strada URL
 * property points at it, and queued answers are served in order. taken asserts the method, path
 * and Authorization header of the next recorded request before the body is examined. Original
 * property values are saved at construction and restored after each test.
 */
package fr.belneria.network

import com.google.gson.JsonObject
import fr.belneria.utils.Settings
import fr.belneria.utils.SharedPreferencesUtils
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkClientsTest {
    private val keys = listOf("fleet", "files", "stripe", "backend").map { "strada.$it.url" }
    /**
     * Captured when the test instance is built, before setUp overwrites the properties; null marks
     * a property that was unset.
     */
    private val saved = keys.associateWith { System.getProperty(it) }
    private val server = MockWebServer()
    /**
     * Read on each use, since the port is known only once the server has started.
     */
    private val base get() = "http://127.0.0.1:${server.port}/"

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        keys.forEach { System.setProperty(it, base) }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Properties that were unset are cleared rather than set to null, which System.setProperty
        // would reject.
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    private fun taken(method: String, path: String, auth: String?): RecordedRequest =
        server.takeRequest(5, TimeUnit.SECONDS)!!.also {
            // takeRequest waits up to five seconds; with no request the !! fails the test before
            // these checks.
            assertEquals(method, it.method)
            assertEquals(path, it.path)
            assertEquals(auth, it.getHeader("Authorization"))
        }

    // UAMApi: driver search with the Bearer token, answer parsed into ResponseGetListDrivers
    @Test
    fun uamApiSearchesDrivers() {
        answer("""{"items":[{"id":"d-100","email":"jean@t.example"}]}""")
        val drivers = runBlocking { UAMApi.create().getListDrivers("jean dupont", "Bearer tk") }.body()!!
        // The space in the search term reaches the server encoded as %20.
        taken("GET", "/api/ua/Driver?Search=jean%20dupont", "Bearer tk")
        assertEquals("d-100", drivers.items!![0]!!.id)
        assertEquals("jean@t.example", drivers.items!![0]!!.email)
    }

    // Webservices: JSON fileSending to api/TachoFile, multipart fileSending to the caller's URL, token kept out of the log
    @Test
    fun webservicesSendsFiles() {
        val ws = Webservices.create()
        // Two answers are queued for the two calls below and are consumed in that order.
        answer("ok")
        answer("done")
        val json = JsonObject().apply { addProperty("fileName", "C_1.ddd") }
        assertEquals("ok", ws.fileSending(json, "Bearer tk").execute().body()!!.string())
        val sent = taken("POST", "/api/TachoFile", "Bearer tk")
        assertTrue(sent.getHeader("Content-Type")!!.startsWith("application/json"))
        assertEquals("""{"fileName":"C_1.ddd"}""", sent.body.readUtf8())
        val part = MultipartBody.Part.createFormData("file", "C_1.ddd", "DDD".toRequestBody())
        // The multipart overload takes the full URL, here base plus api/upload, instead of a fixed
        // path.
        assertEquals("done", ws.fileSending(base + "api/upload", "Bearer tk", part).execute().body()!!.string())
        val upload = taken("POST", "/api/upload", "Bearer tk")
        assertTrue(upload.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = upload.body.readUtf8()
        // The part must carry its name and filename in the disposition, and its three-byte content
        // between the blank-line and CRLF delimiters.
        assertTrue(body, body.contains("form-data; name=\"file\"; filename=\"C_1.ddd\"") && body.contains("\r\n\r\nDDD\r\n"))
        // No log line may contain the token, so logging must leave the Authorization value out.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("Bearer tk") })
    }

    // StradaApi: product list sent with the stored id token as Bearer, parsed with its prices
    @Test
    fun stradaApiListsProductsWithIdToken() {
        // The client must take its Bearer token from this stored value, since the call passes
        // none.
        SharedPreferencesUtils.setIdToken("id.tok")
        answer("""[{"id":"prod_1","name":"Pro","prices":[{"id":"price_1","unit_amount":990,"currency":"eur"}]}]""")
        val products = StradaApiFactory().create().getStripeProductsList().execute().body()!!
        taken("GET", "/api/la/Stripe/GetStripeProductsList", "Bearer id.tok")
        assertEquals("Pro", products[0].name)
        assertEquals(990L, products[0].prices!![0].unitAmount)
    }

    // StripeApi: customer creation as a form with the Stripe key, answer parsed into Customer
    @Test
    fun stripeApiCreatesCustomer() {
        answer("""{"id":"cus_1","email":"jean@t.example"}""")
        val customer = StripeApiFactory().create().createCustomer(
            "Jean", "jean@t.example", "driver", "1 rue A", "FR", driverId = "d-100", token = "Bearer sk_test"
        ).execute().body()!!
        // Form-encoded: @ becomes %40, brackets become %5B and %5D, spaces become %20, and
        // preferred_locales[0]=fr is sent though no locale was passed.
        assertEquals(
            "name=Jean&email=jean%40t.example&description=driver&address%5Bline1%5D=1%20rue%20A" +
                "&address%5Bcountry%5D=FR&preferred_locales%5B0%5D=fr&metadata%5BdriverId%5D=d-100",
            taken("POST", "/customers", "Bearer sk_test").body.readUtf8()
        )
        assertEquals("cus_1", customer.id)
        assertEquals("jean@t.example", customer.email)
    }

    // BackendApi: the context factory reads Settings' address; payment intent form; manifest default
    @Test
    fun backendApiCreatesPaymentIntent() {
        val context = RuntimeEnvironment.getApplication()
        answer("""{"client_secret":"pi_1_secret"}""")
        val api = BackendApiFactory(context).create()
        val body = api.createPaymentIntent(mapOf("amount" to "990", "currency" to "eur")).execute().body()!!
        // No Authorization header is expected on this call.
        assertEquals("amount=990&currency=eur", taken("POST", "/create_payment_intent", null).body.readUtf8())
        assertEquals("""{"client_secret":"pi_1_secret"}""", body.string())
        // Without the property, Settings falls back to the manifest meta-data; tearDown restores
        // the saved value.
        System.clearProperty("strada.backend.url")
        assertEquals("https://backend.fleet-service.example/", Settings(context).getBackendUrl())
    }
}
