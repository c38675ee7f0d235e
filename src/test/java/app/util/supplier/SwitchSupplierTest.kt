/*
 * Robolectric tests of SwitchSupplier, whose integer kind selects what invoking it does. Kind 0
 * reports an activity fully drawn. Kind 1 normalises a query's stages so that a sort is present
 * and ends with the document-name ordering. Other kinds collect item ids into a set. Two further
 * tests check ViewModelExtras copying and WindowInsetsProvider.
 */
package app.util.supplier

import V.x_2
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.viewmodel.extras.ViewModelExtras
import insets.WindowInsetsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import q2.b0_2
import y2.c_2
import y2.f_2
import y2.k_2
import y2.l_2
import y2.m_2
import y2.o_2

@RunWith(RobolectricTestRunner::class)
class SwitchSupplierTest {

    /**
     * Runs kind 1 on a b0_2 that holds the given stages, and casts the result to a list.
     */
    private fun stages(vararg stages: Any) = SwitchSupplier(b0_2(stages.toList()), 1)() as List<*>

    @Test
    fun kindZeroReportsTheActivityFullyDrawn() {
        val activity = Robolectric.buildActivity(x_2::class.java).setup().get()
        assertNull(SwitchSupplier(activity, 0)())
        assertTrue(shadowOf(activity).reportFullyDrawn)
    }

    @Test
    fun kindOneNormalisesTheSortStages() {
        val stage = k_2()
        val byName = m_2(f_2.c, l_2.ASCENDING)
        val byPrice = m_2(f_2("price"), l_2.ASCENDING)
        // A stage that needs a sort gets the default sort inserted before it, while a plain string
        // gets it appended after.
        assertEquals(listOf(o_2.d, stage), stages(stage))
        assertEquals(listOf("filtre", o_2.d), stages("filtre"))

        // A sort that already ends with the name ordering comes back as the same list.
        val named = o_2(arrayOf(byName), null)
        assertEquals(listOf(named), stages(named))

        // A sort by price alone gets the name ordering appended; its b value "limite" and the
        // following stage are kept as they were.
        val result = stages(o_2(arrayOf(byPrice), "limite"), stage)
        val sort = result[0] as o_2
        assertEquals(listOf(byPrice, byName), sort.c.asList())
        assertEquals("limite", sort.b)
        assertSame(stage, result[1])
        assertEquals(2, result.size)
    }

    @Test
    fun otherKindsGiveTheSetOfIds() {
        // The duplicate id "a" collapses, so the set has two entries.
        val items = c_2(listOf(c_2.Item { "a" }, c_2.Item { "b" }, c_2.Item { "a" }))
        assertEquals(setOf("a", "b"), SwitchSupplier(items, 2)())
    }

    @Test
    fun viewModelExtrasKeepInitialEntriesAndTakeNewOnes() {
        val initialKey = object : CreationExtras.Key<String> {}
        val newKey = object : CreationExtras.Key<Int> {}
        val initial = MutableCreationExtras().apply { set(initialKey, "initial") }
        val extras = ViewModelExtras(initial)
        extras[newKey] = 2
        assertEquals("initial", extras[initialKey])
        assertEquals(2, extras[newKey])
        assertNull(initial[newKey])
    }

    @Test
    fun windowInsetsOfTheCurrentWindow() {
        assertNotNull(WindowInsetsProvider.getInsets(RuntimeEnvironment.getApplication()).toWindowInsets())
    }
}
