package com.brivolix.shuo

import android.content.Context

/** The app's settings, kept in SharedPreferences. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("shuo", Context.MODE_PRIVATE)

    /** The backend; a stored "server" setting points the app at another one. */
    val server: String get() = sp.getString("server", null) ?: BuildConfig.DEFAULT_SERVER

    /** The identity sent as X-IME-UID: a login token, or the cookie of an anonymous trial device. */
    var token: String
        get() = sp.getString("token", "")!!
        set(v) = sp.edit().putString("token", v).apply()

    var username: String
        get() = sp.getString("username", "")!!
        set(v) = sp.edit().putString("username", v).apply()

    /** Only a login stores a username. */
    val signedIn: Boolean get() = username.isNotEmpty()
}
