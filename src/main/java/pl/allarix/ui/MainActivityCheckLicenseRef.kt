/*
 * Turns a MainActivity into a no-argument callback that calls checkLicenseAtStartup when invoked.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityCheckLicenseRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "checkLicenseAtStartup",
    "checkLicenseAtStartup()V",
    0
), Function0<Unit> {
    /**
     * The receiver is typed Any, so a receiver of another type fails with ClassCastException here,
     * at call time.
     */
    override fun invoke() {
        (receiver as MainActivity).checkLicenseAtStartup()
    }
}
