/*
 * Builds two dialogs in code over a list of SavedPlace values. One lets the user delete places or
 * ask to add one. The other picks an ordered subset of places as route targets. All sizes go
 * through dp, scaled by screen density, and results leave only through the callbacks, after the
 * list dialog is dismissed. In the selection dialog, one mutable list of selected ids is the
 * shared state: taps edit it and refreshSelection redraws every row from it, so the list order is
 * the route order.
 */
package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import pl.allarix.model.SavedPlace
import java.util.Locale

/**
 * Dialogi zarządzania zapisanymi miejscami oraz wyboru celów trasy.
 */
object PlacesDialog {
    /** Pokazuje listę zapisanych miejsc z możliwością dodawania i usuwania. */
    fun showManagement(
        activity: Activity,
        places: List<SavedPlace>,
        onAdd: () -> Unit,
        onDelete: (SavedPlace) -> Unit,
    ): AlertDialog {
        // Used to turn dp values into pixels, e.g. density 2.0 makes dp(density, 12) equal 24 px.
        val density = activity.resources.displayMetrics.density
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(density, 12), dp(density, 8), dp(density, 12), dp(density, 8))
        }
        // With no places, a message replaces the rows, but the add button below is still appended,
        // so adding stays possible.
        if (places.isEmpty()) list.addView(TextView(activity).apply {
            text = "Nie zapisano jeszcze żadnego miejsca."; gravity = Gravity.CENTER; setPadding(dp(density, 8), dp(density, 24), dp(density, 8), dp(density, 24)); textSize = 16f
        }, matchWrap())
        // Declared lateinit because the click handlers below capture it before it is assigned.
        // They can only fire after show(), when it is already set.
        lateinit var dialog: AlertDialog
        places.forEach { place ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(density, 64)
            }
            row.addView(TextView(activity).apply {
                // Locale.US forces a dot as the decimal separator whatever the device locale, with
                // five decimals, e.g. 52.2297 becomes "52.22970".
                text = String.format(Locale.US, "%s\n%.5f, %.5f", place.name, place.latitude, place.longitude)
                textSize = 16f; setTypeface(typeface, Typeface.BOLD); setPadding(dp(density, 8), dp(density, 8), dp(density, 8), dp(density, 8))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(activity).apply {
                text = "USUŃ"; setTextColor(Color.rgb(255, 138, 128)); setOnClickListener {
                    // Only the confirming button closes the list and calls onDelete. The list
                    // itself is not updated in place, so showing the new state is up to the
                    // caller.
                    SettingsUi.dialogBuilder(activity).setTitle("Usunąć miejsce?").setMessage(place.name)
                        .setNegativeButton("ANULUJ", null).setPositiveButton("USUŃ") { _, _ -> dialog.dismiss(); onDelete(place) }.show()
                }
            }, LinearLayout.LayoutParams(dp(density, 98), dp(density, 56)))
            list.addView(row, matchWrap())
        }
        list.addView(Button(activity).apply {
            text = "+  DODAJ MIEJSCE"; textSize = 16f; setTypeface(typeface, Typeface.BOLD); minimumHeight = dp(density, 58)
            // The list dialog is dismissed before onAdd runs, so the caller starts from a closed
            // dialog.
            setOnClickListener { dialog.dismiss(); onAdd() }
        }, matchWrap())
        val title = TextView(activity).apply {
            text = "Lista miejsc"; textSize = 20f; setTextColor(SettingsUi.ACCENT); setPadding(dp(density, 24), dp(density, 20), dp(density, 24), dp(density, 12))
            // isAccessibilityHeading exists only from API 28 (P), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }
        // The ScrollView lets long lists scroll. The dialog is returned already shown, so the
        // caller can dismiss it later.
        dialog = SettingsUi.dialogBuilder(activity).setCustomTitle(title).setView(ScrollView(activity).apply { addView(list) })
            .setNegativeButton("POWRÓT", null).create()
        dialog.show(); return dialog
    }
    /**
     * Truncates toward zero, e.g. density 1.5 and v 98 give 147, while v 3 gives 4 rather than
     * 4.5.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    /**
     * Set-like selector: tapping a place appends it to the route (marked with a
     * 1-based order number) and tapping it again removes it.
     */
    fun showSelection(
        activity: Activity,
        places: List<SavedPlace>,
        selectedTargetIds: List<String>,
        onConfirm: (List<SavedPlace>) -> Unit,
    ) {
        val density = activity.resources.displayMetrics.density
        val placesById = places.associateBy { it.id }
        // Keeps only ids that match a place and drops repeats, keeping the first occurrence. E.g.
        // ["b","x","a","b"] with places a and b becomes ["b","a"], so b starts as target 1.
        val selectedIds = selectedTargetIds.filter { it in placesById }.distinct().toMutableList()
        // Maps place id to its button so refreshSelection can relabel every row. Insertion order
        // follows the places list.
        val rows = LinkedHashMap<String, Button>()

        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 12), dp(density, 8), dp(density, 12), dp(density, 8))
        }
        lateinit var dialog: AlertDialog
        if (places.isEmpty()) {
            list.addView(TextView(activity).apply {
                text = "Brak zapisanych miejsc. Dodaj je w Ustawienia → Lista miejsc."
                gravity = Gravity.CENTER
                setPadding(dp(density, 12), dp(density, 28), dp(density, 12), dp(density, 28))
                textSize = 17f
            }, matchWrap())
        } else {
            places.forEach { place ->
                list.addView(Button(activity).apply {
                    text = place.name
                    textSize = 18f
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                    setPadding(dp(density, 18), 0, dp(density, 18), 0)
                    minimumHeight = dp(density, 66)
                    isAllCaps = false
                    setTypeface(typeface, Typeface.BOLD)
                    setOnClickListener {
                        // Toggling by removal shifts later targets down. E.g. with [a,b,c]
                        // selected, tapping a leaves [b,c] and b becomes 1.
                        if (place.id in selectedIds) selectedIds.remove(place.id)
                        else selectedIds.add(place.id)
                        refreshSelection(rows, placesById, selectedIds)
                    }
                }.also { rows[place.id] = it }, matchWrap())
            }
        }
        // The first call shows the preselected numbers before the dialog appears.
        refreshSelection(rows, placesById, selectedIds)

        // Height fits 1 to 6 rows of 68 dp plus 16 dp, capped at 55% of screen height. E.g. 10
        // places at density 2 give (6*68+16)*2 = 848 px, if the screen is at least 1542 px tall.
        val listHeight = minOf(dp(density, places.size.coerceIn(1, 6) * 68 + 16), (activity.resources.displayMetrics.heightPixels * 0.55f).toInt())
        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(density, 12), dp(density, 8), dp(density, 12), dp(density, 8))
        }
        buttons.addView(Button(activity).apply {
            text = "KASUJ"; textSize = 16f; minimumHeight = dp(density, 58); setTypeface(typeface, Typeface.BOLD)
            // Clears every target but leaves the dialog open for a new choice.
            setOnClickListener { selectedIds.clear(); refreshSelection(rows, placesById, selectedIds) }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(density, 4) })
        buttons.addView(Button(activity).apply {
            text = "OK"; textSize = 16f; minimumHeight = dp(density, 58); setTypeface(typeface, Typeface.BOLD)
            setOnClickListener {
                // Turns ids into places in tap order, which is the route order. It is built before
                // dismissing so onConfirm receives a finished list.
                val selected = selectedIds.mapNotNull(placesById::get)
                dialog.dismiss()
                onConfirm(selected)
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(density, 4) })

        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The list gets a fixed height so the KASUJ/OK row below always stays visible.
        body.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight))
        body.addView(buttons, matchWrap())
        // The dialog has no buttons of its own. onConfirm is reached only through OK, so closing
        // it any other way leaves the route unchanged.
        dialog = SettingsUi.dialogBuilder(activity)
            .setTitle("Wybierz cele i ich kolejność").setView(body).create()
        dialog.show()
    }
    /**
     * Relabels every row from its index in selectedIds, e.g. index 1 gives "✓  2.  name". getValue
     * cannot fail here because every row key came from places.
     */
    private fun refreshSelection(rows: Map<String, Button>, placesById: Map<String, SavedPlace>, selectedIds: List<String>) {
        rows.forEach { (id, button) ->
            val place = placesById.getValue(id)
            val position = selectedIds.indexOfFirst { it == id }
            button.text = if (position >= 0) "✓  ${position + 1}.  ${place.name}" else place.name
            button.isActivated = position >= 0
            // Unselected rows are slightly dimmed, next to the activated state, to tell them
            // apart.
            button.alpha = if (position >= 0) 1f else 0.82f
            button.contentDescription = if (position >= 0) {
                "Cel numer ${position + 1}: ${place.name}. Dotknij, aby usunąć z trasy."
            } else {
                "${place.name}. Dotknij, aby dodać do trasy."
            }
        }
    }
    /**
     * Returns a new LayoutParams instance on every call, so views never share one.
     */
    private fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
