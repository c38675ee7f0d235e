package y2

/** A group of items [c], each giving its id through [Item.h]. */
class c_2(val c: List<Item>) {
    fun interface Item {
        fun h(): Any?
    }
}
