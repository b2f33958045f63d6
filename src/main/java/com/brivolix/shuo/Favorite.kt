package com.brivolix.shuo

/**
 * A word (kind="word": text=the word, sentence=the sentence it was saved from,
 * ipa=IPA, meaning=its meaning) or a sentence (kind="sentence": text=the sentence).
 * [sig] — audio signature used for read-aloud; empty when saved before
 * read-aloud existed.
 */
data class Favorite(
    val kind: String,
    val text: String,
    val sentence: String,
    val ipa: String,
    val meaning: String,
    val addedAt: Long,
    val sig: String = "",
)
