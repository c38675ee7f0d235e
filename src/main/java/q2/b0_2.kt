package q2

/** A query's stages, in order. */
class b0_2(val c: List<Any>)
