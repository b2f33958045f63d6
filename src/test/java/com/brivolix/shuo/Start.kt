package com.brivolix.shuo

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): the stand-in backend rewrites a sentence, its English and a word of it are
 * saved as the keyboard saves them, and FavoritesActivity is launched from the manifest. Prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun favoritesScreen() {
        val ctx = RuntimeEnvironment.getApplication()
        val backend = Backend(emptyMap()).also { it.serveFor(ctx) }
        val api = Api(ctx)
        val r = api.rewrite(System.getProperty("say") ?: "i would like a cup of tea") { _, _ -> }
        val word = r.english.split(" ").maxBy { it.length }.trim('.')
        val card = api.wordCard(word, r.english, r.sig)
        Favorites(ctx).add(Favorite("word", word, r.english, card.ipaUS, card.meaning, nowMs(), r.sig))
        Favorites(ctx).add(Favorite("sentence", r.english, "", "", "", nowMs(), r.sig))

        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.list)
        println("== ${screen.title}")
        for (i in 0 until list.adapter.count) {
            println(((list.adapter.getView(i, null, list) as LinearLayout).getChildAt(0) as TextView).text)
            println("   [🔊US] [🔊UK]")
        }
        println("-- " + screen.findViewById<TextView>(R.id.empty).text)
        println("   [Share] [Close]")
        backend.server.shutdown()
    }
}
