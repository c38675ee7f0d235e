package y2

/** Sort directions. */
enum class l_2 {
    ASCENDING
}
