package y2

/** One ordering: by [a] in [direction]. */
data class m_2(val a: Any?, val direction: l_2)
