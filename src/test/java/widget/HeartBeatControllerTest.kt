/*
 * Tests of HeartBeatController on a Preferences store named "test". They cover the once-per-day
 * recording check, collecting and pruning per-source heartbeat dates, and ActionCallback kind 0.
 */
package widget

import androidx.datastore.preferences.core.stringSetPreferencesKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeartBeatControllerTest {
    private val controller = HeartBeatController(RuntimeEnvironment.getApplication(), "test")
    /**
     * Milliseconds in a day, so any multiple of it is midnight UTC.
     */
    private val day = 86_400_000L

    private fun sourceKey(name: String) = stringSetPreferencesKey(name)

    @Test
    fun shouldRecordOncePerUtcDay() {
        val key = HeartBeatController.globalKey
        // 10 days plus 1 s is due. 10 days plus 86,399 s is still the same UTC day, so it is
        // refused. 11 days is the next midnight, and that time is stored.
        assertTrue(controller.shouldRecord(key, 10 * day + 1000))
        assertFalse(controller.shouldRecord(key, 10 * day + 86_399_000))
        assertTrue(controller.shouldRecord(key, 11 * day))
        assertEquals(11 * day, controller.storage.read(key))
    }

    @Test
    fun collectHeartBeatsReturnsPastDaysAndCleansThemUp() {
        val today = controller.formatDate(System.currentTimeMillis())
        controller.storage.write(HeartBeatController.countKey, 3)
        controller.storage.edit {
            it[sourceKey("a")] = setOf(today, "2020-01-01", "2020-01-02")
            it[sourceKey("b")] = setOf(today)
            it[sourceKey("c")] = setOf("2020-01-03")
        }
        // Only past dates are returned, so b gives no entry. Afterwards each source keeps only
        // today's date, c has none left and is removed, and countKey stays.
        val entries = controller.collectHeartBeats().associate { it.name to it.dates.toSet() }
        assertEquals(mapOf("a" to setOf("2020-01-01", "2020-01-02"), "c" to setOf("2020-01-03")), entries)
        assertEquals(
            mapOf(Pair(HeartBeatController.countKey, 3L), Pair(sourceKey("a"), setOf(today)), Pair(sourceKey("b"), setOf(today))),
            controller.storage.readAll()
        )
    }

    @Test
    fun actionCallbackStoresTheLastUsedDateAndRemovesItsHeartBeat() {
        controller.storage.edit {
            it[sourceKey("a")] = setOf("2020-01-01", "2020-01-02")
            it[sourceKey("c")] = setOf("2020-01-03")
        }
        // Each kind-0 call stores its date as lastUsedDate, with the later call winning, and
        // removes that date from the sources. c loses its only date and goes, a loses 2020-01-01,
        // and removing 1999-12-31 changes nothing.
        controller.storage.edit(ActionCallback(0, controller, "2020-01-03"))
        controller.storage.edit(ActionCallback(0, controller, "2020-01-01"))
        controller.storage.edit { controller.removeHeartBeat(it, "1999-12-31") }
        assertEquals(
            mapOf(Pair(HeartBeatController.lastUsedDateKey, "2020-01-01"), Pair(sourceKey("a"), setOf("2020-01-02"))),
            controller.storage.readAll()
        )
    }
}
