package com.brivolix.shuo

/** A finished rewrite; [sig] signs [english] for read-aloud and word cards. */
data class RewriteResult(val english: String, val alternative: String, val sig: String)
