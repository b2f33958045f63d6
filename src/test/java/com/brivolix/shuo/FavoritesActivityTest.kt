/*
 * Checks FavoritesActivity on favorites saved before the screen is set up: row text, tap to copy,
 * long-press to remove, share, close and read-aloud against a Backend. Rows list the last saved
 * first. Each row is a LinearLayout with the text at child 0 and the US and UK buttons at children
 * 1 and 2. The TextView with id empty carries the empty notice, the hint or the latest status.
 */
package com.brivolix.shuo

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.DateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * By position: kind, text, its sentence, pronunciation, meaning, saved time in ms and, where
     * given, the sig that read-aloud needs.
     */
    private val word = Favorite("word", "apple", "I ate an apple.", "ˈæpəl", "a fruit", 0)
    private val sentence = Favorite("sentence", "Good morning.", "", "", "", 0)
    private val hint = "🔊 US / UK to hear it · tap to copy · long-press to remove"

    /**
     * Saving comes first because the rows are read when the activity is set up.
     */
    private fun open(vararg saved: Favorite): ActivityController<FavoritesActivity> {
        val favorites = Favorites(ctx)
        saved.forEach { favorites.add(it) }
        return Robolectric.buildActivity(FavoritesActivity::class.java).setup()
    }

    private val FavoritesActivity.list get() = findViewById<ListView>(R.id.list)
    private val FavoritesActivity.footer get() = findViewById<TextView>(R.id.empty).text.toString()
    private fun FavoritesActivity.row(i: Int) = list.adapter.getView(i, null, list) as LinearLayout

    @Test fun showsRows() {
        val empty = open().get()
        assertTrue(empty.footer.startsWith("Nothing saved yet."))
        empty.finish()

        val a = open(word, sentence).get()
        // Time 0 in the default short date format, so the expected text follows the test's locale.
        val date = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(0))
        assertEquals(2, a.list.adapter.count)
        assertEquals("❝ Good morning.\n$date", (a.row(0).getChildAt(0) as TextView).text.toString())
        assertEquals("★ apple  ˈæpəl\na fruit  ·  I ate an apple.\n$date", (a.row(1).getChildAt(0) as TextView).text.toString())
        assertEquals(hint, a.footer)
    }

    @Test fun tapCopies() {
        val a = open(word, sentence).get()
        // Row 1 is the word, and a tap copies only its text.
        a.list.performItemClick(a.row(1), 1, 0)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("apple", clip.getItemAt(0).text)
        assertEquals("Copied.", a.footer)
    }

    @Test fun longPressRemoves() {
        val a = open(word, sentence).get()
        fun longPress(i: Int): AlertDialog {
            // The listener is called directly, and the dialog it opens is read back as the latest
            // one.
            a.list.onItemLongClickListener.onItemLongClick(a.list, a.row(i), i, 0)
            return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        }
        val keep = longPress(0)
        assertEquals("Remove “Good morning.”?", shadowOf(keep).message)
        // The negative button keeps the item, so the next long-press still hits the sentence.
        keep.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        longPress(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs posted main-thread work before the count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, a.list.adapter.count)
        assertEquals(listOf("apple"), Favorites(ctx).items.map { it.text })
    }

    @Test fun shareSendsMarkdown() {
        val a = open(word, sentence).get()
        a.findViewById<Button>(R.id.btnShare).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Favorites(ctx).markdown(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun closeFinishes() {
        val a = open().get()
        a.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun readAloud() {
        val backend = Backend(emptyMap()).also { it.serveFor(ctx) }
        val r = Api(ctx).rewrite("an apple a day") { _, _ -> }
        // Every clip reports 500 ms and no preparation delay, so a second of idling plays it to
        // the end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // Shown in reverse order: row 0 is pear, row 1 the unsigned sentence, row 2 the signed
        // sentence and row 3 apple.
        val screen = open(
            Favorite("word", "apple", r.english, "", "", 0, r.sig),
            Favorite("sentence", r.english, "", "", "", 0, r.sig),
            Favorite("sentence", "Saved long ago.", "", "", "", 0),
            Favorite("word", "pear", r.english, "", "", 0, r.sig),
        )
        val a = screen.get()
        val looper = shadowOf(Looper.getMainLooper())
        // Speaker fetches on its own thread and posts its status to the main looper, so this idles
        // the looper and polls the footer for up to 10 s.
        fun press(row: Int, accent: Int, expect: String) {
            (a.row(row).getChildAt(accent) as Button).performClick()
            val until = System.currentTimeMillis() + 10_000
            while (a.footer != expect && System.currentTimeMillis() < until) { Thread.sleep(10); looper.idle() }
            assertEquals(expect, a.footer)
        }
        fun ttsBody() = JSONObject(backend.server.takeRequest().body.readUtf8()).toString()

        press(3, 1, "🔊 Playing…")
        // Skips the rewrite request, the first one the server saw.
        backend.server.takeRequest()
        assertEquals(JSONObject().put("text", "apple").put("sentence", r.english).put("sig", r.sig)
            .put("accent", "us").toString(), ttsBody())
        // The clip ends, Speaker reports "" and the footer returns to the hint.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(hint, a.footer)
        // The audio is now cached, so the count stays at the rewrite plus one TTS call.
        press(3, 1, "🔊 Playing…")
        assertEquals(2, backend.server.requestCount)

        press(2, 2, "🔊 Playing…")
        assertEquals(JSONObject().put("text", r.english).put("sentence", r.english).put("sig", r.sig)
            .put("accent", "uk").toString(), ttsBody())
        // After the pause, a second of idling brings no completion, so the footer still shows
        // Playing.
        screen.pause()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("🔊 Playing…", a.footer)
        screen.resume()

        // Without a sig, the notice is shown without any request, so the count stays at 3.
        press(1, 1, "⚠️ Saved before read-aloud existed — say it again to re-save, then 🔊 works.")
        assertEquals(3, backend.server.requestCount)
        // "pear" is not in the signed sentence, so the backend answers 403, shown as this message.
        press(0, 1, "Only words and sentences produced here can be read out.")
        backend.server.shutdown()
    }
}
