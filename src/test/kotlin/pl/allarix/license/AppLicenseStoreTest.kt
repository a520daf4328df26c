/*
 * Checks AppLicenseStore's offline rules and DeviceIdentity under Robolectric. Each test saves a
 * result for this device with a fixed check time and asks canUseOffline at chosen instants. The
 * answer depends on the saved result, its expiry and the check time.
 */
package pl.allarix.license

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLicenseStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds; with a fixed checkedAt, every boundary is an exact instant.
     */
    private val hour = 60L * 60L * 1000L
    private val checkedAt = 1_000_000_000_000L

    /**
     * expiresAt defaults to 0, which the first test shows does not limit offline use.
     */
    private fun result(allowed: Boolean, expiresAt: Long = 0L) =
        AppLicenseResult(DeviceIdentity.id(context), allowed, if (allowed) "active" else "denied", expiresAt, "")

    @Test
    fun offlineUseLastsSeventyTwoHoursAfterAnAllowedCheck() {
        val store = AppLicenseStore(context)
        assertFalse(store.canUseOffline(checkedAt))
        store.save(result(allowed = true), checkedAt)
        // The 72-hour window is inclusive: checkedAt + 259 200 000 ms passes, and one millisecond
        // later does not.
        assertTrue(store.canUseOffline(checkedAt + 72 * hour))
        assertFalse(store.canUseOffline(checkedAt + 72 * hour + 1))
        // A refusal ends offline use at once.
        store.save(result(allowed = false), checkedAt)
        assertFalse(store.canUseOffline(checkedAt + 1))
    }

    @Test
    fun offlineUseStopsAtTheLicenceExpiry() {
        val store = AppLicenseStore(context)
        store.save(result(allowed = true, expiresAt = checkedAt + 10 * hour), checkedAt)
        assertTrue(store.canUseOffline(checkedAt + 10 * hour - 1))
        // The expiry instant itself is already refused.
        assertFalse(store.canUseOffline(checkedAt + 10 * hour))
        // The check time must be known.
        store.save(result(allowed = true), 0L)
        assertFalse(store.canUseOffline(checkedAt))
    }

    @Test
    fun deviceIdIsStableAndHashed() {
        val id = DeviceIdentity.id(context)
        // The id is a fixed prefix plus 32 lowercase hex digits, and repeated calls return the
        // same value.
        assertTrue(Regex("fmpg-[0-9a-f]{32}").matches(id))
        assertEquals(id, DeviceIdentity.id(context))
    }
}
