/*
 * Orders elements, which must be Pairs, by their second component compared as a Double; any other
 * element type throws ClassCastException.
 */
package pl.allarix.voice

import kotlin.comparisons.compareValues

class PilotWarningComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val (_, aValue) = a as Pair<*, *>
        val (_, bValue) = b as Pair<*, *>
        return compareValues(
            (aValue as Number).toDouble(),
            (bValue as Number).toDouble()
        )
    }
}
