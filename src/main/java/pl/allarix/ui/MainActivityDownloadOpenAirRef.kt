/*
 * Binds a MainActivity to a one-argument function whose argument is itself a callback taking a
 * Result of AirspaceDataset; invoking it passes that callback straight on to
 * downloadAndImportOpenAir.
 */
package pl.allarix.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pl.allarix.airspace.AirspaceDataset

private class MainActivityDownloadOpenAirRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "downloadAndImportOpenAir",
    "downloadAndImportOpenAir(Lkotlin/jvm/functions/Function1;)V",
    0
), Function1<(Result<AirspaceDataset>) -> Unit, Unit> {
    override fun invoke(onResult: (Result<AirspaceDataset>) -> Unit) {
        (receiver as MainActivity).downloadAndImportOpenAir(onResult)
    }
}
