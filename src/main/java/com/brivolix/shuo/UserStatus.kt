package com.brivolix.shuo

/** The account as the server reports it; [remaining] = rewrites left. */
data class UserStatus(val username: String, val isVip: Boolean, val remaining: Int)
