/*
 * Builds the app's settings menu as a chain of Android AlertDialogs: a top-level menu whose
 * buttons open one form dialog per topic (general and camera, quick messages, headset voice
 * features, flight recording, tests and airspaces). Each form reads its starting values once from
 * the FlightSnapshot given by the caller and builds plain widgets. Only when a confirm or action
 * button is pressed does it read those widgets back, validate them and pass the values to
 * callbacks supplied by the caller. The one exception is camera options, which are loaded and
 * saved here through CameraOptionsStore. Positive buttons are rewired inside each dialog's show
 * listener, so a failed validation leaves the form open. Shared helpers at the bottom build
 * layouts, inputs, seek-bar listeners and pixel, number and date formatting.
 */
package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import pl.allarix.R
import pl.allarix.airspace.AirspaceDataset
import pl.allarix.airspace.AirspaceFileInfo
import pl.allarix.airspace.OpenAirVersionCheck
import pl.allarix.calculations.AltitudeAccuracyDisplay
import pl.allarix.media.CameraOptions
import pl.allarix.media.CameraOptionsStore
import pl.allarix.media.CameraOrientation
import pl.allarix.model.FlightMapMode
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.FlightSummary
import pl.allarix.persistence.SettingsStore
import pl.allarix.voice.VoiceRoomNames

/**
 * Holds no state of its own between calls: every show builds fresh views, and all values flow in
 * through the snapshot provider and out through the callbacks.
 */
object SettingsDialog {

    /**
     * The stop-speed SeekBar covers 5..40 km/h by storing speed minus the minimum as its progress,
     * so its max is 35.
     */
    private const val MAX_FLIGHT_STOP_SPEED_KMH = 40
    private const val MIN_FLIGHT_STOP_SPEED_KMH = 5

    /**
     * Quick-message editors are created in exactly this number; stored lists that are shorter or
     * longer are padded with blanks or cut to it.
     */
    private const val QUICK_MESSAGE_COUNT = 8
    private const val QUICK_MESSAGE_MAX_LENGTH = 80
    /**
     * Normal warning radius slider: 100..500 m in 10 m steps, so its progress runs 0..40 and
     * progress 15 means 250 m.
     */
    private const val MIN_VOICE_WARNING_DISTANCE_METERS = 100
    private const val MAX_VOICE_WARNING_DISTANCE_METERS = 500
    private const val VOICE_WARNING_DISTANCE_STEP_METERS = 10
    /**
     * Normal warning repeat slider: 20..200 s in 10 s steps, giving progress 0..18.
     */
    private const val MIN_VOICE_WARNING_INTERVAL_SECONDS = 20
    private const val MAX_VOICE_WARNING_INTERVAL_SECONDS = 200
    private const val VOICE_WARNING_INTERVAL_STEP_SECONDS = 10
    /**
     * Urgent warning repeat slider: 10..100 s in 10 s steps, giving progress 0..9.
     */
    private const val MIN_VOICE_URGENT_WARNING_INTERVAL_SECONDS = 10
    private const val MAX_VOICE_URGENT_WARNING_INTERVAL_SECONDS = 100
    private const val VOICE_URGENT_WARNING_INTERVAL_STEP_SECONDS = 10
    /**
     * The urgent radius has no minimum offset: progress × 10 gives metres from 0 m, and the upper
     * limit follows the normal radius at run time.
     */
    private const val VOICE_URGENT_WARNING_DISTANCE_STEP_METERS = 10

    /**
     * Builds and shows the top-level menu and returns it already shown. The onSaveGeneral
     * arguments come in this order: pilot name, show on live map, hide own position, show own
     * trail, record flights, record nearby pilots, auto view switch, switch distance, stop speed,
     * transparency and ground retention minutes. onSaveVoiceNavigation gets: navigation, warnings,
     * radius, interval, urgent flag, urgent radius and urgent interval. onSaveAirspaceSettings
     * gets: borders, fill, info, metres, hatch and hide from FL95.
     */
    fun show(
        activity: Activity,
        snapshotProvider: () -> FlightSnapshot,
        onSaveGeneral: (
            String,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Double,
            Int,
            Int,
            Int,
        ) -> Unit,
        onSaveLanding: (Double, Boolean) -> Unit,
        onSaveRecording: (Boolean, Boolean) -> Unit,
        onConfigureIls: () -> Unit,
        additionalOptionsEnabled: Boolean,
        onSaveRadarGrid: (Boolean) -> Unit,
        onSaveFlightMapMode: (FlightMapMode) -> Unit,
        onSaveQuickMessages: (List<String>) -> Unit,
        onSaveDemoPilots: (Boolean) -> Unit,
        onClearGroundPilots: () -> Int,
        onSaveVoiceNavigation: (
            Boolean,
            Boolean,
            Int,
            Int,
            Boolean,
            Int,
            Int,
        ) -> Unit,
        onSaveVoiceGroup: (Boolean, String) -> Unit,
        onSaveStartFromGps: () -> Boolean,
        onPreviewLanding: () -> Unit,
        onOpenPlaces: () -> Unit,
        onToggleTestFlight: () -> Boolean,
        onOpenFlightsInEarth: () -> Unit,
        onGenerateImage: () -> Unit,
        onGenerateVideo: () -> Unit,
        airspaceFileInfoProvider: () -> AirspaceFileInfo?,
        onSaveAirspaceSettings: (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
        onImportOpenAir: () -> Unit,
        onDownloadOpenAir: ((Result<AirspaceDataset>) -> Unit) -> Unit,
        onCheckOpenAir: ((Result<OpenAirVersionCheck>) -> Unit) -> Unit,
        onContact: () -> Unit,
        onCloseApplication: () -> Unit,
    ): AlertDialog {
        // All menu entries go into one vertical layout inside a ScrollView, so the menu still
        // works on short screens.
        val content = verticalContent(activity)
        val scroll = ScrollView(activity).apply { addView(content) }
        // Declared lateinit because the button lambdas below capture it before assignment; they
        // only run on a click, which happens after create() has assigned it.
        lateinit var dialog: AlertDialog
        // The neutral button gets a null listener here on purpose; its real handler is attached
        // after show, which replaces the default close-on-click behaviour.
        val menu = SettingsUi.dialogBuilder(activity)
            .setTitle(
                "Ustawienia AllaRix Voice",
            )
            .setView(scroll)
            .setNeutralButton(
                "Zamknij aplikację",
                null,
            )
            .setNegativeButton("POWRÓT", null)
        // Menu buttons are added after create(), to the same content view the dialog already
        // holds; views added later still appear because the dialog shows this layout instance.
        dialog = menu.create()
        // Actions that leave for another screen (landing preview, ILS setup) are wrapped so the
        // menu dismisses first. Plain saves leave the menu open behind the form.
        content.addView(menuButton(activity, "OGÓLNE") { showGeneral(activity, snapshotProvider, onSaveGeneral, onSaveRadarGrid, onSaveFlightMapMode, onSaveLanding, onSaveStartFromGps, { dialog.dismiss(); onPreviewLanding() }, { dialog.dismiss(); onConfigureIls() }, additionalOptionsEnabled) }, matchWrap())
        content.addView(menuButton(activity, "CELE PODRÓŻY") { onOpenPlaces() }, matchWrap())
        // snapshotProvider() is called at click time, not when the menu is built, so each form
        // opens with the values current at that moment.
        content.addView(menuButton(activity, "SZYBKIE WIADOMOŚCI") { showQuickMessages(activity, snapshotProvider(), onSaveQuickMessages) }, matchWrap())
        content.addView(menuButton(activity, "ZESTAW SŁUCHAWKOWY") { showHeadset(activity, snapshotProvider(), onSaveVoiceNavigation, onSaveVoiceGroup) }, matchWrap())
        content.addView(menuButton(activity, "REJESTRACJA I PODSUMOWANIA LOTU") { showFlightSummaries(activity, snapshotProvider(), onSaveRecording, { dialog.dismiss(); onOpenFlightsInEarth() }, { dialog.dismiss(); onGenerateImage() }, { dialog.dismiss(); onGenerateVideo() }) }, matchWrap())
        // The TESTY entry exists only when additional options are enabled; the same flag also
        // gates the remote-audio camera option.
        if (additionalOptionsEnabled) {
            content.addView(menuButton(activity, "TESTY") { showTests(activity, snapshotProvider(), onSaveDemoPilots, onClearGroundPilots, onToggleTestFlight) }, matchWrap())
        }
        // The file info is read at click time. Only import closes the menu; check and download
        // report their results inside the airspace form.
        content.addView(menuButton(activity, "STREFY LOTNICZE") { showAirspaces(activity, snapshotProvider(), airspaceFileInfoProvider(), onSaveAirspaceSettings, { dialog.dismiss(); onImportOpenAir() }, onDownloadOpenAir, onCheckOpenAir) }, matchWrap())
        // Footer block with the application name and build label, bold and centred under the menu
        // buttons.
        content.addView(TextView(activity).apply {
            text = "AllaRix Voice\nWersja 4.05 (128)"
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(activity, 18), 0, dp(activity, 5))
        }, matchWrap())
        // Author credit line, shown slightly faded.
        content.addView(TextView(activity).apply {
            text = "Twórca: Jan Nowak\nkontakt@autor.example"
            gravity = Gravity.CENTER
            alpha = 0.8f
            setPadding(0, dp(activity, 8), 0, dp(activity, 6))
        }, matchWrap())
        // Bold prompt that introduces the contact button below it.
        content.addView(TextView(activity).apply {
            text = "Masz uwagi lub pomysł na zmianę napisz"
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(activity, 12), 0, dp(activity, 8))
        }, matchWrap())
        // The contact button is inset 54 dp on each side, so it is narrower than the full-width
        // menu buttons above it.
        content.addView(
            Button(activity).apply {
                text = "KONTAKT"
                SettingsUi.style(this, R.drawable.ic_send_envelope)
                setTextColor(SettingsUi.labelColors())
                minHeight = dp(activity, 42)
                textSize = 13f
                gravity = Gravity.CENTER
                // Centers icon and text together as one group.
                addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    val icon = compoundDrawablesRelative[0]
                    val iconWidth = icon?.bounds?.width() ?: 0
                    // Uses the measured first line when a text layout exists; before the first
                    // layout pass it falls back to measuring the raw string with the paint.
                    val textWidth = kotlin.math.ceil(
                        (layout?.getLineWidth(0) ?: paint.measureText(text.toString())).toDouble(),
                    ).toInt()
                    val inset = ((width - iconWidth - compoundDrawablePadding - textWidth) / 2)
                        .coerceAtLeast(dp(activity, 14))
                    // Padding is set only when it differs, because setting padding requests a new
                    // layout, and that layout would otherwise call this listener again without
                    // end.
                    if (paddingStart != inset || paddingEnd != inset) {
                        setPaddingRelative(inset, paddingTop, inset, paddingBottom)
                    }
                }
                // Closes the menu before handing off to the contact action.
                setOnClickListener { dialog.dismiss(); onContact() }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = dp(activity, 54)
                marginEnd = dp(activity, 54)
                bottomMargin = dp(activity, 10)
            },
        )
        // Styles every button inside the content; it runs only after all menu buttons and the
        // contact button have been added.
        SettingsUi.styleButtons(content)
        // The dialog is shown before its action buttons are touched, because AlertDialog returns
        // them only once the dialog exists on screen.
        dialog.show()
        SettingsUi.styleActions(dialog)
        // The neutral "close application" button gets an icon, a compact font size and padding, so
        // it fits next to the back button.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).apply {
            SettingsUi.style(this, R.drawable.ic_map_action_close, true)
            minWidth = 0
            minHeight = dp(activity, 44)
            textSize = 12f
            setPadding(
                dp(activity, 12),
                dp(activity, 8),
                dp(activity, 12),
                dp(activity, 8),
            )
            compoundDrawablePadding = dp(activity, 8)
            // The close icon's bounds are forced to 20 × 20 dp whatever the drawable's intrinsic
            // size.
            compoundDrawablesRelative[0]?.setBounds(
                0,
                0,
                dp(activity, 20),
                dp(activity, 20),
            )
            // Replaces the default click behaviour, so tapping close opens a confirmation and
            // keeps the menu open until the user confirms.
            setOnClickListener {
                confirmCloseApplication(activity, dialog, onCloseApplication)
            }
        }
        // Gives the back button the same 44 dp minimum height as the close button, so the two line
        // up.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).minHeight = dp(activity, 44)
        (dialog.getButton(AlertDialog.BUTTON_NEUTRAL).parent as? LinearLayout)?.apply {
            isBaselineAligned = false
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        return dialog
    }

    /**
     * Second-level confirmation for closing the app. Cancel returns to the still-open settings
     * menu; confirm dismisses the menu first and then calls the close callback, so the menu is
     * never left behind a closing app. The main screen asks the same without a menu (null).
     */
    internal fun confirmCloseApplication(
        activity: Activity,
        settingsDialog: AlertDialog?,
        onCloseApplication: () -> Unit,
    ) {
        SettingsUi.dialogBuilder(activity)
            .setTitle("Zamknąć AllaRix Voice?")
            .setMessage("GPS, SERVER, rejestracja lotu i wszystkie funkcje działające w tle zostaną zatrzymane.")
            .setNegativeButton("ANULUJ", null)
            .setPositiveButton("ZAMKNIJ APLIKACJĘ") { _, _ ->
                settingsDialog?.dismiss()
                onCloseApplication()
            }
            .show()
    }

    /**
     * Adds the camera section to the parent and returns a save closure. Options are loaded once
     * here; the closure writes them back only when called, so showGeneral calls it only after all
     * validation has passed. Calling it never re-reads the store.
     */
    private fun buildCameraControls(
        activity: Activity,
        parent: LinearLayout,
        additionalOptionsEnabled: Boolean,
    ): () -> Unit {
        val optionsStore = CameraOptionsStore(activity)
        val currentOptions = optionsStore.load()
        val section = SettingsUi.section(parent, "Kamera")
        val photos = CheckBox(activity).apply {
            text = "Zdjęcia z aplikacji"
            isChecked = currentOptions.photos
            section.addView(this, matchWrap())
        }
        val video = CheckBox(activity).apply {
            text = "Wideo z aplikacji"
            isChecked = currentOptions.video
            section.addView(this, matchWrap())
        }
        SettingsUi.divider(section, 12)
        section.addView(fieldLabel(activity, "Orientacja zdjęć i wideo:"), matchWrap())
        val orientation = RadioGroup(activity)
        val options = radioChoices(activity, orientation, CameraOrientation.entries, currentOptions.orientation) { value ->
            when (value) {
                CameraOrientation.PORTRAIT -> "Pionowa"
                CameraOrientation.LANDSCAPE -> "Pozioma"
                CameraOrientation.AUTO -> "Auto — zgodnie z pozycją telefonu"
            }
        }
        section.addView(orientation, matchWrap())
        SettingsUi.divider(section, 12)
        section.addView(fieldLabel(activity, "Dźwięk wideo:"), matchWrap())
        val pilotAudio = CheckBox(activity).apply {
            text = "Nagrywaj mowę pilota"
            isChecked = currentOptions.pilotAudio
            section.addView(this, matchWrap())
        }
        val appAudio = CheckBox(activity).apply {
            text = "Nagrywaj dźwięki z aplikacji"
            isChecked = currentOptions.appAudio
            section.addView(this, matchWrap())
        }
        // Without additional options this control is null, and the save closure keeps the stored
        // remoteAudio value unchanged.
        val remoteAudio = if (additionalOptionsEnabled) {
            CheckBox(activity).apply {
                text = "Nagrywaj mowę innych pilotów"
                isChecked = currentOptions.remoteAudio
                section.addView(this, matchWrap())
            }
        } else {
            null
        }
        SettingsUi.divider(section, 12)
        section.addView(fieldLabel(activity, "Wskaźniki na nagraniu wideo:"), matchWrap())
        val speed = CheckBox(activity).apply {
            text = "Pokazuj prędkość"
            isChecked = currentOptions.showSpeed
            section.addView(this, matchWrap())
        }
        val altitude = CheckBox(activity).apply {
            text = "Pokazuj wysokość"
            isChecked = currentOptions.showAltitude
            section.addView(this, matchWrap())
        }
        // A Switch instead of a checkbox; its label is rewritten on each toggle to name the active
        // altitude reference, and it is set once right away for the loaded state.
        val relativeAltitude = Switch(activity).apply {
            fun updateLabel() {
                text = "Wysokość: " +
                    if (isChecked) "REL — względem lądowiska" else "m n.p.m."
            }
            isChecked = currentOptions.relativeAltitude
            setOnCheckedChangeListener { _, _ -> updateLabel() }
            updateLabel()
            section.addView(this, matchWrap())
        }
        val flightTime = CheckBox(activity).apply {
            text = "Pokazuj czas lotu"
            isChecked = currentOptions.showFlightTime
            section.addView(this, matchWrap())
        }
        // Both video and altitude changes must refresh enabled states, because the
        // relative-altitude switch depends on both of them.
        altitude.setOnCheckedChangeListener { _, _ ->
            updateCameraControlsEnabled(
                pilotAudio,
                appAudio,
                remoteAudio,
                speed,
                altitude,
                flightTime,
                relativeAltitude,
                video,
            )
        }
        video.setOnCheckedChangeListener { _, _ ->
            updateCameraControlsEnabled(
                pilotAudio,
                appAudio,
                remoteAudio,
                speed,
                altitude,
                flightTime,
                relativeAltitude,
                video,
            )
        }
        // Initial call, so the loaded options are reflected before any user interaction.
        updateCameraControlsEnabled(
            pilotAudio,
            appAudio,
            remoteAudio,
            speed,
            altitude,
            flightTime,
            relativeAltitude,
            video,
        )
        // Reads the widgets at the moment it is called, not when they were built.
        return {
            optionsStore.save(
                CameraOptions(
                    photos = photos.isChecked,
                    video = video.isChecked,
                    orientation = options.first { option ->
                        option.first.id == orientation.checkedRadioButtonId
                    }.second,
                    pilotAudio = pilotAudio.isChecked,
                    appAudio = appAudio.isChecked,
                    remoteAudio = remoteAudio?.isChecked ?: currentOptions.remoteAudio,
                    showSpeed = speed.isChecked,
                    showAltitude = altitude.isChecked,
                    showFlightTime = flightTime.isChecked,
                    relativeAltitude = relativeAltitude.isChecked,
                    indicatorsEnabled = currentOptions.indicatorsEnabled,
                ),
            )
        }
    }

    /**
     * With video off, every audio and indicator control is disabled and drawn at half alpha. Their
     * checked values are kept and still saved. The relative-altitude switch additionally requires
     * altitude display to be on.
     */
    private fun updateCameraControlsEnabled(
        pilotAudio: CheckBox,
        appAudio: CheckBox,
        remoteAudio: CheckBox?,
        speed: CheckBox,
        altitude: CheckBox,
        flightTime: CheckBox,
        relativeAltitude: Switch,
        video: CheckBox,
    ) {
        listOfNotNull(pilotAudio, appAudio, remoteAudio, speed, altitude, flightTime).forEach { control ->
            control.isEnabled = video.isChecked
            control.alpha = if (video.isChecked) 1f else 0.5f
        }
        relativeAltitude.isEnabled = video.isChecked && altitude.isChecked
        relativeAltitude.alpha = if (relativeAltitude.isEnabled) 1f else 0.5f
    }

    /**
     * General form: basic and appearance controls are built here, and the landing and camera
     * sections come from their builders. save() checks radius, then switch distance, then
     * retention, and stops at the first failure with a toast. Callbacks fire only when all three
     * pass. Settings are read once, so the fallback distance is the value from when the form
     * opened.
     */
    private fun showGeneral(
        activity: Activity,
        snapshotProvider: () -> FlightSnapshot,
        onSave: (
            String,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Boolean,
            Double,
            Int,
            Int,
            Int,
        ) -> Unit,
        onSaveRadarGrid: (Boolean) -> Unit,
        onSaveFlightMapMode: (FlightMapMode) -> Unit,
        onSaveLanding: (Double, Boolean) -> Unit,
        onSaveStartFromGps: () -> Boolean,
        onPreviewLanding: () -> Unit,
        onConfigureIls: () -> Unit,
        additionalOptionsEnabled: Boolean = false,
    ): AlertDialog {
        val settings = snapshotProvider().settings
        val content = verticalContent(activity)
        val basic = SettingsUi.section(content, "Podstawowe")
        basic.addView(fieldLabel(activity, "Nazwa pilota:"), matchWrap())
        val pilotName = EditText(activity).apply {
            setText(settings.pilotName)
            maxLines = 1
            // The pilot name is limited to 40 characters as it is typed; nothing else checks it on
            // save.
            filters = arrayOf(InputFilter.LengthFilter(40))
            basic.addView(this, matchWrap())
        }
        val hideOwnPosition = CheckBox(activity).apply {
            text = "Ukryj moją pozycję"
            isChecked = settings.hideOwnPosition
            basic.addView(this, matchWrap())
        }
        basic.addView(
            helpText(
                activity,
                "Po zaznaczeniu aplikacja nadal odbiera pozycje " +
                    "innych pilotów, ale nie wysyła Twojej pozycji.",
            ),
            matchWrap(),
        )
        val showOnLiveMap = CheckBox(activity).apply {
            text = "Pokazuj mnie na mapie Live"
            isChecked = settings.showOnLiveMap
            basic.addView(this, matchWrap())
        }
        basic.addView(helpText(activity, "Mapa Live: https://live.example/mapa-live.html").apply {
            autoLinkMask = Linkify.WEB_URLS
            linksClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }, matchWrap())
        // When the own position is hidden, the live-map option is greyed out but keeps its checked
        // value, and that value is still saved.
        fun updateShowOnLiveMapState() {
            showOnLiveMap.isEnabled = !hideOwnPosition.isChecked
            showOnLiveMap.alpha = if (hideOwnPosition.isChecked) 0.5f else 1f
        }
        hideOwnPosition.setOnCheckedChangeListener { _, _ -> updateShowOnLiveMapState() }
        updateShowOnLiveMapState()
        val stopSpeedLabel = TextView(activity)
        val stopSpeedProgress = SeekBar(activity).apply {
            // Example: a stored 50 km/h is coerced to 40, giving progress 35; a stored 3 km/h
            // becomes 5, giving progress 0.
            max = MAX_FLIGHT_STOP_SPEED_KMH - MIN_FLIGHT_STOP_SPEED_KMH
            progress = settings.autoFlightStopSpeedKmh
                .coerceIn(MIN_FLIGHT_STOP_SPEED_KMH, MAX_FLIGHT_STOP_SPEED_KMH) -
                MIN_FLIGHT_STOP_SPEED_KMH
            // The listener is attached after the initial progress is set, so it does not fire for
            // the loaded value; the label is filled in separately below.
            setOnSeekBarChangeListener(
                seekListener { progress ->
                    stopSpeedLabel.text =
                        "Zakończ lot po 1 minucie poniżej: ${progress + MIN_FLIGHT_STOP_SPEED_KMH} km/h"
                },
            )
        }
        // Sets the initial label text, because the listener above only reacts to later changes.
        stopSpeedLabel.text = "Zakończ lot po 1 minucie poniżej: " +
            "${stopSpeedProgress.progress + MIN_FLIGHT_STOP_SPEED_KMH} km/h"
        basic.addView(stopSpeedLabel, matchWrap())
        basic.addView(stopSpeedProgress, matchWrap())
        val appearance = SettingsUi.section(content, "Ekran główny — wygląd")
        appearance.addView(fieldLabel(activity, "Mapa pod radarem:"), matchWrap())
        val mapMode = RadioGroup(activity)
        val mapModes = radioChoices(activity, mapMode, FlightMapMode.entries, settings.flightMapMode) { value ->
            when (value) {
                FlightMapMode.NONE -> "Bez mapy"
                FlightMapMode.MAP -> "Mapa"
                FlightMapMode.SATELLITE -> "Zdjęcia satelitarne"
            }
        }
        appearance.addView(mapMode, matchWrap())
        val transparencyLabel = TextView(activity)
        // Progress maps directly to a percentage 0..100; a stored value outside that range is
        // clamped by the SeekBar.
        val transparency = SeekBar(activity).apply {
            max = 100
            progress = settings.flightMapTransparencyPercent
            setOnSeekBarChangeListener(seekListener { value ->
                updateTransparencyLabel(transparencyLabel, value)
            })
        }
        updateTransparencyLabel(transparencyLabel, transparency.progress)
        appearance.addView(transparencyLabel, matchWrap())
        appearance.addView(transparency, matchWrap())
        appearance.addView(
            helpText(activity, "0% — pełna widoczność mapy, 100% — mapa niewidoczna."),
            matchWrap(),
        )
        SettingsUi.divider(appearance, 12)
        val showOwnFlightTrail = CheckBox(activity).apply {
            text = "Pokazuj mój ślad podczas lotu"
            isChecked = settings.showOwnFlightTrail
            appearance.addView(this, matchWrap())
        }
        appearance.addView(
            helpText(
                activity,
                "Po włączeniu na mapie pojawi się jaskrawożółta linia " +
                    "z ciemną obwódką pokazująca przebytą trasę.",
            ),
            matchWrap(),
        )
        SettingsUi.divider(appearance, 12)
        val autoSwitch = CheckBox(activity).apply {
            text = "Automatycznie przełączaj widoki LOT / LĄDOWANIE podczas lotu"
            isChecked = settings.autoViewSwitchEnabled
            appearance.addView(this, matchWrap())
        }
        appearance.addView(
            fieldLabel(activity, "Przełącz widok na LĄDOWANIE, gdy odległość od lotniska jest mniejsza niż [m]:"),
            matchWrap(),
        )
        // The stored distance is shown rounded to whole metres, so saving without editing stores
        // the rounded value.
        val autoDistance = decimalInput(activity, settings.autoViewSwitchDistanceMeters.roundToInt().toString())
        appearance.addView(autoDistance, matchWrap())
        // When auto-switching is off the distance field is disabled, and save() accepts unparsable
        // text there, keeping the previously stored distance instead.
        fun updateAutoDistanceState() {
            autoDistance.isEnabled = autoSwitch.isChecked
            autoDistance.alpha = if (autoSwitch.isChecked) 1f else 0.5f
        }
        autoSwitch.setOnCheckedChangeListener { _, _ -> updateAutoDistanceState() }
        updateAutoDistanceState()
        SettingsUi.divider(appearance, 12)
        appearance.addView(fieldLabel(activity, "Widoczność pilotów po lądowaniu — czas [min]:"), matchWrap())
        // Only digits can be typed, but the range 3..1440 is checked only in save().
        val groundRetention = integerInput(
            activity,
            settings.groundPointRetentionMinutes.toString(),
        )
        appearance.addView(groundRetention, matchWrap())
        appearance.addView(
            helpText(
                activity,
                "Po 2 minutach bez danych pilot otrzymuje status GND. " +
                    "Zakres: 3–1440 minut.",
            ),
            matchWrap(),
        )
        // The landing and camera sections are appended after appearance, which fixes their order
        // in the form. Camera options load here, when the form opens.
        val landing = buildLandingControls(activity, content, snapshotProvider)
        val saveCamera = buildCameraControls(activity, content, additionalOptionsEnabled)
        val dialog = formDialog(activity, "Ogólne", content)
        // Returns false and leaves the form open on the first invalid field. Example: radius
        // "15,5" parses to 15.5, which is below 20 and rejected. Radius "1500" passes and reaches
        // onSaveLanding as 1500.0.
        fun save(): Boolean {
            val radius = normalizedDouble(landing.radius.text.toString())
            if (radius == null || radius !in 20.0..10_000.0) {
                toast(activity, "Podaj promień od 20 do 10000 metrów")
                return false
            }
            val autoVal = normalizedDouble(autoDistance.text.toString())
            if (autoSwitch.isChecked && autoVal == null) {
                toast(activity, "Podaj poprawny dystans przełączenia")
                return false
            }
            val retentionVal = groundRetention.text.toString().toIntOrNull()
            if (retentionVal == null || retentionVal !in SettingsStore.MIN_GROUND_POINT_RETENTION_MINUTES..SettingsStore.MAX_GROUND_POINT_RETENTION_MINUTES) {
                toast(activity, "Podaj czas od 3 do 1440 minut")
                return false
            }
            onSave(
                pilotName.text.toString(),
                showOnLiveMap.isChecked,
                hideOwnPosition.isChecked,
                showOwnFlightTrail.isChecked,
                snapshotProvider().settings.recordFlightsEnabled,
                snapshotProvider().settings.recordNearbyPilotsEnabled,
                autoSwitch.isChecked,
                autoVal ?: settings.autoViewSwitchDistanceMeters,
                stopSpeedProgress.progress + MIN_FLIGHT_STOP_SPEED_KMH,
                transparency.progress,
                retentionVal,
            )
            onSaveRadarGrid(false)
            onSaveFlightMapMode(mapModes.first { it.first.isChecked }.second)
            onSaveLanding(radius, landing.atFlightStart.isChecked)
            // Camera options are written last, only after every check above has passed.
            saveCamera()
            return true
        }
        // Refreshes the live GPS readout while the dialog is open.
        val refreshGps = object : Runnable {
            override fun run() {
                landing.refresh()
                content.postDelayed(this, 1_000)
            }
        }
        dialog.setOnDismissListener { content.removeCallbacks(refreshGps) }
        // Saves the form first, so a GPS capture always follows the current radius and capture
        // mode. The form closes only when the capture callback reports success; otherwise it stays
        // open and keeps refreshing.
        landing.fetchGps.setOnClickListener {
            if (!save()) return@setOnClickListener
            if (onSaveStartFromGps()) {
                toast(activity, "Punkt lądowiska pobrany z GPS")
                dialog.dismiss()
            }
        }
        // Preview and ILS both persist the form, close it and then hand off. Their wrappers from
        // show() also close the top menu.
        landing.preview.setOnClickListener {
            if (!save()) return@setOnClickListener
            dialog.dismiss()
            onPreviewLanding()
        }
        landing.ils.setOnClickListener {
            if (!save()) return@setOnClickListener
            dialog.dismiss()
            onConfigureIls()
        }
        // The positive listener is replaced after show, because AlertDialog's own listener would
        // close the dialog even when save() fails.
        dialog.setOnShowListener {
            refreshGps.run()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (save()) dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Groups the widgets that showGeneral must read or wire, plus a refresh function that redraws
     * the live GPS lines from a new snapshot.
     */
    internal data class LandingControls(
        val radius: EditText,
        val atFlightStart: RadioButton,
        val fetchGps: Button,
        val preview: Button,
        val ils: Button,
        val refresh: () -> Unit,
    )

    /**
     * Builds the landing section: the saved point, the live GPS readout, a choice between
     * capturing now and at flight start, the radius and the map and ILS buttons. Click handlers
     * are attached by showGeneral, which also owns the refresh timer.
     */
    private fun buildLandingControls(
        activity: Activity,
        parent: LinearLayout,
        snapshotProvider: () -> FlightSnapshot,
    ): LandingControls {
        val settings = snapshotProvider().settings
        val content = SettingsUi.section(parent, "Lądowisko")
        content.addView(TextView(activity).apply {
            // Locale.US fixes the decimal point in coordinates whatever the device language; a
            // null saved start shows the "not saved" text instead.
            text = settings.savedStart?.let {
                "Zapisane lądowisko:\n" +
                    "%.6f, %.6f\nWysokość: %.0f m n.p.m.".format(
                        Locale.US,
                        it.latitude,
                        it.longitude,
                        it.altitudeMeters,
                    )
            } ?: "Lądowisko nie zostało zapisane"
        }, matchWrap())
        val gpsText = TextView(activity).apply {
            setPadding(0, dp(activity, 10), 0, 0)
        }
        val altitudeAccuracyText = TextView(activity).apply {
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(activity, 4), 0, dp(activity, 4))
        }
        val horizontalAccuracyText = TextView(activity)
        content.addView(gpsText, matchWrap())
        content.addView(altitudeAccuracyText, matchWrap())
        content.addView(horizontalAccuracyText, matchWrap())
        /**
         * Besides the two radio buttons, the group also holds the capture button and a help text,
         * so they appear between the options they belong to.
         */
        val sourceGroup = RadioGroup(activity).apply { orientation = LinearLayout.VERTICAL }
        val atCurrentGps = RadioButton(activity).apply {
            id = View.generateViewId()
            text = "Pobierz z aktualnej pozycji GPS"
            // The two radios are exclusive through the group; atCurrentGps starts checked exactly
            // when capture at flight start is off.
            isChecked = !settings.captureStartOnFlightStart
        }
        val fetchGps = Button(activity).apply { text = "POBIERZ Z GPS" }
        val atFlightStart = RadioButton(activity).apply {
            id = View.generateViewId()
            text = "Pobierz przy starcie lotu"
            isChecked = settings.captureStartOnFlightStart
        }
        sourceGroup.addView(atCurrentGps)
        sourceGroup.addView(fetchGps, RadioGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        sourceGroup.addView(helpText(activity, "Lądowisko będzie wyznaczone w miejscu, w którym stoisz."))
        sourceGroup.addView(atFlightStart)
        content.addView(sourceGroup, matchWrap())
        content.addView(
            helpText(activity, "Przy starcie lotu pierwsza pozycja zapisu stanie się nowym punktem lądowiska."),
            matchWrap(),
        )
        content.addView(fieldLabel(activity, "Promień lądowiska [m]:"), matchWrap())
        val radius = decimalInput(
            activity,
            settings.safeRadiusMeters.roundToInt().toString(),
        )
        content.addView(radius, matchWrap())
        val preview = Button(activity).apply { text = "PODGLĄD I KOREKTA NA MAPIE" }
        content.addView(preview, matchWrap())
        /**
         * The capture button is usable only while "current position" is selected; it is called
         * once below for the loaded state.
         */
        fun updateSourceMode() {
            fetchGps.isEnabled = atCurrentGps.isChecked
            fetchGps.alpha = if (atCurrentGps.isChecked) 1f else 0.5f
        }
        sourceGroup.setOnCheckedChangeListener { _, _ -> updateSourceMode() }
        updateSourceMode()
        /**
         * ILS setup needs a saved landing point, and the extra hint is added only when none
         * exists.
         */
        val ils = Button(activity).apply {
            text = "PODEJŚCIE ILS — KONFIGURACJA"
            isEnabled = settings.savedStart != null
        }
        content.addView(ils, matchWrap())
        if (settings.savedStart == null) {
            content.addView(
                helpText(activity, "Najpierw zapisz lądowisko, aby skonfigurować podejście ILS."),
                matchWrap(),
            )
        }
        SettingsUi.style(fetchGps, R.drawable.ic_map_action_compass, leftIcon = true)
        SettingsUi.style(preview, R.drawable.ic_map_action_target, leftIcon = true)
        SettingsUi.style(ils, R.drawable.ic_map_action_ils, leftIcon = true)
        /**
         * Only atFlightStart is returned of the two radios; its checked state alone decides the
         * capture mode on save.
         */
        return LandingControls(
            radius,
            atFlightStart,
            fetchGps,
            preview,
            ils,
            refresh = {
                renderGps(
                    snapshotProvider,
                    gpsText,
                    altitudeAccuracyText,
                    horizontalAccuracyText,
                )
            },
        )
    }

    /**
     * Edits the fixed set of quick messages. Stored entries beyond the count are not shown, and
     * missing ones start empty. Saving has no validation and always passes exactly
     * QUICK_MESSAGE_COUNT strings, with blanks as empty strings.
     */
    private fun showQuickMessages(
        activity: Activity,
        snapshot: FlightSnapshot,
        onSave: (List<String>) -> Unit,
    ): AlertDialog {
        val content = verticalContent(activity)
        content.addView(
            helpText(activity, "Osiem komunikatów wybieranych podczas lotu. Maksymalnie 80 znaków każdy."),
            matchWrap(),
        )
        // The initializer adds each label before returning its editor, so the labels and inputs
        // alternate in order.
        val inputs = MutableList(QUICK_MESSAGE_COUNT) { index ->
            content.addView(fieldLabel(activity, "Wiadomość ${index + 1}:"), matchWrap())
            EditText(activity).apply {
                hint = "Treść wiadomości"
                setText(snapshot.settings.quickMessages.getOrNull(index).orEmpty())
                maxLines = 1
                filters = arrayOf(InputFilter.LengthFilter(QUICK_MESSAGE_MAX_LENGTH))
                content.addView(this, matchWrap())
            }
        }
        val dialog = formDialog(activity, "Szybkie wiadomości", content)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Each entry is trimmed and capped at 80 characters; the list keeps its positions,
                // so message 3 stays third even when earlier ones are empty.
                onSave(inputs.map { it.text.toString().trim().take(QUICK_MESSAGE_MAX_LENGTH) })
                dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Headset form with three layers of voice options and the group talk settings. The sliders
     * store indexes, and the metres and seconds are recomputed from progress for both labels and
     * saving. Saving first checks the group name; if it is invalid, nothing is saved, not even the
     * navigation settings.
     */
    private fun showHeadset(
        activity: Activity,
        snapshot: FlightSnapshot,
        onSave: (Boolean, Boolean, Int, Int, Boolean, Int, Int) -> Unit,
        onSaveVoiceGroup: (Boolean, String) -> Unit,
    ): AlertDialog {
        val settings = snapshot.settings
        val content = verticalContent(activity)
        val navigationSection = SettingsUi.section(content, "Nawigacja głosowa")
        val voiceNavigation = CheckBox(activity).apply {
            text = "Włącz nawigację głosową"
            isChecked = settings.voiceNavigationEnabled
            navigationSection.addView(this, matchWrap())
        }
        navigationSection.addView(
            helpText(
                activity,
                "Po włączeniu aplikacja oczekuje na hasło FINDME. " +
                    "Po sygnale wypowiedz komendę.",
            ),
            matchWrap(),
        )
        // Opens the command list as a separate dialog on top of this form; the form stays open
        // underneath.
        val voiceHelpButton = Button(activity).apply {
            text = "ZOBACZ KOMENDY"
            setOnClickListener { showVoiceCommands(activity) }
            navigationSection.addView(this, matchWrap())
        }
        val pilotWarningsSection = SettingsUi.section(content, "Ostrzeganie o pilotach")
        val voicePilotWarnings = CheckBox(activity).apply {
            text = "Ostrzegaj o innych pilotach"
            isChecked = settings.voicePilotWarningsEnabled
            pilotWarningsSection.addView(this, matchWrap())
        }
        val distanceLabel = fieldLabel(activity, "")
        // Integer division rounds down to a step. Example: a stored 255 m gives (255 − 100) / 10 =
        // 15, shown and saved as 250 m; a value below 100 is clamped to progress 0.
        val distanceSlider = SeekBar(activity).apply {
            max = (MAX_VOICE_WARNING_DISTANCE_METERS - MIN_VOICE_WARNING_DISTANCE_METERS) /
                VOICE_WARNING_DISTANCE_STEP_METERS
            progress = ((settings.voicePilotWarningDistanceMeters -
                MIN_VOICE_WARNING_DISTANCE_METERS) /
                VOICE_WARNING_DISTANCE_STEP_METERS).coerceIn(0, max)
        }
        pilotWarningsSection.addView(distanceLabel, matchWrap())
        pilotWarningsSection.addView(distanceSlider, matchWrap())
        val intervalLabel = fieldLabel(activity, "")
        // Example: a stored 45 s gives progress 2, which maps back to 40 s.
        val intervalSlider = SeekBar(activity).apply {
            max = (MAX_VOICE_WARNING_INTERVAL_SECONDS - MIN_VOICE_WARNING_INTERVAL_SECONDS) /
                VOICE_WARNING_INTERVAL_STEP_SECONDS
            progress = ((settings.voicePilotWarningIntervalSeconds -
                MIN_VOICE_WARNING_INTERVAL_SECONDS) /
                VOICE_WARNING_INTERVAL_STEP_SECONDS).coerceIn(0, max)
        }
        pilotWarningsSection.addView(intervalLabel, matchWrap())
        pilotWarningsSection.addView(intervalSlider, matchWrap())
        val urgentSection = SettingsUi.section(content, "Ostrzeżenia pilne")
        val urgentPilotWarnings = CheckBox(activity).apply {
            text = "Ostrzeżenia pilne"
            isChecked = settings.voiceUrgentPilotWarningsEnabled
            urgentSection.addView(this, matchWrap())
        }
        val urgentDistanceLabel = fieldLabel(activity, "")
        // Progress is simply radius / 10 with no offset; its max is set later by
        // updateUrgentDistanceRange from the current normal radius.
        val urgentDistanceSlider = SeekBar(activity).apply {
            progress = (
                settings.voiceUrgentPilotWarningDistanceMeters / VOICE_URGENT_WARNING_DISTANCE_STEP_METERS
                ).coerceAtLeast(0)
            urgentSection.addView(urgentDistanceLabel, matchWrap())
            urgentSection.addView(this, matchWrap())
        }
        val urgentIntervalLabel = fieldLabel(activity, "")
        val urgentIntervalSlider = SeekBar(activity).apply {
            max = (MAX_VOICE_URGENT_WARNING_INTERVAL_SECONDS -
                MIN_VOICE_URGENT_WARNING_INTERVAL_SECONDS) /
                VOICE_URGENT_WARNING_INTERVAL_STEP_SECONDS
            progress = ((settings.voiceUrgentPilotWarningIntervalSeconds -
                MIN_VOICE_URGENT_WARNING_INTERVAL_SECONDS) /
                VOICE_URGENT_WARNING_INTERVAL_STEP_SECONDS).coerceIn(0, max)
        }
        urgentSection.addView(urgentIntervalLabel, matchWrap())
        urgentSection.addView(urgentIntervalSlider, matchWrap())
        // Used both for the label and for saving. Example: progress 15 gives 100 + 150 = 250 m.
        fun normalWarningDistance() =
            MIN_VOICE_WARNING_DISTANCE_METERS +
            distanceSlider.progress * VOICE_WARNING_DISTANCE_STEP_METERS

        fun updateDistanceLabel() {
            distanceLabel.text = "Promień ostrzegania: ${normalWarningDistance()} m"
        }

        fun updateIntervalLabel() {
            val interval = MIN_VOICE_WARNING_INTERVAL_SECONDS +
                intervalSlider.progress * VOICE_WARNING_INTERVAL_STEP_SECONDS
            updateIntervalLabel(intervalLabel, interval)
        }

        fun updateUrgentDistanceLabel() {
            urgentDistanceLabel.text =
                "Promień ostrzeżeń pilnych: " +
                "${urgentDistanceSlider.progress * VOICE_URGENT_WARNING_DISTANCE_STEP_METERS} m"
        }

        fun updateUrgentIntervalLabel() {
            val interval = MIN_VOICE_URGENT_WARNING_INTERVAL_SECONDS +
                urgentIntervalSlider.progress * VOICE_URGENT_WARNING_INTERVAL_STEP_SECONDS
            updateUrgentIntervalLabel(urgentIntervalLabel, interval)
        }

        // The urgent radius can never exceed the normal warning radius.
        fun updateUrgentDistanceRange() {
            // Example: with a normal radius of 200 m the max becomes 20, and an urgent radius of
            // 300 m is pulled down to progress 20, which is 200 m.
            urgentDistanceSlider.max = normalWarningDistance() / VOICE_URGENT_WARNING_DISTANCE_STEP_METERS
            if (urgentDistanceSlider.progress > urgentDistanceSlider.max) {
                urgentDistanceSlider.progress = urgentDistanceSlider.max
            }
            updateUrgentDistanceLabel()
        }

        // The labels are filled in before the listeners are attached, and the range update also
        // clamps a loaded urgent radius that exceeds the normal one.
        updateDistanceLabel()
        updateIntervalLabel()
        updateUrgentDistanceRange()
        updateUrgentIntervalLabel()
        // Moving the normal radius also narrows or widens the urgent range, and may pull the
        // urgent slider down with it.
        distanceSlider.setOnSeekBarChangeListener(
            seekListener {
                updateDistanceLabel()
                updateUrgentDistanceRange()
            },
        )
        intervalSlider.setOnSeekBarChangeListener(seekListener { updateIntervalLabel() })
        urgentDistanceSlider.setOnSeekBarChangeListener(seekListener { updateUrgentDistanceLabel() })
        urgentIntervalSlider.setOnSeekBarChangeListener(seekListener { updateUrgentIntervalLabel() })
        // Each layer is enabled only when the layers above it are on: navigation, then warnings,
        // then urgent. Disabled controls are dimmed to 0.75 alpha but keep their values, and those
        // values are still saved.
        fun updatePilotWarningState() {
            voicePilotWarnings.isEnabled = voiceNavigation.isChecked
            voicePilotWarnings.alpha = if (voiceNavigation.isChecked) 1f else 0.75f
            val enabled = voiceNavigation.isChecked && voicePilotWarnings.isChecked
            listOf(distanceLabel, distanceSlider, intervalLabel, intervalSlider).forEach { control ->
                control.isEnabled = enabled
                control.alpha = if (enabled) 1f else 0.75f
            }
            urgentPilotWarnings.isEnabled = enabled
            urgentPilotWarnings.alpha = if (enabled) 1f else 0.75f
            val urgentEnabled = enabled && urgentPilotWarnings.isChecked
            listOf(
                urgentDistanceLabel,
                urgentDistanceSlider,
                urgentIntervalLabel,
                urgentIntervalSlider,
            ).forEach { control ->
                control.isEnabled = urgentEnabled
                control.alpha = if (urgentEnabled) 1f else 0.75f
            }
        }
        voiceNavigation.setOnCheckedChangeListener { _, _ -> updatePilotWarningState() }
        voicePilotWarnings.setOnCheckedChangeListener { _, _ -> updatePilotWarningState() }
        urgentPilotWarnings.setOnCheckedChangeListener { _, _ -> updatePilotWarningState() }
        updatePilotWarningState()
        val voiceGroupSection = SettingsUi.section(content, "Rozmowy grupowe")
        val voiceGroup = CheckBox(activity).apply {
            text = "Włącz rozmowy grupowe"
            isChecked = snapshot.settings.voiceGroupEnabled
            voiceGroupSection.addView(this, matchWrap())
        }
        voiceGroupSection.addView(fieldLabel(activity, "Nazwa grupy:"), matchWrap())
        val voiceGroupName = EditText(activity).apply {
            // A blank stored name is shown as the default group name, so saving unchanged stores
            // that default.
            setText(snapshot.settings.voiceGroupName.ifBlank { "Nasza grupa" })
            setSingleLine(true)
            hint = "Nasza grupa"
            voiceGroupSection.addView(this, matchWrap())
        }
        fun updateVoiceGroupName() {
            voiceGroupName.isEnabled = voiceGroup.isChecked
            voiceGroupName.alpha = if (voiceGroup.isChecked) 1f else 0.5f
        }
        voiceGroup.setOnCheckedChangeListener { _, _ -> updateVoiceGroupName() }
        updateVoiceGroupName()
        voiceGroupSection.addView(
            helpText(activity, "Piloci wpisujący dokładnie tę samą nazwę słyszą się w jednej grupie."),
            matchWrap(),
        )
        voiceGroupSection.addView(
            helpText(
                activity,
                "FINDME oraz ostrzeżenia o pilotach działają również podczas rozmowy grupowej. " +
                    "Komunikat bezpieczeństwa chwilowo ścisza rozmowę.",
            ),
            matchWrap(),
        )
        val dialog = formDialog(activity, "Zestaw słuchawkowy", content)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val groupName = voiceGroupName.text.toString().trim()
                // The name is checked even when group talk is off, so an invalid name blocks
                // saving the whole form.
                if (!VoiceRoomNames.isValidDisplayName(groupName)) {
                    toast(activity, "Wpisz nazwę grupy (maksymalnie 63 znaki)")
                    return@setOnClickListener
                }
                // Each value uses the same step formulas as the labels, so what the labels show is
                // what gets saved.
                onSave(
                    voiceNavigation.isChecked,
                    voicePilotWarnings.isChecked,
                    normalWarningDistance(),
                    MIN_VOICE_WARNING_INTERVAL_SECONDS +
                        intervalSlider.progress *
                        VOICE_WARNING_INTERVAL_STEP_SECONDS,
                    urgentPilotWarnings.isChecked,
                    urgentDistanceSlider.progress * VOICE_URGENT_WARNING_DISTANCE_STEP_METERS,
                    MIN_VOICE_URGENT_WARNING_INTERVAL_SECONDS +
                        urgentIntervalSlider.progress *
                        VOICE_URGENT_WARNING_INTERVAL_STEP_SECONDS,
                )
                // Group settings are saved after the navigation settings and only when the name
                // passed the check.
                onSaveVoiceGroup(voiceGroup.isChecked, groupName)
                dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Read-only reference dialog listing voice command examples by topic; OK simply closes it and
     * nothing is saved.
     */
    private fun showVoiceCommands(activity: Activity): AlertDialog {
        val content = verticalContent(activity)
        content.addView(
            helpText(
                activity,
                "Najpierw powiedz FINDME, poczekaj na sygnał " +
                    "i wypowiedz polecenie. Podane zdania są przykładami — " +
                    "aplikacja rozumie również synonimy i pytania zadane " +
                    "w podobnej, zbliżonej formie.",
            ),
            matchWrap(),
        )
        // Local helper that appends a coloured bold title and a dimmer example paragraph for each
        // topic.
        fun section(title: String, examples: String) {
            content.addView(
                TextView(activity).apply {
                    text = title
                    textSize = 16f
                    setTextColor(SettingsUi.ACCENT)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, dp(activity, 13), 0, dp(activity, 3))
                },
                matchWrap(),
            )
            content.addView(
                TextView(activity).apply {
                    text = examples
                    textSize = 14f
                    alpha = 0.86f
                },
                matchWrap(),
            )
        }
        section(
            "Kamera — zdjęcia i wideo",
            "„Zdjęcie” lub „Zrób zdjęcie”. „Film”, " +
                "„Nagraj film”, „Nagrywaj” lub „Rejestruj” rozpoczyna film. " +
                "„Stop”, „Skończ nagrywać”, „Przestań nagrywać” lub " +
                "„Zatrzymaj” kończy film albo serię. " +
                "„Kamera” / „Aparat” otwiera podgląd, " +
                "„Mapa” go zamyka. " +
                "„Seria” lub „Zrób kilka zdjęć” robi 10 zdjęć co sekundę. " +
                "„Przełącz kamerę” zmienia obiektyw, " +
                "„Przód” / „Kamera przód” wybiera przedni, " +
                "„Tył” / „Kamera tył” wybiera tylny. Obiektyw zmienisz " +
                "poza nagrywaniem filmu. Zdjęcia i wideo włącza się niezależnie " +
                "w Ogólne → Kamera.",
        )
        section(
            "Widok ekranu",
            "„Przełącz na lot” lub krótko „Lot”. " +
                "„Przełącz na lądowanie” lub „Lądowanie”. Rozpoznana forma " +
                "„Ładowanie” również przełącza na lądowanie.",
        )
        section(
            "Skala mapy — widok LOT",
            "„Skala auto” oraz „Skala 1”, „Skala 2”, " +
                "„Skala 3”, „Skala 4”, „Skala 5”. Można też mówić liczby słownie. " +
                "1 = 250 m (najbliżej), 2 = 500 m, 3 = 2 km, 4 = 5 km, 5 = 10 km.",
        )
        section(
            "Komunikaty podejścia ILS",
            "„Wycisz ILS”, „Wyłącz komunikaty ILS” lub „Włącz komunikaty ILS”. " +
                "Podczas aktywnego podejścia aplikacja co 3 sekundy mówi " +
                "aktualną wysokość nad lądowiskiem, zaokrągloną do pełnych metrów. " +
                "Odczytuje samą liczbę, również gdy wysokość się nie zmienia, " +
                "bez komunikatów kierunku i słowa „wysokość”.",
        )
        section("Prędkość", "„Prędkość”, „Jaka prędkość?”, „Jak szybko lecę?”, „Podaj prędkość”.")
        section("Wysokość", "„Wysokość”, „Na jakiej wysokości jestem?”, „Jak wysoko lecę?”, „Ile mam metrów?”.")
        section(
            "Parametry i przebieg lotu",
            "„Parametry”, „Status”, „Czas”, „Czas lotu”, " +
                "„Dystans”, „Status lotu”, „Podaj parametry lotu”, „Jak długo lecę?” lub " +
                "„Jaki dystans przeleciałem?”. „Ile lecę?” podaje jednocześnie " +
                "czas lotu i aktualną prędkość.",
        )
        section(
            "Cel, miejsce lub pilot",
            "„Prowadź do [nazwa]”, „Prowadź mnie do [nazwa]”, „Wyznacz trasę do [nazwa]”, " +
                "„Gdzie [nazwa pilota]?”, „Gdzie jest pilot [nazwa]?”, „Gdzie cel?”, " +
                "„Gdzie jest cel?” lub „Jak trafić do celu?”. Pytanie o cel " +
                "dotyczy aktualnego punktu trasy.",
        )
        section(
            "Lądowisko i powrót",
            "„Lotnisko”, „Lądowisko” lub „Startowisko”, " +
                "a także: „Którędy na lotnisko?”, „Prowadź do lądowiska”, " +
                "„Ile mam do startowiska?” albo „Wracamy do bazy”. Wszystkie " +
                "trzy nazwy oznaczają zapisany punkt startowy.",
        )
        section(
            "Najbliższy pilot",
            "„Pilot”, „Gdzie jest najbliższy pilot?” " +
                "lub „Kto jest najbliżej?”.",
        )
        section(
            "Strefy lotnicze",
            "„Strefa”, „Podaj strefę”, „Jaka to strefa?”, " +
                "„Jak wysoko mogę lecieć?” lub „Do jakiej wysokości mogę lecieć?”. " +
                "Odpowiedź podaje górną granicę lotu w bieżącej pozycji GPS " +
                "i pozostały zapas wysokości, według wgranego pliku OpenAir. " +
                "Granice FL są orientacyjne; przy nieznanej wysokości terenu " +
                "lub niejednoznacznym ograniczeniu aplikacja nie podaje wyliczonego zapasu.",
        )
        section(
            "Ostrzeganie o pilotach",
            "„Włącz ostrzeganie” lub " +
                "„Wyłącz ostrzeganie”. Komenda zmienia jednocześnie ostrzeżenia " +
                "zwykłe i pilne.",
        )
        section("Godzina", "„Godzina”, „Która godzina?”, „Która jest godzina?”, „Podaj godzinę”.")
        section(
            "Rozmowa grupowa",
            "„Połącz”, „Połącz z grupą”, „Dołącz do grupy” " +
                "lub „Rozpocznij rozmowę”, a na zakończenie: „Rozłącz”, " +
                "„Wyjdź z grupy” albo „Koniec rozmowy”.",
        )
        // Shown immediately and returned; it is built with its own ScrollView, not with
        // formDialog, so it has no save or cancel buttons.
        return SettingsUi.dialogBuilder(activity)
            .setTitle("Komendy nawigacji głosowej")
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Airspace form: file info, display toggles and check, download and import actions. Toggles
     * are passed to onSave on confirm and before download or import. Check and download run
     * asynchronously through callbacks and update the status line in place.
     */
    private fun showAirspaces(
        activity: Activity,
        snapshot: FlightSnapshot,
        fileInfo: AirspaceFileInfo?,
        onSave: (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
        onImport: () -> Unit,
        onDownload: ((Result<AirspaceDataset>) -> Unit) -> Unit,
        onCheck: ((Result<OpenAirVersionCheck>) -> Unit) -> Unit,
    ): AlertDialog {
        val settings = snapshot.settings
        val content = verticalContent(activity)
        val fileSection = SettingsUi.section(content, "Wgrany plik")
        // Shows the imported file's name, zone count, an optional source creation date and the
        // import time; with no file it shows a single line.
        val fileInfoText = TextView(activity).apply {
            text =
                if (fileInfo == null) {
                    "Nie wgrano pliku OpenAir"
                } else {
                    buildString {
                        append("Wgrany plik: ")
                        append(fileInfo.displayName)
                        append("\nStrefy: ")
                        append(fileInfo.zoneCount)
                        fileInfo.sourceCreatedAt?.let { createdAt ->
                            append("\nDane utworzone: ")
                            append(createdAt)
                        }
                        append(
                            "\nWgrano: ",
                        )
                        append(formatDate(fileInfo.importedAtMillis))
                    }
                }
            setPadding(0, 0, 0, dp(activity, 8))
        }
        fileSection.addView(fileInfoText, matchWrap())
        // The checkboxes are created first and placed into their sections afterwards, so section
        // order is decided below, apart from creation.
        val bordersOn = CheckBox(activity).apply {
            text = "Rysuj granice stref"
            isChecked = settings.airspaceBordersEnabled
        }
        val fillOn = CheckBox(activity).apply {
            text = "Koloruj strefy"
            isChecked = settings.airspaceFillEnabled
        }
        val infoOn = CheckBox(activity).apply {
            text = "Pokaż dane strefy i kontroluj wysokość"
            isChecked = settings.airspaceInfoEnabled
        }
        val useMeters = CheckBox(activity).apply {
            text = "Zamień wskazania wysokości na metry"
            isChecked = settings.airspaceUseMeters
        }
        val hatchProhibited = CheckBox(activity).apply {
            text = "Oznacz strefy zakazane od GND czerwoną kratką"
            isChecked = settings.airspaceHatchProhibited
        }
        val hideAboveFl95 = CheckBox(activity).apply {
            text = "Ukryj strefy zaczynające się na FL95 lub wyżej"
            isChecked = settings.airspaceHideAboveFl95
        }
        val bordersSection = SettingsUi.section(content, "Wygląd stref")
        bordersSection.addView(bordersOn, matchWrap())
        bordersSection.addView(fillOn, matchWrap())
        bordersSection.addView(hatchProhibited, matchWrap())
        val informationSection = SettingsUi.section(content, "Informacje i wysokość")
        informationSection.addView(infoOn, matchWrap())
        informationSection.addView(useMeters, matchWrap())
        informationSection.addView(hideAboveFl95, matchWrap())
        content.addView(
            helpText(
                activity,
                "Przy wyłączonym pozycjonowaniu mały X wskazuje punkt, dla którego pokazane są dane strefy. Informacje są pomocnicze — zawsze sprawdzaj aktualny AIP, NOTAM i oficjalne źródła.",
            ),
            matchWrap(),
        )
        val downloadSection = SettingsUi.section(content, "Pobieranie i import")
        val sourceInfo = helpText(
            activity,
            "Źródło pliku: https://lotnik.org/plik.php?id=2\n" +
                "Przycisk pobierania automatycznie pobiera i wgrywa plik do aplikacji. " +
                "Możesz też wskazać własny plik OpenAir. " +
                "Dane są pomocnicze i przed lotem wymagają sprawdzenia z AIP oraz NOTAM.",
        ).apply {
            autoLinkMask = Linkify.WEB_URLS
            linksClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }
        downloadSection.addView(sourceInfo, matchWrap())
        val operationStatus = TextView(activity).apply {
            setPadding(0, dp(activity, 8), 0, dp(activity, 8))
        }
        downloadSection.addView(operationStatus, matchWrap())
        val checkButton = Button(activity).apply {
            text = "SPRAWDŹ AKTUALNOŚĆ PLIKU STREF"
            SettingsUi.style(this, R.drawable.ic_map_action_compass, leftIcon = true)
            downloadSection.addView(this, matchWrap())
        }
        val downloadOpenAir = Button(activity).apply {
            text = "POBIERZ PLIK STREF"
            SettingsUi.style(this, R.drawable.ic_settings_airspace, leftIcon = true)
            downloadSection.addView(this, matchWrap())
        }
        val importOpenAir = Button(activity).apply {
            text = "WGRAJ PLIK OPENAIR"
            SettingsUi.style(this, R.drawable.ic_settings_airspace, leftIcon = true)
            downloadSection.addView(this, matchWrap())
        }
        val dialog = formDialog(activity, "Strefy lotnicze", content)
        // Passes the current toggle states; called on confirm, before download and before import.
        fun save() {
            onSave(
                bordersOn.isChecked,
                fillOn.isChecked,
                infoOn.isChecked,
                useMeters.isChecked,
                hatchProhibited.isChecked,
                hideAboveFl95.isChecked,
            )
        }
        // Disables all three action buttons while an operation runs, so a check and a download
        // cannot overlap from this form.
        fun setBusy(busy: Boolean) {
            listOf(checkButton, downloadOpenAir, importOpenAir).forEach { button ->
                button.isEnabled = !busy
                button.alpha = if (busy) 0.5f else 1f
            }
        }

        checkButton.setOnClickListener {
            setBusy(true)
            operationStatus.text = "Sprawdzam plik u źródła…"
            // A result that arrives after the form was closed is ignored, so no closed dialog's
            // views are updated.
            onCheck { result ->
                if (!dialog.isShowing) return@onCheck
                setBusy(false)
                operationStatus.text =
                    result.fold(
                        onSuccess = OpenAirVersionCheck::message,
                        onFailure = { error ->
                            "Nie udało się sprawdzić pliku: ${error.message}"
                        },
                    )
            }
        }
        // Saves the toggles first, so the map refreshed by the download uses them. On success the
        // file info is rewritten from the new dataset, and a missing creation date shows as "no
        // date".
        downloadOpenAir.setOnClickListener {
            save()
            setBusy(true)
            operationStatus.text = "Pobieram i wgrywam plik stref…"
            onDownload { result ->
                if (!dialog.isShowing) return@onDownload
                setBusy(false)
                result.onSuccess { dataset ->
                    fileInfoText.text =
                        "Wgrany plik: ${dataset.info.displayName}\n" +
                        "Strefy: ${dataset.info.zoneCount}\n" +
                        "Dane utworzone: ${dataset.info.sourceCreatedAt ?: "brak daty"}\n" +
                        "Wgrano: ${formatDate(dataset.info.importedAtMillis)}"
                }
                // The status line reports either the number of zones loaded or the error's
                // message; a null message would appear as the text "null".
                operationStatus.text = result.fold(
                    onSuccess = { dataset ->
                        "Pobrano i wgrano ${dataset.info.zoneCount} stref. Mapa " +
                            "została odświeżona."
                    },
                    onFailure = { error ->
                        "Nie udało się pobrać i wgrać pliku: ${error.message}"
                    },
                )
            }
        }
        // Import leaves the app to pick a file, so toggles are saved and the form closed first;
        // the wrapper from show() also closes the menu.
        importOpenAir.setOnClickListener {
            save()
            dialog.dismiss()
            onImport()
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                save()
                dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Recording toggles plus the last flight summary and export actions. Each export first saves
     * the recording toggles and then calls its callback; the show() wrappers close the top menu,
     * while this form itself stays open.
     */
    private fun showFlightSummaries(
        activity: Activity,
        snapshot: FlightSnapshot,
        onSaveRecording: (Boolean, Boolean) -> Unit,
        onOpenFlightsInEarth: () -> Unit,
        onGenerateImage: () -> Unit,
        onGenerateVideo: () -> Unit,
    ): AlertDialog {
        val content = verticalContent(activity)
        val settings = snapshot.settings
        val recordingSection = SettingsUi.section(content, "Rejestracja lotów")
        val recordFlights = CheckBox(activity).apply {
            text = "Rejestruj każdy lot do pliku KML"
            isChecked = settings.recordFlightsEnabled
            recordingSection.addView(this, matchWrap())
        }
        val recordNearbyPilots = CheckBox(activity).apply {
            text = "Rejestruj lot innych pilotów w pobliżu (do 10 km)"
            isChecked = settings.recordNearbyPilotsEnabled
            recordingSection.addView(this, matchWrap())
        }
        recordingSection.addView(
            helpText(
                activity,
                "Podczas Twojego lotu pozycje pobliskich pilotów są zapisywane " +
                    "w tym samym pliku KML. Przerwy w MQTT pozostają przerwami — " +
                    "aplikacja nie dopisuje przewidywanej trasy.",
            ),
            matchWrap(),
        )
        // Nearby-pilot recording is available only while own flight recording is on; its checked
        // value is kept and saved even when greyed out.
        fun updateNearbyState() {
            recordNearbyPilots.isEnabled = recordFlights.isChecked
            recordNearbyPilots.alpha = if (recordFlights.isChecked) 1f else 0.5f
        }
        recordFlights.setOnCheckedChangeListener { _, _ -> updateNearbyState() }
        updateNearbyState()
        val summaryAndExportSection = SettingsUi.section(content, "Podsumowania i eksport")
        // With no stored summary, a fixed "no last flight" line replaces the formatted block.
        val summary = snapshot.settings.lastFlightSummary
        summaryAndExportSection.addView(TextView(activity).apply {
            text = summary?.let { formatSummary(it) } ?: "Brak zapisanego ostatniego lotu"
        }, matchWrap())
        val openInGoogleEarth = Button(activity).apply {
            text = "OTWÓRZ W GOOGLE EARTH"
            SettingsUi.style(this, leftIcon = true)
            setOnClickListener {
                onSaveRecording(recordFlights.isChecked, recordNearbyPilots.isChecked)
                onOpenFlightsInEarth()
            }
            summaryAndExportSection.addView(this, matchWrap())
        }
        val generateImage = Button(activity).apply {
            text = "GENERUJ GRAFIKĘ JPG"
            SettingsUi.style(this, leftIcon = true)
            setOnClickListener {
                onSaveRecording(recordFlights.isChecked, recordNearbyPilots.isChecked)
                onGenerateImage()
            }
            summaryAndExportSection.addView(this, matchWrap())
        }
        val generateVideo = Button(activity).apply {
            text = "GENERUJ ANIMACJĘ MP4"
            SettingsUi.style(this, leftIcon = true)
            setOnClickListener {
                onSaveRecording(recordFlights.isChecked, recordNearbyPilots.isChecked)
                onGenerateVideo()
            }
            summaryAndExportSection.addView(this, matchWrap())
        }
        val dialog = formDialog(activity, "Rejestracja i podsumowania lotu", content)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                onSaveRecording(recordFlights.isChecked, recordNearbyPilots.isChecked)
                dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Test form. The test button's first label comes from the snapshot: active test first, then
     * active flight, then start. After a tap the label follows only the boolean returned by
     * onToggleTestFlight. The demo-pilot choice is saved before each toggle and on confirm.
     */
    private fun showTests(
        activity: Activity,
        snapshot: FlightSnapshot,
        onSaveDemoPilots: (Boolean) -> Unit,
        onClearGroundPilots: () -> Int,
        onToggleTestFlight: () -> Boolean,
    ): AlertDialog {
        val content = verticalContent(activity)
        val testFlight = Button(activity).apply {
            text = when {
                snapshot.settings.testModeActive -> "ZATRZYMAJ TEST"
                snapshot.settings.flightActive -> "ZAKOŃCZ LOT"
                else -> "URUCHOM TEST LOTU NA ZIEMI"
            }
        }
        val demoPilots = CheckBox(activity).apply {
            text = "Pokazuj pilota testowego"
            isChecked = snapshot.settings.demoPilotsEnabled
        }
        SettingsUi.section(content, "Test lotu").addView(testFlight, matchWrap())
        SettingsUi.section(content, "Pilot testowy").addView(demoPilots, matchWrap())
        content.addView(
            helpText(
                activity,
                "Pilot testowy wykonuje minutowe okrążenie o promieniu " +
                    "150 m i przecina bieżącą pozycję telefonu. Wymaga " +
                    "aktywnego GPS.",
            ),
            matchWrap(),
        )
        val clearGroundPositions = Button(activity).apply {
            text = "KASUJ POZYCJE PILOTÓW GND"
        }
        SettingsUi.section(content, "Pamięć pozycji").addView(clearGroundPositions, matchWrap())
        val dialog = formDialog(activity, "Testy", content)
        // Deletion goes through a confirmation; the count returned by the callback decides between
        // the "none stored" and "removed N" toasts.
        clearGroundPositions.setOnClickListener {
            SettingsUi.dialogBuilder(activity)
                .setTitle("Usunąć pozycje GND?")
                .setMessage("Z pamięci telefonu zostaną usunięte wszystkie zapamiętane pozycje pilotów oznaczonych jako GND.")
                .setNegativeButton("ANULUJ", null)
                .setPositiveButton("USUŃ") { _, _ ->
                    val removed = onClearGroundPilots()
                    toast(
                        activity,
                        if (removed == 0) "Brak zapisanych pozycji GND" else "Usunięto pozycji GND: $removed",
                    )
                }
                .show()
        }
        testFlight.setOnClickListener {
            onSaveDemoPilots(demoPilots.isChecked)
            val testActive = onToggleTestFlight()
            testFlight.text =
                if (testActive) "ZATRZYMAJ TEST" else "URUCHOM TEST LOTU NA ZIEMI"
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                onSaveDemoPilots(demoPilots.isChecked)
                dialog.dismiss()
            }
        }
        dialog.show()
        SettingsUi.styleActions(dialog)
        return dialog
    }

    /**
     * Common form shell: buttons are styled, the content is wrapped in a ScrollView, and the
     * dialog is created but not shown. The positive button has a null listener, so each caller
     * must attach its own in a show listener; the negative button just closes.
     */
    private fun formDialog(activity: Activity, title: String, content: LinearLayout): AlertDialog {
        SettingsUi.styleButtons(content)
        return SettingsUi.dialogBuilder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("ANULUJ", null)
            .setPositiveButton("ZAPISZ", null)
            .create()
    }

    /**
     * Shared vertical container with 20 dp side padding, used by the menu and every form.
     */
    private fun verticalContent(activity: Activity): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 10))
        }

    /**
     * Picks the icon by exact label text; any record-related label matches by prefix, and labels
     * with no match, such as TESTY, get the compass icon.
     */
    private fun menuButton(activity: Activity, text: String, action: () -> Unit): Button {
        val icon = when {
            text == "OGÓLNE" -> R.drawable.ic_map_action_settings
            text == "CELE PODRÓŻY" -> R.drawable.ic_map_action_target
            text == "SZYBKIE WIADOMOŚCI" -> R.drawable.ic_send_envelope
            text == "ZESTAW SŁUCHAWKOWY" -> R.drawable.ic_settings_headset
            text.startsWith("REJESTRACJA") -> R.drawable.ic_settings_record
            text == "STREFY LOTNICZE" -> R.drawable.ic_settings_airspace
            text == "ZAMKNIJ APLIKACJĘ" -> R.drawable.ic_map_action_close
            else -> R.drawable.ic_map_action_compass
        }
        return SettingsUi.menuButton(activity, text, icon, action).apply {
            setTextColor(SettingsUi.labelColors())
        }
    }

    private fun fieldLabel(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text
        setTextColor(SettingsUi.labelColors())
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(activity, 10), 0, 0)
    }

    /**
     * One RadioButton per value in [group], each with a generated id and paired with its value, so
     * the checked button can be mapped back to its value when saving. Only the button whose value
     * equals [selected] is checked, so exactly one starts selected.
     */
    private fun <T> radioChoices(activity: Activity, group: RadioGroup, values: List<T>, selected: T, label: (T) -> String) =
        values.map { value ->
            RadioButton(activity).apply {
                id = View.generateViewId()
                text = label(value)
                group.addView(this)
                isChecked = selected == value
            } to value
        }

    private fun helpText(activity: Activity, text: String) = TextView(activity).apply {
        tag = "settings-help"
        this.text = text
        alpha = 0.8f
        setPadding(0, dp(activity, 4), 0, dp(activity, 8))
    }

    /**
     * Allows digits and one decimal point in the input type; commas typed on some keyboards are
     * handled later by normalizedDouble.
     */
    private fun decimalInput(activity: Activity, value: String) = EditText(activity).apply {
        setText(value)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        maxLines = 1
    }

    /**
     * Digits only, with no sign or decimal point, so toIntOrNull fails only for empty or too-long
     * input.
     */
    private fun integerInput(activity: Activity, value: String) = EditText(activity).apply {
        setText(value)
        inputType = InputType.TYPE_CLASS_NUMBER
        maxLines = 1
    }

    /**
     * Forwards every progress change, whether from the user or from code. So when
     * updateUrgentDistanceRange sets progress, the urgent label also updates through its listener.
     */
    private fun seekListener(onChanged: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
            onChanged(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    /**
     * Accepts a comma as the decimal separator. Example: "12,5" gives 12.5; empty or non-numeric
     * text gives null.
     */
    private fun normalizedDouble(value: String): Double? =
        value.replace(',', '.').toDoubleOrNull()

    private fun matchWrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    /**
     * Converts dp to pixels by truncation. Example: 20 dp at density 2.75 gives 55 px, and 5 dp
     * gives 13 (13.75 truncated).
     */
    private fun dp(activity: Activity, value: Int) =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun toast(activity: Activity, text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /**
     * Uses the device locale, so decimals may show commas. The distance is converted from metres:
     * 12345 m gives "12.35 km" or "12,35 km".
     */
    private fun formatSummary(summary: FlightSummary): String =
        String.format(
            Locale.getDefault(),
            "%s\nStart: %s\nLądowanie: %s\nNajwyższa wysokość: %.0f m\nNajwiększa " +
                "prędkość: %.1f km/h\nŚrednia prędkość: %.1f km/h\nDystans: %.2f km",
            summary.title,
            formatDate(summary.startedAtMillis),
            formatDate(summary.endedAtMillis),
            summary.maximumAltitudeMeters,
            summary.maximumSpeedKmh,
            summary.averageSpeedKmh,
            summary.distanceMeters / 1_000.0,
        )

    /**
     * A new formatter is built on each call and uses the default time zone, so the same timestamp
     * shows different wall-clock times on devices in other zones.
     */
    private fun formatDate(timestampMillis: Long) =
        SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(timestampMillis))
}

/**
 * Draws the three GPS lines. A fix counts as current only if GPS is active and its timestamp
 * lies between 5 s ahead of and 15 s behind the clock. Example: a fix 20 s old shows the
 * waiting text; one stamped 2 s in the future is accepted.
 */
internal fun renderGps(
    snapshotProvider: () -> FlightSnapshot,
    gpsText: TextView,
    altitudeAccuracyText: TextView,
    horizontalAccuracyText: TextView,
) {
    val snapshot = snapshotProvider()
    val position = snapshot.ownPosition
    val currentTime = System.currentTimeMillis()
    val currentFix = snapshot.gpsActive &&
        position != null &&
        currentTime - position.timestampMillis in -5_000..15_000
    gpsText.text = if (!currentFix || position == null) {
        "Aktualny GPS: oczekiwanie na świeżą pozycję"
    } else {
        // A missing or non-finite altitude shows "no measurement" instead of a number, while
        // the coordinates are still shown.
        val altitude = position.altitudeMeters
            ?.takeIf { it.isFinite() }
            ?.let { "${it.roundToInt()} m n.p.m." }
            ?: "brak pomiaru"
        "Aktualny GPS:\n%.6f, %.6f\nWysokość: %s".format(
            Locale.US,
            position.latitude,
            position.longitude,
            altitude,
        )
    }
    // The altitude-accuracy line is computed even without a current fix; the position, GPS
    // state and the same clock reading are passed so it can judge freshness itself.
    val altitudeAccuracy = AltitudeAccuracyDisplay.from(
        position,
        snapshot.gpsActive,
        currentTime,
    )
    altitudeAccuracyText.text = "Szac. błąd wysokości: ${altitudeAccuracy.value}"
    altitudeAccuracyText.setTextColor(altitudeAccuracy.color)
    altitudeAccuracyText.contentDescription = altitudeAccuracy.description
    // Horizontal accuracy is shown only for a current fix with a finite value, rounded to
    // whole metres.
    horizontalAccuracyText.text = if (currentFix && position != null && position.accuracyMeters.isFinite()) {
        "Dokładność pozioma GPS: ±${position.accuracyMeters.roundToInt()} m"
    } else {
        "Dokładność pozioma GPS: brak aktualnego pomiaru"
    }
}

internal fun updateIntervalLabel(intervalLabel: TextView, seconds: Int) {
    intervalLabel.text = "Powtarzaj ostrzeżenie co: $seconds s"
}

internal fun updateUrgentIntervalLabel(urgentIntervalLabel: TextView, seconds: Int) {
    urgentIntervalLabel.text = "Powtarzaj pilne ostrzeżenie co: $seconds s"
}

internal fun updateTransparencyLabel(transparencyText: TextView, percent: Int) {
    transparencyText.text = "Przezroczystość map i zdjęć satelitarnych — LOT i LĄDOWANIE: $percent%"
}
