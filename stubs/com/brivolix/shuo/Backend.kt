package com.brivolix.shuo

/*
 * Stand-in for the rewrite backend (BuildConfig.DEFAULT_SERVER), which can't be had here. It serves
 * Api's endpoints on 127.0.0.1 for the tests and the start, and computes each answer from the
 * request with the backend's rules: identity by X-IME-UID and the ime_uid cookie, accounts, the
 * free-trial and daily quotas, and signatures (sig) on what it produced. No speech recogniser, LLM
 * or dictionary can be had: transcription, rewrite and word cards are plain stand-ins, and IPA and
 * speech come from Debian's espeak-ng.
 */

import android.content.Context
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** [accounts]: username → password. */
class Backend(private val accounts: Map<String, String>) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /** token → username, null for an anonymous device. */
    private val users = HashMap<String, String?>()
    private val vips = HashSet<String>()
    /** Finished rewrites: an anonymous id's in all, a user's per day. */
    private val used = HashMap<String, Int>()
    private val wrongLogins = HashMap<String, Int>()
    private val wordbooks = HashMap<String, MutableList<JSONObject>>()

    /** Serves on 127.0.0.1 and points [ctx]'s "server" setting at it. */
    fun serveFor(ctx: Context) {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        ctx.getSharedPreferences("shuo", Context.MODE_PRIVATE).edit()
            .putString("server", server.url("/").toString()).commit()
    }

    @Synchronized fun makeVip(username: String) { vips += username }

    /** The words saved by a user (its name) or an anonymous device (its token). */
    @Synchronized fun wordbook(who: String): List<JSONObject> = wordbooks[who].orEmpty()

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val raw = request.body.clone().readByteArray()
        val body = runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject())
        val token = request.getHeader("X-IME-UID")
        val known = token != null && token in users
        val id = if (known) token!! else "anon-" + UUID.randomUUID()
        if (!known) users[id] = null
        val user = users[id]
        val who = user ?: id
        val reply = when ("${request.method} ${request.path}") {
            "GET /healthz" -> MockResponse()
            "GET /api/user/status" -> json(200, status(who, user != null).put("username", user ?: JSONObject.NULL))
            "POST /api/user/login" -> login(body.optString("username"), body.optString("password"))
            "POST /api/transcribe" -> transcribe(raw)
            "POST /api/rewrite" -> rewrite(who, user != null, body.optString("text"))
            "POST /api/word/shuo" -> {
                val w = body.optString("w")
                if (!signed(body) || words(body.optString("sentence")).none { it.equals(w, true) }) refused(403)
                else json(200, card(w, body.optString("sentence")))
            }
            "POST /api/word/shuo/prefetch" -> if (!signed(body)) refused(403) else {
                val cards = JSONObject()
                for (w in words(body.optString("sentence"))) cards.put(w, card(w, body.optString("sentence")))
                json(200, JSONObject().put("ok", true).put("cards", cards))
            }
            "POST /api/tts" -> tts(body)
            "POST /api/wordbook" -> {
                wordbooks.getOrPut(who) { mutableListOf() } += body
                json(200, JSONObject().put("ok", true))
            }
            else -> refused(404)
        }
        if (!known) reply.addHeader("Set-Cookie", "ime_uid=$id; Path=/")
        return reply
    }

    private fun json(code: Int, o: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun refused(code: Int) = json(code, JSONObject().put("ok", false))

    private fun quotaKey(who: String, signedIn: Boolean) = if (signedIn) "$who ${LocalDate.now()}" else who

    private fun remaining(who: String, signedIn: Boolean) = if (who in vips) Int.MAX_VALUE
        else (if (signedIn) 5 else 3) - (used[quotaKey(who, signedIn)] ?: 0)

    private fun status(who: String, signedIn: Boolean) =
        JSONObject().put("isVip", who in vips).put("remaining", remaining(who, signedIn))

    private fun login(name: String, password: String): MockResponse {
        if ((wrongLogins[name] ?: 0) >= 5) return refused(429)
        if (accounts[name] != password) {
            wrongLogins[name] = (wrongLogins[name] ?: 0) + 1
            return refused(401)
        }
        wrongLogins.remove(name)
        val token = UUID.randomUUID().toString()
        users[token] = name
        return json(200, JSONObject().put("ok", true).put("token", token).put("username", name)
            .put("status", status(name, true)))
    }

    /** RIFF/WAVE 16-bit PCM only. Stands in for speech recognition: silence → "", else its length. */
    private fun transcribe(wav: ByteArray): MockResponse {
        fun tag(at: Int) = if (at + 4 <= wav.size) String(wav, at, 4, Charsets.US_ASCII) else ""
        if (tag(0) != "RIFF" || tag(8) != "WAVE") return refused(400)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pcm = false
        var bytesPerSecond = 0
        var samples: List<Short>? = null
        var at = 12
        while (at + 8 <= wav.size) {
            val len = b.getInt(at + 4)
            if (tag(at) == "fmt " && at + 24 <= wav.size) {
                pcm = b.getShort(at + 8).toInt() == 1 && b.getShort(at + 22).toInt() == 16
                bytesPerSecond = b.getInt(at + 16)
            }
            if (tag(at) == "data") samples = (at + 8 until minOf(at + 8 + len, wav.size) - 1 step 2).map { b.getShort(it) }
            at += 8 + len + (len and 1)
        }
        if (!pcm || samples == null || bytesPerSecond <= 0) return refused(400)
        val text = if (samples.all { Math.abs(it.toInt()) < 300 }) ""
            else String.format(Locale.US, "I spoke for %.1f seconds.", samples.size * 2.0 / bytesPerSecond)
        return json(200, JSONObject().put("ok", true).put("text", text))
    }

    /** Stands in for the LLM: collapsed spaces, a capital first letter and a final full stop. */
    private fun rewrite(who: String, signedIn: Boolean, text: String): MockResponse {
        if (remaining(who, signedIn) <= 0) return json(402, JSONObject().put("ok", false).put("code", "QUOTA"))
        val clean = text.trim().replace(Regex("\\s+"), " ")
        val events = if (clean.isEmpty()) {
            "event: error\ndata: " + JSONObject().put("message", "被闸门拦下：没有可改写的内容") + "\n\n"
        } else {
            val english = clean.replaceFirstChar { it.uppercase() } + if (clean.last() in ".!?") "" else "."
            val sig = sign(english)
            val key = quotaKey(who, signedIn)
            used[key] = (used[key] ?: 0) + 1
            "event: english\ndata: " + JSONObject().put("english", english).put("sig", sig) + "\n\n" +
                "event: done\ndata: " + JSONObject().put("english", english)
                    .put("alternative", english.lowercase()).put("sig", sig) + "\n\n"
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events)
    }

    private fun tts(body: JSONObject): MockResponse {
        val text = body.optString("text")
        if (!signed(body) || !body.optString("sentence").contains(text, true)) return refused(403)
        val voice = mapOf("us" to "en-us", "uk" to "en-gb")[body.optString("accent")]
        if (text.length > 300 || voice == null) return refused(400)
        return MockResponse().setHeader("Content-Type", "audio/wav")
            .setBody(Buffer().write(espeak("-v", voice, "--stdout", text)))
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun sign(s: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return mac.doFinal(s.toByteArray()).toHexString()
    }

    private fun signed(body: JSONObject) = body.optString("sig") == sign(body.optString("sentence"))

    private fun words(sentence: String) = Regex("[A-Za-z']+").findAll(sentence).map { it.value }.toList()

    /** No dictionary can be had: the IPA and the sentence as its example, the rest empty. */
    private fun card(w: String, sentence: String) = JSONObject().put("ok", true).put("word", w)
        .put("ipaUS", String(espeak("-q", "--ipa", "-v", "en-us", w)).trim())
        .put("ipaUK", String(espeak("-q", "--ipa", "-v", "en-gb", w)).trim())
        .put("ipaApprox", false).put("meaning", "").put("pronunciation", "").put("etymology", "")
        .put("synonyms", JSONArray()).put("antonyms", JSONArray()).put("examples", JSONArray().put(sentence))

    private fun espeak(vararg args: String): ByteArray {
        val p = ProcessBuilder("espeak-ng", *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return p.inputStream.readBytes().also { p.waitFor() }
    }
}
