/*
 * Two-step dialog flow for the landing-approach helper: first an explanatory notice, then the two
 * approach slots with preview and configure buttons and a voice toggle. Both steps need a saved
 * landing site in the repository's current settings and quietly do nothing without one. Both
 * buttons start LandingApproachActivity with the slot number; preview also sets a preview flag.
 */
package pl.allarix.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import pl.allarix.data.FlightRepository

object LandingApproachDialogs {
    fun show(activity: Activity, repository: FlightRepository) {
        if (repository.current().settings.savedStart == null) return
        SettingsUi.dialogBuilder(activity)
            .setTitle("ILS — pomocnik podejścia")
            .setMessage("Zapiszesz dwa kierunki podejścia do lądowiska, ich szerokość i profil wysokości. W widoku LĄDOWANIE znaczniki pokażą odchylenie od ustawionej osi.\n\nTo orientacyjna wizualizacja GPS, nie certyfikowany ILS. Nie sprawdza przeszkód, terenu ani wiatru i nie potwierdza bezpieczeństwa lądowania. Wysokość jest liczona względem zapisanej wysokości lądowiska.\n\nOpadanie ponad 1,8 m/s wyróżniamy na czerwono jako przekroczenie ustawionego progu.")
            .setNegativeButton("ANULUJ", null)
            .setPositiveButton("DALEJ") { _, _ -> showProfiles(activity, repository) }
            .show()
    }

    private fun showProfiles(activity: Activity, repository: FlightRepository) {
        // Settings are read again when DALEJ is pressed, so this step sees the state current at
        // that moment.
        val landing = repository.current().settings.savedStart ?: return
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 12, 16, 12) }
        val builder = SettingsUi.dialogBuilder(activity).setTitle("Zapisane podejścia")
        val scroll = ScrollView(activity).apply { addView(content) }
        // The dialog is created before the rows so each button's click handler can dismiss it
        // before starting the activity.
        val dialog = builder.setView(scroll).setNegativeButton("POWRÓT", null).create()
        for (slot in 1..2) {
            val profile = repository.current().settings.landingApproaches.firstOrNull { it.slot == slot }
            // Three states: no profile in this slot, a profile matching the saved landing, or one
            // whose matches(landing) check fails.
            val status = if (profile == null) "nie skonfigurowano" else if (profile.matches(landing)) "zapisany" else "zmieniono lądowisko, skonfiguruj ponownie"
            val title = TextView(activity).apply { text = "ILS $slot — $status"; textSize = 16f; setPadding(8, 16, 8, 4) }
            content.addView(title)
            val row = LinearLayout(activity)
            val preview = Button(activity).apply {
                // Preview is enabled only for a matching profile. The text color is set after
                // isEnabled so it follows the final state.
                text = "PODGLĄD"; isEnabled = profile?.matches(landing) == true
                setTextColor(if (isEnabled) SettingsUi.ACCENT else 0xff888888.toInt())
                setOnClickListener {
                    dialog.dismiss()
                    activity.startActivity(Intent(activity, LandingApproachActivity::class.java).putExtra("slot", slot).putExtra("preview", true))
                }
            }
            // Configure stays enabled in every state, so an empty or outdated slot can always be
            // set up.
            val configure = Button(activity).apply {
                text = "KONFIGURUJ"; setOnClickListener {
                    dialog.dismiss()
                    activity.startActivity(Intent(activity, LandingApproachActivity::class.java).putExtra("slot", slot))
                }
            }
            // Zero width with weight 1 splits the row evenly between the two buttons.
            row.addView(preview, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(configure, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            content.addView(row)
        }
        val voice = CheckBox(activity).apply { text = "Komunikaty wysokości podczas podejścia"; isChecked = repository.current().settings.landingApproachVoiceEnabled }
        // Each change is written straight to the repository, whichever way the dialog is later
        // closed.
        voice.setOnCheckedChangeListener { _, checked -> repository.setLandingApproachVoiceEnabled(checked) }
        content.addView(voice)
        content.addView(TextView(activity).apply { text = "Wymagają włączonej nawigacji głosowej. Co 3 sekundy odczytywana jest aktualna wysokość w metrach nad lądowiskiem — sama liczba, bez komunikatów kierunku."; textSize = 12f; setPadding(8, 4, 8, 8) })
        dialog.show()
    }
}
