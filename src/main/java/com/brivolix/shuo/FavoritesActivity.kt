/*
 * Lists the saved favorites, one row per entry with US and UK read-aloud buttons, and lets the
 * user share all of them as Markdown, copy one by tapping, or remove one by long-pressing and
 * confirming. onCreate loads a Favorites instance, and render() builds an adapter over its live
 * items list, then runs again after each removal. The empty text view also serves as a status line
 * for the footer hint, copy confirmations and speaker status messages. Speech is stopped whenever
 * the screen pauses.
 */
package com.brivolix.shuo

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

class FavoritesActivity : AppCompatActivity() {
    private lateinit var favorites: Favorites
    private lateinit var speaker: Speaker
    private lateinit var list: ListView
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        favorites = Favorites(this)
        speaker = Speaker(this, Api(this))
        // An empty status from the speaker restores the footer hint instead of blanking the line.
        speaker.onStatus = { s -> empty.text = s.ifEmpty { footer() } }
        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)

        findViewById<Button>(R.id.btnShare).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shuo favorites")
                .putExtra(Intent.EXTRA_TEXT, favorites.markdown())
            startActivity(Intent.createChooser(send, "Share favorites"))
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }
        list.setOnItemClickListener { _, _, pos, _ ->
            // tap copies the text (for pasting into any app)
            val f = favorites.items.getOrNull(pos) ?: return@setOnItemClickListener
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Shuo", f.text))
            empty.text = "Copied."
        }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val f = favorites.items.getOrNull(pos) ?: return@setOnItemLongClickListener true
            // pos is captured when the dialog opens, and removal is by that index followed by a
            // full re-render.
            AlertDialog.Builder(this)
                .setMessage("Remove “${f.text.take(60)}”?")
                .setPositiveButton("Remove") { _, _ -> favorites.removeAt(pos); render() }
                .setNegativeButton("Cancel", null)
                .show()
            true
        }
        render()
    }

    override fun onPause() {
        // Stops any playback when the screen leaves the foreground.
        speaker.stop()
        super.onPause()
    }

    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun footer() = if (favorites.items.isEmpty())
        "Nothing saved yet. On the Shuo keyboard: tap a word in the result for its card → “☆ Save word”; or “☆ Save sentence”."
    else "🔊 US / UK to hear it · tap to copy · long-press to remove"

    /** A sentence saved without a sig can't be read aloud. */
    private fun say(f: Favorite, accent: String) {
        // Only sentences are blocked when they have no sig; words are passed to the speaker even
        // if their sig is empty.
        if (f.kind == "sentence" && f.sig.isEmpty()) {
            empty.text = "⚠️ Saved before read-aloud existed — say it again to re-save, then 🔊 works."
            return
        }
        // For a word, the second argument is the sentence it was saved from; for a sentence, it is
        // the sentence text itself.
        speaker.speak(
            f.text, if (f.kind == "word") f.sentence else f.text, f.sig, accent,
        )
    }

    private fun sayButton(label: String) = Button(this).apply {
        // compact accent button for a list row
        text = label
        textSize = 12f
        isAllCaps = false
        setBackgroundColor(Color.TRANSPARENT)
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(4), 0, dp(4), 0)
        // Focusable children in a ListView row would stop the list's own item click and long-click
        // from firing.
        isFocusable = false
        isFocusableInTouchMode = false
        contentDescription = "Read it out ($label)"
    }

    private fun render() {
        // A fresh adapter over the live items list is needed because removal changes positions.
        list.adapter = RowAdapter()
        empty.text = footer()
    }

    /**
     * The resource id is 0 because getView builds its rows in code rather than inflating a layout.
     */
    private inner class RowAdapter : ArrayAdapter<Favorite>(this@FavoritesActivity, 0, favorites.items) {
        private val df = DateFormat.getDateInstance(DateFormat.SHORT)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused as they are; the child order (0 text, 1 US, 2 UK) is what
            // the getChildAt casts below depend on.
            val row = (convertView as? LinearLayout) ?: LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(10), dp(2), dp(10))
                addView(TextView(context).apply { textSize = 15f; setTextColor(Color.parseColor("#17181B")) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // two accent buttons (US / UK)
                addView(sayButton("🔊US"), LinearLayout.LayoutParams(dp(58), dp(48)))
                addView(sayButton("🔊UK"), LinearLayout.LayoutParams(dp(58), dp(48)))
            }
            val f = getItem(position)!!
            // Example: word "run" with IPA "/rʌn/" gives "★ run  /rʌn/"; a sentence gets a "❝ "
            // prefix and no IPA.
            val head = if (f.kind == "word") "★ ${f.text}" + (if (f.ipa.isNotEmpty()) "  ${f.ipa}" else "")
                       else "❝ ${f.text}"
            // Meaning and sentence are joined with " · ", and empty parts are skipped so no stray
            // separator appears.
            val sub = listOf(f.meaning, f.sentence).filter { it.isNotEmpty() }.joinToString("  ·  ")
            (row.getChildAt(0) as TextView).text = head + (if (sub.isNotEmpty()) "\n$sub" else "") +
                "\n" + df.format(Date(f.addedAt))
            (row.getChildAt(1) as Button).setOnClickListener { say(f, "us") }
            (row.getChildAt(2) as Button).setOnClickListener { say(f, "uk") }
            // The click listeners are reassigned on each bind, so a recycled row always speaks the
            // entry it is currently showing.
            return row
        }
    }
}
