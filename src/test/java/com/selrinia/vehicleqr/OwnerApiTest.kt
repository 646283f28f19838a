/*
 * Robolectric tests for NativeSession's cookie, CSRF and refresh handling, for token registration
 * from the service and from MainActivity, and for URLDecoderCompat. Each test gets a fresh
 * OwnerApiServer, started while the fields initialise. Its URL is committed as base_url, so code
 * that resolves the base URL reaches it. Some tests swap its dispatcher, and one uses a plain
 * MockWebServer with a scripted response queue instead.
 */
package com.selrinia.vehicleqr

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OwnerApiServer
import java.net.InetAddress
import java.net.URLEncoder

/** Token registration, the owner API session against the stand-in server, and URL decoding. */
@RunWith(RobolectricTestRunner::class)
class OwnerApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(SelriniaFirebaseMessagingService.PREFS, 0)
    private val stub = OwnerApiServer()
    /**
     * The stub is started and base_url is committed before any test body runs. A service or
     * activity built later reads it from prefs.
     */
    private val session = NativeSession(app, stub.start().also { prefs.edit().putString("base_url", it).commit() })
    private val android = listOf("device-1" to "android")

    @After
    fun tearDown() = stub.close()

    /**
     * Registration happens on a background thread, so this polls up to 100 × 50 ms, about 5 s. It
     * returns whatever is registered by then, possibly an empty list.
     */
    private fun awaitRegistered() = repeat(100) { if (stub.registered().isEmpty()) Thread.sleep(50) }.let { stub.registered() }

    /**
     * The path taken with no session: the first POST gets 419, a session is started, and the POST
     * is sent once more.
     */
    private val refreshed = listOf("POST /owner/device-token", "GET /owner/api/auth/start", "POST /owner/device-token")

    /**
     * Strips the protocol from a request line such as "POST /owner/device-token HTTP/1.1".
     * takeRequest drains in arrival order.
     */
    private fun paths() = List(stub.server.requestCount) { stub.server.takeRequest().requestLine.substringBeforeLast(' ') }

    @Test
    fun newTokenWithSessionRegistersAndBlankTokenIsOnlySaved() {
        // A session already exists, so onNewToken's POST succeeds on the first try.
        session.bootstrap()
        val service = Robolectric.buildService(SelriniaFirebaseMessagingService::class.java).create().get()
        service.onNewToken("device-1")
        assertEquals(android, awaitRegistered())
        service.onNewToken("")
        Thread.sleep(300)
        assertEquals("", prefs.getString("fcm_token", null))
        // Only two requests were made, bootstrap and one POST, so the blank token was saved but
        // never sent.
        assertEquals(2, stub.server.requestCount)
    }

    @Test
    fun openingMainActivityRegistersSavedTokenThroughRefresh() {
        prefs.edit().putString("fcm_token", "device-1").commit()
        // No session exists here, so the activity's registration must go through the refresh path.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(android, awaitRegistered())
        assertEquals(refreshed, paths())
    }

    @Test
    fun bootstrappedRequestCarriesCookieAndCsrfUntilCleared() {
        val token = session.bootstrap()!!.getString("csrf_token")
        assertTrue(session.request("POST", "/owner/device-token", mapOf("token" to "device-1"))!!.getBoolean("ok"))
        // Skips the bootstrap request.
        stub.server.takeRequest()
        val post = stub.server.takeRequest()
        assertTrue(post.headers["Cookie"]!!.contains("owner_session="))
        assertEquals(token, post.headers["X-CSRF-TOKEN"])
        assertEquals(token, post.headers["X-XSRF-TOKEN"])
        // The stub's tokens are Base64 and may contain + / =, so the form value must be
        // URL-encoded.
        assertTrue(post.body!!.utf8().endsWith("_token=" + URLEncoder.encode(token, "UTF-8")))

        session.clear()
        assertFalse(session.hasSession())
        // The stub answers 404 for this path, which gives ok=false. The request carries no session
        // headers after clear().
        assertFalse(session.request("GET", "/owner/missing")!!.getBoolean("ok"))
        val after = stub.server.takeRequest()
        assertNull(after.headers["Cookie"])
        assertNull(after.headers["X-CSRF-TOKEN"])
    }

    @Test
    fun setCookieMergesAndBodiesGiveResults() {
        prefs.edit().putString("session_cookie", "keep=1; owner_session=old").commit()
        val server = MockWebServer().apply {
            enqueue(MockResponse.Builder().addHeader("Set-Cookie", "owner_session=new").addHeader("Set-Cookie", "XSRF-TOKEN=a%2Bb%3D").build())
            enqueue(MockResponse.Builder().code(500).body("<html>Server Error</html>").build())
            enqueue(MockResponse.Builder().body("{\"csrf_token\":\"from-json\"}").build())
            enqueue(MockResponse.Builder().code(204).build())
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val raw = NativeSession(app, server.url("/").toString())
        assertTrue(raw.request("GET", "/first")!!.getBoolean("ok"))
        assertEquals("keep=1; owner_session=new; XSRF-TOKEN=a%2Bb%3D", raw.cookieHeader())
        val failed = raw.request("GET", "/second")!!
        assertFalse(failed.getBoolean("ok"))
        // A 500 with a non-JSON body still gives an ok=false object, with a message built from the
        // status code.
        assertEquals("Server returned HTTP 500", failed.getString("message"))
        raw.bootstrap()
        raw.request("GET", "/fourth")
        val tokens = List(4) { server.takeRequest().headers["X-CSRF-TOKEN"] }
        // The first request has no token yet. The second request and bootstrap send the decoded
        // cookie, a%2Bb%3D → a+b=. After bootstrap, the JSON csrf_token wins.
        assertEquals(listOf(null, "a+b=", "a+b=", "from-json"), tokens)
        server.close()
        // With the server closed, the transport failure gives null rather than an ok=false object.
        assertNull(raw.request("GET", "/third"))
    }

    @Test
    fun expiredSessionRefreshesAndReplaysOnlyOnce() {
        stub.server.dispatcher = object : Dispatcher() {
            // Every request, including auth/start, gets 419. The session still makes exactly three
            // requests and then returns the failed body.
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().code(419).body("{\"ok\":false}").build()
        }
        assertFalse(session.request("POST", "/owner/device-token", mapOf("token" to "device-1"))!!.getBoolean("ok"))
        assertEquals(refreshed, paths())
    }

    @Test
    fun decodesUrlTextAndKeepsMalformedInput() {
        assertEquals("Gate 2/North", URLDecoderCompat.decode("Gate%202%2FNorth"))
        assertEquals("Gate 2", URLDecoderCompat.decode("Gate+2"))
        // A lone trailing % is returned unchanged instead of throwing.
        assertEquals("100%", URLDecoderCompat.decode("100%"))
    }
}
