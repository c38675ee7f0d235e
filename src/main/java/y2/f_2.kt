package y2

/** A field, by its name [b]. */
data class f_2(val b: String) {
    companion object {
        /** The document name field. */
        val c = f_2("__name__")
    }
}
