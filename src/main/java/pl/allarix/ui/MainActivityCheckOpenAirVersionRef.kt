/*
 * Binds a MainActivity to a one-argument function whose argument is a callback taking a Result of
 * OpenAirVersionCheck; invoking it passes that callback straight on to checkOpenAirVersion.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.airspace.OpenAirVersionCheck

private class MainActivityCheckOpenAirVersionRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "checkOpenAirVersion",
    "checkOpenAirVersion(Lkotlin/jvm/functions/Function1;)V",
    0
), Function1<(Result<OpenAirVersionCheck>) -> Unit, Unit> {
    override fun invoke(onResult: (Result<OpenAirVersionCheck>) -> Unit) {
        (receiver as MainActivity).checkOpenAirVersion(onResult)
    }
}
