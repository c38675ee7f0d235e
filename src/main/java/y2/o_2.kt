package y2

/** A sort stage: its orderings [c], in order, and [b], which a rebuilt stage keeps. */
class o_2(val c: Array<m_2>, val b: Any?) {
    companion object {
        /** The default sort: by document name, ascending. */
        val d = o_2(arrayOf(m_2(f_2.c, l_2.ASCENDING)), null)
    }
}
