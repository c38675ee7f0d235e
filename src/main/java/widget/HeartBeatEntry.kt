package widget

/** The stored heartbeat dates of one source. */
data class HeartBeatEntry(val name: String, val dates: List<String>)
