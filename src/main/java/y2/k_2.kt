package y2

/** A stage that needs a sort before it. */
class k_2
