/*
 * Checks the add rules, last-first order, markdown and removal of Favorites, reading back through
 * new instances to show each change was saved.
 */
package com.brivolix.shuo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun rules() {
        val f = Favorites(ctx)
        assertTrue(f.add(Favorite("sentence", "See you.", "", "", "", 1)))
        assertTrue(f.add(Favorite("word", "Tea", "Tea, please.", "tiː", "a drink", 2)))
        assertTrue(f.add(Favorite("sentence", "Hi.", "", "", "", 3, "s1")))
        // A word already saved, matched ignoring case, is not added again.
        assertFalse(f.add(Favorite("word", "tea", "", "", "", 4)))
        // Such a duplicate that carries a sig, when the saved word has none, returns true and only
        // sets that sig. Text, sentence and place stay.
        assertTrue(f.add(Favorite("word", "TEA", "Other.", "", "", 5, "s2")))
        // Once a sig is stored, another one is refused.
        assertFalse(f.add(Favorite("word", "tea", "", "", "", 6, "s3")))
        assertTrue(f.contains("word", "tEa"))
        assertFalse(f.contains("sentence", "tea"))
        // An index past the end changes nothing and does not throw.
        f.removeAt(7)

        val kept = Favorites(ctx).items
        assertEquals(listOf("Hi.", "Tea", "See you."), kept.map { it.text })
        assertEquals(Favorite("word", "Tea", "Tea, please.", "tiː", "a drink", 2, "s2"), kept[1])
        assertEquals("# Shuo favorites\n\n## Words\n\n- **Tea** tiː — a drink\n  > Tea, please.\n\n" +
            "## Sentences\n\n- Hi.\n- See you.\n", f.markdown())

        f.removeAt(0)
        assertEquals(listOf("Tea", "See you."), Favorites(ctx).items.map { it.text })
    }
}
