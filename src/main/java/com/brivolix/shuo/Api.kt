/*
 * Wraps the backend calls in blocking OkHttp requests that share one client and one Prefs store.
 * Each request starts from req, which joins the saved server base with a path and attaches the
 * stored token. A token adopted by captureToken or login is therefore sent on every later call.
 * Replies are parsed leniently by body, and a failure status becomes an ApiError carrying a
 * user-facing message and the HTTP code. rewrite consumes a server-sent-event stream line by line
 * through SseParser, while prewarm, prefetch and wordbookAdd swallow their failures.
 */
package com.brivolix.shuo

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

/**
 * Client for the rewrite backend: account, transcription, SSE rewrite, word cards,
 * pronunciation and wordbook endpoints.
 */
class Api(ctx: Context) {
    /**
     * Server, token and username are read from Prefs on every request, so a change takes effect on
     * the next call without rebuilding this object.
     */
    private val prefs = Prefs(ctx)

    /**
     * OkHttp applies the read timeout to each read, not to the whole call, so a rewrite stream
     * fails only when no data arrives for 150 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val wavType = "audio/wav".toMediaType()

    private fun req(path: String): Request.Builder {
        val b = Request.Builder()
            .url(prefs.server.trimEnd('/') + path)
            .header("User-Agent", "Shuo-Android/${BuildConfig.VERSION_NAME}")
            .header("Accept", "application/json")
        // Without a stored token the header is left off entirely rather than sent empty.
        if (prefs.token.isNotEmpty()) b.header("X-IME-UID", prefs.token)
        return b
    }

    /** Adopt the identity cookie returned by API calls. */
    private fun captureToken(r: Response) {
        // Every Set-Cookie header is scanned, so if several carry ime_uid, the last non-empty
        // value wins.
        for (sc in r.headers("Set-Cookie")) {
            val m = Regex("ime_uid=([^;]+)").find(sc) ?: continue
            // If percent-decoding fails, the raw cookie value is kept instead.
            val cookieToken = runCatching {
                URLDecoder.decode(m.groupValues[1], "UTF-8")
            }.getOrDefault(m.groupValues[1])
            // Prefs is written only when the token actually changes.
            if (cookieToken.isNotEmpty() && cookieToken != prefs.token) {
                prefs.token = cookieToken
            }
        }
    }

    /**
     * A missing body or invalid JSON yields an empty object, so the opt lookups fall back to their
     * defaults. The status-code checks in each caller then decide the outcome. The body can be
     * read only once, which is why callers parse it before branching.
     */
    private fun body(r: Response): JSONObject =
        try { JSONObject(r.body?.string() ?: "{}") } catch (_: Exception) { JSONObject() }

    /** Warm the server. Best-effort. */
    fun prewarm() {
        try {
            // The response is closed at once, and any failure, including a network error, is
            // ignored.
            client.newCall(req("/healthz").get().build()).execute().close()
        } catch (_: Exception) {}
    }

    // -------- account (username + password) --------

    /** GET /api/user/status → {username,isVip,remaining}. */
    fun status(): UserStatus {
        val resp = client.newCall(req("/api/user/status").get().build()).execute()
        resp.use {
            captureToken(it)
            // The body is parsed before the status check, which consumes it even on failure.
            val data = body(it)
            if (it.code != 200) throw ApiError("The server sent an unexpected reply.", it.code)
            // The isNull check turns a JSON null into an empty name instead of the text that
            // optString would give for it.
            val name = if (data.isNull("username")) "" else data.optString("username", "")
            // An empty or unchanged name leaves the stored username alone.
            if (name.isNotEmpty() && name != prefs.username) prefs.username = name
            return UserStatus(name, data.optBoolean("isVip", false), data.optInt("remaining", 0))
        }
    }

    /** POST /api/user/login {username,password} → {ok,token,username,status}. */
    fun login(username: String, password: String): UserStatus {
        val json = JSONObject().put("username", username).put("password", password).toString()
            .toRequestBody(jsonType)
        val resp = client.newCall(req("/api/user/login").post(json).build()).execute()
        resp.use {
            val data = body(it)
            // Rate limiting is checked first so that it gets its own message rather than the
            // wrong-credentials one.
            if (it.code == 429) throw ApiError("Too many attempts. Please wait a while and try again.", 429)
            val token = data.optString("token", "")
            // Success needs all three conditions together: status 200, ok true, and a non-empty
            // token.
            if (it.code != 200 || !data.optBoolean("ok") || token.isEmpty()) {
                throw ApiError("Wrong username or password.", it.code)
            }
            prefs.token = token
            // If the reply omits the username, the name that was typed is stored.
            prefs.username = data.optString("username", username)
            // A missing status object yields isVip false and remaining 0.
            val status = data.optJSONObject("status") ?: JSONObject()
            return UserStatus(prefs.username, status.optBoolean("isVip", false), status.optInt("remaining", 0))
        }
    }

    /** Drop the stored account. */
    fun signOut() { prefs.token = ""; prefs.username = "" }

    // -------- pipeline --------

    /** WAV → transcribed text through `/api/transcribe`. */
    fun transcribe(wav: ByteArray): String {
        // The raw WAV bytes are sent as the request body with no further encoding.
        val resp = client.newCall(
            req("/api/transcribe")
                .post(wav.toRequestBody(wavType))
                .build()
        ).execute()
        resp.use {
            val data = body(it)
            if (it.code == 429) {
                throw ApiError("Too many requests right now. Wait a moment and try again.", 429)
            }
            if (it.code != 200 || !data.optBoolean("ok")) {
                throw ApiError("I couldn't understand the audio. Please try again.", it.code)
            }
            val text = data.optString("text", "").trim()
            // Text such as "a", which is under two characters after trimming, counts as nothing
            // heard and throws with code 0.
            if (text.length < 2) {
                throw ApiError("I didn't catch that. Hold the key a little longer and speak.", 0)
            }
            return text
        }
    }

    /**
     * SSE rewrite. [onEnglish] fires once with the first English text; the result of the
     * `done` event is returned.
     */
    fun rewrite(text: String, onEnglish: (text: String, sig: String) -> Unit): RewriteResult {
        val json = JSONObject().put("text", text).put("faithful", true).toString()
            .toRequestBody(jsonType)

        // These three values are mutated by the parser callback and read after the stream ends.
        var result: RewriteResult? = null
        var sseError: String? = null
        var englishFired = false

        val parser = SseParser { event, data ->
            val d = runCatching { JSONObject(data) }.getOrDefault(JSONObject())
            when (event) {
                "english" -> {
                    val en = d.optString("english", "")
                    // Only the first non-empty english event reaches onEnglish; later ones are
                    // dropped.
                    if (en.isNotEmpty() && !englishFired) {
                        englishFired = true
                        onEnglish(en, d.optString("sig", ""))
                    }
                }
                "done" -> {
                    val en = d.optString("english", "")
                    // A done event without English leaves result null, which ends in an exception
                    // after the stream.
                    if (en.isNotEmpty()) {
                        result = RewriteResult(en, d.optString("alternative", ""), d.optString("sig", ""))
                    }
                }
                "error" -> {
                    val msg = d.optString("message", "")
                    // Messages containing either marker get the rephrase hint, and any other error
                    // text gets the generic retry message. The error is used only when no done
                    // result arrived.
                    sseError = if (msg.contains("闸门") || msg.contains("拦下"))
                        "Couldn't produce clean English for that one. Please say it differently."
                    else
                        "The rewrite didn't finish — it wasn't counted. Please try again."
                }
            }
        }

        val resp = client.newCall(
            req("/api/rewrite")
                .header("Accept", "text/event-stream")
                .post(json).build()
        ).execute()

        resp.use {
            captureToken(it)

            // The status is checked before any stream data is read, so no parser callback runs for
            // a 402, 429 or 503.
            when (it.code) {
                200 -> {}
                402 -> throw ApiError(
                    if (prefs.signedIn)
                        "You've used today's free rewrites. Upgrade at account.example to continue."
                    else
                        "Your free trial is used up. Sign in (Shuo app) for 5 free rewrites a day.", 402)
                429 -> throw ApiError("Too many requests right now. Wait a moment and try again.", 429)
                503 -> {
                    // On a 503, the JSON body is read so that a BUSY code can get its own message.
                    val d = body(it)
                    throw ApiError(
                        if (d.optString("code") == "BUSY")
                            "The service is busy at the moment. Please try again shortly."
                        else "The rewrite didn't finish. Please try again.", 503)
                }
                else -> throw ApiError("The rewrite didn't finish. Please try again.", it.code)
            }

            // Stream SSE: feed chunks line-wise into the parser as they arrive.
            val source = it.body?.source()
                ?: throw ApiError("The server sent an unexpected reply.", 0)
            // readUtf8Line strips the line terminator and returns null at the end of the stream,
            // which ends the loop.
            var line = source.readUtf8Line()
            while (line != null) {
                parser.line(line)
                line = source.readUtf8Line()
            }
            // end() gives the parser a chance to dispatch an event that was not followed by a
            // blank line.
            parser.end()
        }

        // A done result takes precedence over any error event. The SSE error message is used only
        // when no result exists.
        val final = result
            ?: throw ApiError(sseError ?: "The rewrite didn't finish. Please try again.", 0)
        // Together with the check at 142, this makes a successful call invoke onEnglish exactly
        // once.
        if (!englishFired) {
            // English arrived only with the final event (no early `english` event seen).
            onEnglish(final.english, final.sig)
        }
        return final
    }

    // -------- word cards --------

    /** POST /api/word/shuo → card for one word. Throws on failure. */
    fun wordCard(word: String, sentence: String, sig: String): WordCard {
        // The sig received from rewrite is passed back along with the word and sentence.
        val json = JSONObject().put("w", word).put("sentence", sentence).put("sig", sig)
            .toString().toRequestBody(jsonType)
        val resp = client.newCall(req("/api/word/shuo").post(json).build()).execute()
        resp.use {
            val d = body(it)
            if (it.code == 429) throw ApiError("Too many word lookups right now; try again later.", 429)
            if (it.code != 200 || !d.optBoolean("ok")) {
                throw ApiError("No card for this word right now.", it.code)
            }
            return WordCard.from(d, word)
        }
    }

    /** Batch-prefetch word cards for a sentence, keyed by lowercase word. Best-effort. */
    fun prefetch(sentence: String, sig: String): Map<String, WordCard> {
        val json = JSONObject().put("sentence", sentence).put("sig", sig)
            .toString().toRequestBody(jsonType)
        // A network failure returns an empty map instead of throwing.
        val resp = runCatching {
            client.newCall(req("/api/word/shuo/prefetch").post(json).build()).execute()
        }.getOrElse { return emptyMap() }
        return try {
            resp.use {
                val d = body(it)
                if (it.code != 200 || !d.optBoolean("ok")) return emptyMap()
                val cards = d.optJSONObject("cards") ?: return emptyMap()
                val out = HashMap<String, WordCard>()
                val keys = cards.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Keys are lowercased, so "Hello" is stored under "hello". Keys that differ
                    // only in case overwrite each other, and the surviving card depends on
                    // iteration order. Entries that are not objects are skipped.
                    cards.optJSONObject(k)?.let { out[k.lowercase()] = WordCard.from(it, k) }
                }
                out
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // -------- pronunciation --------

    /** POST /api/tts → audio bytes. Throws on failure. */
    fun tts(text: String, sentence: String, sig: String, accent: String): ByteArray {
        val json = JSONObject().put("text", text).put("sentence", sentence).put("sig", sig).put("accent", accent)
            .toString().toRequestBody(jsonType)
        val resp = client.newCall(
            req("/api/tts").header("Accept", "audio/mpeg").post(json).build()
        ).execute()
        resp.use {
            captureToken(it)
            val ct = it.header("Content-Type") ?: ""
            // Both status 200 and an audio content type are required. A 200 reply carrying JSON
            // therefore ends in the fallback error.
            if (it.code != 200 || !ct.startsWith("audio/")) {
                val d = body(it)
                throw when {
                    // The BUSY case must come before the plain 503 case, or it would never match.
                    it.code == 503 && d.optString("code") == "BUSY" ->
                        ApiError("Everyone is listening at once — try again in a moment.", 503)
                    it.code == 503 ->
                        ApiError("Pronunciation isn't available right now.", 503)
                    it.code == 429 ->
                        ApiError("Too many pronunciations right now. Try again in a bit.", 429)
                    it.code == 400 ->
                        ApiError("That one is too long to read out in one go.", 400)
                    it.code == 403 ->
                        ApiError("Only words and sentences produced here can be read out.", 403)
                    else ->
                        ApiError("No pronunciation for this one right now.", it.code)
                }
            }
            val bytes = it.body?.bytes() ?: ByteArray(0)
            // A body of 100 bytes or fewer, including a missing one, is treated as empty and
            // throws with code 0.
            if (bytes.size <= 100) {
                throw ApiError("The pronunciation came back empty. Please try again.", 0)
            }
            return bytes
        }
    }

    /** Fire-and-forget save of a word to the wordbook. */
    fun wordbookAdd(word: String, ipa: String, meaning: String, sentence: String) {
        // Building the JSON, the call itself and closing the response all sit inside runCatching,
        // so any failure is silently dropped.
        runCatching {
            val json = JSONObject().put("w", word).put("pron", ipa).put("meaning", meaning)
                .put("sentence", sentence).toString().toRequestBody(jsonType)
            client.newCall(req("/api/wordbook").post(json).build()).execute().close()
        }
    }
}
