/*
 * Acts as a no-argument function whose result depends on kind: 0 calls reportFullyDrawn on source
 * and returns null, 1 rebuilds the stage list of a b0_2 so it holds an o_2 and every o_2 carries a
 * "__name__" ordering, and any other value collects the h() results of a c_2 into a set. Each
 * branch casts source to its own type, so kind and source must be paired by the caller.
 */
package app.util.supplier

import V.x_2

import q2.b0_2

import y2.c_2
import y2.f_2
import y2.k_2
import y2.l_2
import y2.m_2
import y2.o_2

class SwitchSupplier(
    private val source: Any?,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The cast throws ClassCastException if source has another type.
                val activity = source as x_2
                activity.reportFullyDrawn()
                return null
            }
            1 -> {
                val constraints = source as b0_2

                // Turns true once an o_2 is emitted, either o_2.d inserted before a k_2 or one
                // taken from the input, after which no further o_2.d is added. Example: [k_2, o_2]
                // gives [o_2.d, k_2, o_2 with "__name__" appended].
                var hasSort = false
                return buildList {
                    for (stage in constraints.c) {
                        if (stage is k_2) {
                            // A default sort has to come before this stage
                            if (!hasSort) {
                                add(o_2.d)
                                hasSort = true
                            }
                            add(stage)
                        } else if (stage is o_2) {
                            var hasNameOrdering = false
                            for (ordering in stage.c) {
                                if ((ordering.a as? f_2)?.b == "__name__") {
                                    hasNameOrdering = true
                                    break
                                }
                            }
                            if (!hasNameOrdering) {
                                // Append an ascending "__name__" ordering as a tie-breaker
                                add(o_2(stage.c + m_2(f_2.c, l_2.ASCENDING), stage.b))
                            } else {
                                add(stage)
                            }
                            hasSort = true
                        } else {
                            add(stage)
                        }
                    }

                    // Covers inputs with neither k_2 nor o_2, including an empty c, which yields
                    // just [o_2.d].
                    if (!hasSort) {
                        add(o_2.d)
                    }
                }
            }
            else -> {
                val group = source as c_2
                val ids = group.c.map { item ->
                    item.h()
                }
                // Equal h() values collapse into one entry; an empty c gives an empty set.
                return ids.toHashSet()
            }
        }
    }
}
