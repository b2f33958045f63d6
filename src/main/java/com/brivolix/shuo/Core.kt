package com.brivolix.shuo

import java.security.MessageDigest
import java.util.Date

fun nowMs(): Long = Date().time

/**
 * Straightens smart quotes, trims, and collapses whitespace runs to single spaces.
 */
fun ttsNormalize(text: String): String =
    text.replace('\u2018', '\'').replace('\u2019', '\'')
        .replace('\u201C', '"').replace('\u201D', '"')
        .trim().replace(Regex("\\s+"), " ")

/** sha1(`${accent}|${ttsNormalize(text)}`) as lowercase hex. */
@OptIn(ExperimentalStdlibApi::class)
fun ttsKey(text: String, accent: String): String {
    // Text that differs only in spacing or quote style maps to the same key. Example: accent "us"
    // and " a  b" hash "us|a b".
    val md = MessageDigest.getInstance("SHA-1")
    return md.digest("$accent|${ttsNormalize(text)}".toByteArray()).toHexString()
}
