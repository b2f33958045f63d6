/*
 * Keeps the saved words and sentences in memory and mirrors them to favorites.json in the app's
 * files directory. The constructor loads the file once, and every change rewrites the whole file
 * through save(). items is a read-only view of that same list, so callers see changes at once and
 * can index rows by position. Entries are kept newest first, de-duplicated by kind plus
 * case-insensitive text, and can also be exported as Markdown.
 */
package com.brivolix.shuo

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persisted favorites: words and sentences. Backed by favorites.json;
 *  rendered/shared by [FavoritesActivity]. */
class Favorites(ctx: Context) {
    private val file = File(ctx.filesDir, "favorites.json")
    private val mutableItems = mutableListOf<Favorite>()
    /**
     * A read-only view of mutableItems, not a copy, so adds and removals show through it
     * immediately.
     */
    val items: List<Favorite> get() = mutableItems

    init {
        try {
            if (file.exists()) {
                // Any failure, such as unreadable JSON or a non-object entry, is swallowed; items
                // parsed before the failure stay loaded.
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // optString and optLong give "" and 0 for missing keys, so entries written
                    // without a "sig" load with an empty sig.
                    mutableItems += Favorite(
                        o.optString("kind"), o.optString("text"), o.optString("sentence"),
                        o.optString("ipa"), o.optString("meaning"), o.optLong("addedAt"),
                        o.optString("sig"),
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun save() {
        val arr = JSONArray()
        for (f in mutableItems) {
            arr.put(
                JSONObject().put("kind", f.kind).put("text", f.text)
                    .put("sentence", f.sentence).put("ipa", f.ipa)
                    .put("meaning", f.meaning).put("addedAt", f.addedAt)
                    .put("sig", f.sig)
            )
        }
        // The full list is rewritten on each change; a write failure propagates to add or removeAt
        // after memory has already changed.
        file.writeText(arr.toString())
    }

    /**
     * kind must match exactly, while text is compared ignoring case.
     */
    fun contains(kind: String, text: String) =
        items.any { it.kind == kind && it.text.equals(text, true) }

    /** Add, de-duped by kind+text (case-insensitive). A duplicate may be
     *  *upgraded*: a favorite saved without an audio sig gains it when the
     *  same item is saved again with one (returns true), without overwriting
     *  an item that already has audio. */
    fun add(f: Favorite): Boolean {
        val i = mutableItems.indexOfFirst { it.kind == f.kind && it.text.equals(f.text, true) }
        if (i >= 0) {
            // Example: stored "Hello" with sig "" and an incoming "hello" with sig "abc" leave one
            // entry "Hello" with sig "abc", keeping its position and addedAt; the stored sentence
            // survives unless it is empty.
            if (mutableItems[i].sig.isEmpty() && f.sig.isNotEmpty()) {
                mutableItems[i] = mutableItems[i].copy(
                    sig = f.sig,
                    sentence = mutableItems[i].sentence.ifEmpty { f.sentence },
                )
                save()
                return true
            }
            return false
        }
        // Inserting at 0 shifts every existing index by one, which the activity's position-based
        // lookups rely on after re-rendering.
        mutableItems.add(0, f) // newest first
        save()
        return true
    }

    fun removeAt(i: Int) {
        // An out-of-range index is ignored and nothing is written.
        if (i in mutableItems.indices) {
            mutableItems.removeAt(i)
            save()
        }
    }

    /**
     * Words come first, then sentences, each in stored (newest-first) order; entries of any other
     * kind are left out, and the text is not escaped for Markdown.
     */
    fun markdown(): String {
        val b = StringBuilder("# Shuo favorites\n\n## Words\n\n")
        for (f in items.filter { it.kind == "word" }) {
            b.append("- **").append(f.text).append("**")
            if (f.ipa.isNotEmpty()) b.append(' ').append(f.ipa)
            if (f.meaning.isNotEmpty()) b.append(" — ").append(f.meaning)
            if (f.sentence.isNotEmpty()) b.append("\n  > ").append(f.sentence)
            b.append('\n')
        }
        b.append("\n## Sentences\n\n")
        for (f in items.filter { it.kind == "sentence" }) {
            b.append("- ").append(f.text).append('\n')
        }
        return b.toString()
    }
}
