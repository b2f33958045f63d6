package com.brivolix.shuo

/**
 * Server-Sent Events, fed line by line as they arrive. `event:` names the event ("message" when
 * none), `data:` lines are joined by "\n", lines starting with ":" are comments. An event is
 * dispatched at a blank line and at [end], when it has data.
 */
class SseParser(private val onEvent: (event: String, data: String) -> Unit) {
    private var event = ""
    private val data = mutableListOf<String>()

    fun line(line: String) {
        if (line.isEmpty()) return end()
        if (line.startsWith(":")) return
        val field = line.substringBefore(':')
        val value = line.substringAfter(':', "").removePrefix(" ")
        when (field) {
            "event" -> event = value
            "data" -> data += value
        }
    }

    fun end() {
        if (data.isNotEmpty()) onEvent(event.ifEmpty { "message" }, data.joinToString("\n"))
        event = ""
        data.clear()
    }
}
