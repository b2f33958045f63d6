package com.brivolix.shuo

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Read-aloud: fetches audio with [Api.tts] off the main thread, keeps it in the cache dir under
 * [ttsKey] so a second play needs no call, and plays it with MediaPlayer. [onStatus] is called on
 * the main thread; "" when playback has ended.
 */
class Speaker(private val ctx: Context, private val api: Api) {
    var onStatus: (String) -> Unit = {}
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /** Bumped by [stop], so that a fetch still in flight doesn't play afterwards. */
    private var generation = 0

    fun speak(text: String, sentence: String, sig: String, accent: String) {
        stop()
        val gen = generation
        val file = File(ctx.cacheDir, ttsKey(text, accent))
        onStatus("🔊 Loading…")
        Thread {
            val fetched = runCatching {
                if (!file.exists()) file.writeBytes(api.tts(text, sentence, sig, accent))
            }
            main.post {
                if (gen != generation) return@post
                fetched.onSuccess { play(file) }.onFailure {
                    onStatus(if (it is ApiError) it.message!! else "No pronunciation for this one right now.")
                }
            }
        }.start()
    }

    private fun play(file: File) {
        player = MediaPlayer().apply {
            setOnCompletionListener { stop(); onStatus("") }
            setDataSource(file.path)
            prepare()
            start()
        }
        onStatus("🔊 Playing…")
    }

    fun stop() {
        generation++
        player?.release()
        player = null
    }
}
