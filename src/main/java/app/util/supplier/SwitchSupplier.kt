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
        // Any kind other than 0 or 1 takes the else branch.
        when (kind) {
            0 -> {
                // The unchecked cast throws ClassCastException if source has another type.
                val activity = source as x_2
                activity.reportFullyDrawn()
                return null
            }
            1 -> {
                val constraints = source as b0_2

                var hasFilter = false
                return buildList {
                    for (filter in constraints.c) {
                        if (filter is k_2) {
                            // A default sort has to come before this stage
                            if (!hasFilter) {
                                add(o_2.d)
                                hasFilter = true
                            }
                            add(filter)
                        } else if (filter is o_2) {
                            var added = false
                            val subfilters = filter.c
                            for (subfilter in subfilters) {
                                // Entries whose a is not f_2 never count as a match.
                                if ((subfilter.a as? f_2)?.b == "__name__") {
                                    added = true
                                    break
                                }
                            }
                            if (!added) {
                                // Append an ascending "__name__" ordering as a tie-breaker
                                val subfilters = filter.c.asList() + m_2(f_2.c, l_2.ASCENDING)
                                add(o_2(subfilters.toTypedArray(), filter.b))
                            } else {
                                add(filter)
                            }
                            hasFilter = true
                        } else {
                            add(filter)
                        }
                    }

                    // With no k_2 or o_2 entries, the default goes last.
                    if (!hasFilter) {
                        add(o_2.d)
                    }
                }
            }
            else -> {
                val innerFilters = source as c_2
                val validIds = innerFilters.c.map { filter ->
                    filter.h()
                }
                // Equal h() results collapse into one entry.
                return validIds.toHashSet()
            }
        }
    }
}
