package com.brivolix.shuo

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.function.ThrowingRunnable
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Api against the stand-in backend of stubs/, as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val backend = Backend(mapOf("ann" to "secret")).also { it.serveFor(ctx) }
    private val api = Api(ctx)

    @After fun stop() = backend.server.shutdown()

    /**
     * Fails the test unless the call throws ApiError, and returns that error so its message and
     * code can be checked.
     */
    private fun error(call: ThrowingRunnable) = assertThrows(ApiError::class.java, call)

    @Test fun account() {
        // With no token stored, the backend sees a new anonymous device with 3 trial rewrites and
        // sends an ime_uid cookie, which Api stores as the token.
        assertEquals(UserStatus("", false, 3), api.status())
        val token = Prefs(ctx).token
        // A known token gets no new cookie, so the token must not change.
        api.status()
        assertEquals(token, Prefs(ctx).token)
        assertFalse(Prefs(ctx).signedIn)

        assertEquals("Wrong username or password.", error { api.login("ann", "nope") }.message)
        // A signed-in account starts with 5 rewrites, and a successful login clears ann's
        // wrong-login count.
        assertEquals(UserStatus("ann", false, 5), api.login("ann", "secret"))
        assertTrue(Prefs(ctx).signedIn)
        assertEquals("ann", api.status().username)
        api.signOut()
        assertEquals("", Prefs(ctx).token)
        assertFalse(Prefs(ctx).signedIn)

        // Five wrong passwords bring the count to 5, so the next attempt gets 429 even with the
        // right password.
        repeat(5) { error { api.login("ann", "nope") } }
        assertEquals(429, error { api.login("ann", "secret") }.code)
    }

    /** 16-bit mono PCM at 8 kHz. */
    private fun wav(samples: Int, sample: (Int) -> Int): ByteArray {
        // 44 header bytes plus 2 per sample. The byte rate of 16000 is 8000 samples × 2 bytes, and
        // the backend divides by it to get seconds.
        val b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * samples)
        repeat(samples) { b.putShort(sample(it).toShort()) }
        return b.array()
    }

    @Test fun transcribe() {
        // 12000 samples × 2 bytes / 16000 = 1.5 s; the ±6000 square wave is far above the 300
        // level under which a clip counts as silent.
        assertEquals("I spoke for 1.5 seconds.", api.transcribe(wav(12000) { if (it % 20 < 10) 6000 else -6000 }))
        // Silence gives empty text, which Api turns into an error rather than an empty result.
        assertTrue(error { api.transcribe(wav(8000) { 0 }) }.message!!.startsWith("I didn't catch that."))
        assertEquals(400, error { api.transcribe("not audio".toByteArray()) }.code)
    }

    @Test fun rewriteQuotas() {
        val heard = mutableListOf<Pair<String, String>>()
        // Spaces collapse, the first letter is capitalised and a full stop is added. Only the
        // english event reaches the callback, once.
        val r = api.rewrite("  you   know what i mean ") { en, sig -> heard += en to sig }
        assertEquals(RewriteResult("You know what i mean.", "you know what i mean.", r.sig), r)
        assertEquals(listOf(r.english to r.sig), heard)
        assertTrue(r.sig.isNotEmpty())

        // Blank text yields an error event, and no trial rewrite is used up.
        assertTrue(error { api.rewrite(" ") { _, _ -> } }.message!!.contains("say it differently"))
        repeat(2) { api.rewrite("again") { _, _ -> } }
        assertTrue(error { api.rewrite("one more") { _, _ -> } }.message!!.startsWith("Your free trial is used up."))

        // Login swaps the token, and the signed-in quota is counted per user per day, so ann
        // starts at 5.
        api.login("ann", "secret")
        repeat(5) { api.rewrite("again") { _, _ -> } }
        val used = error { api.rewrite("one more") { _, _ -> } }
        assertEquals(402, used.code)
        assertTrue(used.message!!.startsWith("You've used today's free rewrites."))
        backend.makeVip("ann")
        assertEquals(UserStatus("ann", true, Int.MAX_VALUE), api.status())
        api.rewrite("one more") { _, _ -> }
    }

    /** The SSE rules and error replies, on replies queued here. */
    @Test fun rewriteStreamAndErrors() {
        val server = MockWebServer()
        // The JSON of the english event is split over two data lines, joined with a newline. The
        // done event has no blank line after it, so it is only dispatched when the stream ends.
        server.enqueue(MockResponse().setBody(": warming up\nevent: english\ndata: {\"english\":\"Hi.\",\n" +
            "data: \"sig\":\"s1\"}\n\nevent: done\ndata: {\"english\":\"Hi there.\",\"sig\":\"s2\"}"))
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(503).setBody("{\"code\":\"BUSY\"}"))
        server.enqueue(MockResponse().setBody("event: error\ndata: {\"message\":\"timeout\"}\n\n"))
        server.enqueue(MockResponse().setResponseCode(503).setBody("{\"code\":\"BUSY\"}"))
        server.start()
        // commit writes at once, so the next call goes to this server.
        ctx.getSharedPreferences("shuo", 0).edit().putString("server", server.url("/").toString()).commit()

        val heard = mutableListOf<String>()
        assertEquals(RewriteResult("Hi there.", "", "s2"), api.rewrite("hi") { en, sig -> heard += "$en $sig" })
        // The done event's English reaches the result, not the callback.
        assertEquals(listOf("Hi. s1"), heard)
        assertEquals(429, error { api.rewrite("hi") { _, _ -> } }.code)
        assertTrue(error { api.rewrite("hi") { _, _ -> } }.message!!.startsWith("The service is busy"))
        // An error event inside a 200 stream becomes an ApiError.
        assertTrue(error { api.rewrite("hi") { _, _ -> } }.message!!.contains("wasn't counted"))
        assertTrue(error { api.tts("hi", "hi", "s", "us") }.message!!.startsWith("Everyone is listening"))
        server.shutdown()
    }

    @Test fun wordCards() {
        val r = api.rewrite("hello World") { _, _ -> }
        val card = api.wordCard("world", r.english, r.sig)
        assertEquals("world", card.word)
        assertTrue(card.ipaUS.isNotEmpty() && card.ipaUK.isNotEmpty())
        assertEquals(listOf(r.english), card.examples)
        assertEquals("No card for this word right now.", error { api.wordCard("world", r.english, "forged") }.message)
        assertEquals(403, error { api.wordCard("moon", r.english, r.sig) }.code)

        // The backend keys cards by the words as written, "Hello" and "World", so Api is what
        // lower-cases them.
        assertEquals(setOf("hello", "world"), api.prefetch(r.english, r.sig).keys)
        // A refused prefetch gives an empty map, not an ApiError.
        assertEquals(emptyMap<String, WordCard>(), api.prefetch(r.english, "forged"))

        // Stored under the anonymous id, which is Prefs' token. The strings match only with the
        // same keys in the order w, pron, meaning, sentence.
        api.wordbookAdd("world", card.ipaUS, "Earth", r.english)
        val saved = backend.wordbook(Prefs(ctx).token).single()
        assertEquals(JSONObject().put("w", "world").put("pron", card.ipaUS).put("meaning", "Earth")
            .put("sentence", r.english).toString(), saved.toString())
    }

    @Test fun prewarm() {
        api.prewarm()
        assertEquals("/healthz", backend.server.takeRequest().path)
        // With the server down, prewarm must not throw.
        backend.server.shutdown()
        api.prewarm()
    }
}
