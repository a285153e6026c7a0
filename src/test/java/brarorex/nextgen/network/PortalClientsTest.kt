/*
 * Checks the broker and account clients against a MockWebServer whose address each test publishes
 * through the brarorex.portal system property. Every queued MockResponse answers the next request
 * in order, and takeRequest shows what the client sent. fetchBrokers turns the callback API into a
 * blocking call by pumping the main looper until a result arrives. BrokerApiClient is a cached
 * singleton, so its instance field is cleared by reflection before any fetch that must reach the
 * server again.
 */
package brarorex.nextgen.network

import android.os.Looper
import brarorex.nextgen.idleMainUntil
import brarorex.nextgen.model.Broker
import brarorex.nextgen.network.models.response.AccountCreateResponse
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

/** BrokerApiClient and AccountApiClient against a local portal (brarorex.portal). */
@RunWith(RobolectricTestRunner::class)
class PortalClientsTest {
    private val portal = MockWebServer()

    @Before
    fun setUp() {
        portal.start()
        // The value is host and port only; the requests taken below show the clients adding the
        // paths /brokers and /accounts/demo on this server.
        System.setProperty("brarorex.portal", "127.0.0.1:${portal.port}")
        // a fresh client: the broker list is otherwise cached for five minutes
        BrokerApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        portal.shutdown()
    }

    private fun fetchBrokers(): Pair<List<Broker>?, Exception?> {
        // Exactly one half of the pair is set, the list on success or the exception on failure,
        // and a non-null pair is what ends the wait whichever thread the callback runs on.
        val result = AtomicReference<Pair<List<Broker>?, Exception?>>()
        BrokerApiClient.getInstance().fetchBrokers(object : BrokerApiClient.BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) = result.set(brokers to null)
            override fun onBrokersFetchFailed(e: Exception) = result.set(null to e)
        })
        // Pumps the main looper for up to 30,000 ms, so a callback posted to the main thread can
        // run.
        idleMainUntil(30_000) { result.get() != null }
        return result.get()
    }

    @Test
    fun brokersKeepTheAppsBrokerWithItsServersOrFailWithThePortal() {
        // Two brokers arrive, and the second also appears as the first one's slave; only the entry
        // with id 1 is expected back, with both its servers and its slave list.
        portal.enqueue(MockResponse().setBody("""[{"id":1,"name":"Dinami Markets","isSuspend":false,"type":"main","servers":[{"id":10,"name":"Dinami-Demo","brokerId":1,"ipaddr":"127.0.0.1:8080","isSuspend":false},{"id":11,"name":"Dinami-Live","brokerId":1,"ipaddr":"live.example","isSuspend":true}],"slaves":[{"id":2,"name":"Other Markets","type":"slave","parentId":1}]},{"id":2,"name":"Other Markets","isSuspend":false}]"""))
        val broker = fetchBrokers().first!!.single()
        assertEquals("/brokers", portal.takeRequest().path)
        assertEquals("1", broker.id)
        val (demo, live) = broker.servers!!
        assertEquals("127.0.0.1" to 8080, demo.host to demo.port)
        assertEquals("live.example" to 0, live.host to live.port)
        assertTrue(live.isSuspend && !demo.isSuspend)
        assertEquals("1", broker.slaves!!.single().parentId)

        // Cleared again so this fetch reaches the server instead of the list cached by the first
        // fetch; the 500 must then surface as an exception whose message mentions unavailable.
        BrokerApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        portal.enqueue(MockResponse().setResponseCode(500))
        assertTrue(fetchBrokers().second!!.message!!.contains("unavailable"))

        // A backup portal that answers with an HTTP error is passed over for the next one.
        val backup = AtomicReference<List<Broker>>()
        // Both backup URLs reach the same server under two host names, so the 404 answers the
        // first URL and the list answers the second.
        portal.enqueue(MockResponse().setResponseCode(404))
        portal.enqueue(MockResponse().setBody("""[{"id":1,"name":"Dinami Markets","servers":[]}]"""))
        BrokerApiClient.getInstance().tryBackupUrlsRecursively(listOf("http://127.0.0.1:${portal.port}/brokers", "http://localhost:${portal.port}/brokers"), 0,
            object : BrokerApiClient.BrokerCallback {
                override fun onBrokersFetched(brokers: List<Broker>) = backup.set(brokers)
                // A failure stores an empty list so the wait still ends, and single() below then
                // fails the test.
                override fun onBrokersFetchFailed(e: Exception) = backup.set(emptyList())
            })
        idleMainUntil { backup.get() != null }
        assertEquals("Dinami Markets", backup.get().single().name)
    }

    @Test
    fun demoAccountIsCreatedAtThePortalOrItsReasonReported() {
        // Validation is checked without any request: an address with no domain and a phone number
        // containing letters are both rejected.
        assertTrue(AccountApiClient.isValidEmail("ann.lee@mail.example") && !AccountApiClient.isValidEmail("ann.lee"))
        assertTrue(AccountApiClient.isValidPhone("+1 555-123-4567") && !AccountApiClient.isValidPhone("12ab"))
        val created = AtomicReference<Triple<AccountCreateResponse, String, String>>()
        val failed = AtomicReference<Exception>()
        val onMain = AtomicReference<Boolean>()
        val callback = object : AccountApiClient.AccountCreationCallback {
            override fun onAccountCreated(account: AccountCreateResponse, masterPassword: String, investorPassword: String) {
                onMain.set(Looper.myLooper() == Looper.getMainLooper())
                created.set(Triple(account, masterPassword, investorPassword))
            }
            override fun onAccountCreationFailed(e: Exception) = failed.set(e)
        }
        portal.enqueue(MockResponse().setBody("""{"login":1003,"name":"Ann Lee","email":"ann.lee@mail.example","phone":"+15551234567","master_password":"k3m9x","investor_password":"p2q7r"}"""))
        AccountApiClient.getInstance().createDemoAccount("ann.lee@mail.example", "Ann", "Lee", "+15551234567", 200, 25000, "127.0.0.1", callback)
        idleMainUntil { created.get() != null }
        assertTrue(onMain.get())
        val (account, master, investor) = created.get()
        assertEquals(1003L, account.login)
        assertEquals("k3m9x" to "p2q7r", master to investor)
        val request = portal.takeRequest()
        assertEquals("POST /accounts/demo", "${request.method} ${request.path}")
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals(listOf(200, 25000), listOf(body["leverage"].asInt, body["deposit"].asInt))
        assertEquals("127.0.0.1", body["server"].asString)

        // A 400 status fails the call, and the exception message is the response body text exactly
        // as sent.
        portal.enqueue(MockResponse().setResponseCode(400).setBody("Invalid email"))
        AccountApiClient.getInstance().createDemoAccount("x", "Ann", "Lee", "+15551234567", 200, 25000, "127.0.0.1", callback)
        idleMainUntil { failed.get() != null }
        assertEquals("Invalid email", failed.get().message)
        // The failed call never reached onAccountCreated, so the account from the first call is
        // still the one stored.
        assertFalse(created.get().first.login != 1003L)
    }
}
