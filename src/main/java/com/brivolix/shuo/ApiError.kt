package com.brivolix.shuo

/** A server/API failure surfaced to the user (code = HTTP status, 0 = none). */
class ApiError(message: String, val code: Int = 0) : Exception(message)
