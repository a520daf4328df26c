/*
 * Robolectric tests of the settings forms, dialogs and screens reached from MainActivity, checking
 * what ends up in FlightRepository, SettingsStore and the airspace file store. openForm() taps the
 * settings button and then a form's entry by its label; dialogs are then found by title or by a
 * view they hold. runPicker() plays the part of the system for a map picker: it builds the started
 * activity from the recorded intent, lets the test work in it, and passes its result back to the
 * main activity. waitFor() polls with idle() for work done off the main thread, such as airspace
 * imports, downloads and version checks against ApiStandInServer.
 */
package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.allarix.R
import pl.allarix.airspace.AirspaceFileInfo
import pl.allarix.airspace.AirspaceFileStore
import pl.allarix.airspace.OpenAirVersionCheck
import pl.allarix.data.FlightRepository
import pl.allarix.model.GeoPosition
import pl.allarix.model.SavedStart
import pl.allarix.persistence.SettingsStore
import standin.api.ApiStandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = FlightRepository.get(context)

    @After
    fun stopServer() = ApiStandInServer.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Pre-order, depth-first: the view itself comes first, then its children in index order;
     * returns the first match or null.
     */
    private fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean = { true }): T? = when {
        type.isInstance(this) && match(type.cast(this)!!) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, match) }
        else -> null
    }

    /**
     * Collects every view of the type in pre-order; the destructuring of the general form's fields
     * depends on this order matching the form's layout order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList())

    /** The latest shown dialog holding a view that matches. */
    private fun dialogWith(match: (View) -> Boolean) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.window!!.decorView.find(View::class.java, match) != null }

    /**
     * The !! makes the test fail at once if no showing dialog has that title.
     */
    private fun dialogTitled(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && shadowOf(it).title == title }!!

    private fun AlertDialog.click(label: String) {
        window!!.decorView.find(Button::class.java) { it.text.toString() == label }!!.performClick()
        idle()
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * Opens the settings menu, taps the entry's button by its label, and returns the form dialog
     * with the given title.
     */
    private fun openForm(main: MainActivity, entry: String, title: String): AlertDialog {
        main.findViewById<View>(R.id.settingsButton).performClick()
        idle()
        dialogTitled("Ustawienia AllaRix Voice").click(entry)
        return dialogTitled(title)
    }

    /**
     * Polls every 20 ms for up to 10 s, running the main looper each time so that results posted
     * from other threads are applied.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * The timestamp lies ageMillis in the past, so a test can make a fix as stale as it needs.
     */
    private fun fix(ageMillis: Long, altitude: Double = 412.0) =
        GeoPosition(50.1, 19.9, altitude, 0.0, 0.0, 4.0, System.currentTimeMillis() - ageMillis)

    @Test
    fun generalFormSavesThroughTheRepositoryOnlyWhenItsFieldsAreValid() {
        val form = openForm(launch(), "OGÓLNE", "Ogólne")
        // In layout order the fields are name, an unused one, retention and radius.
        val (name, _, retention, radius) = form.window!!.decorView.all(EditText::class.java)
        name.setText("Ola")
        // This value is refused with the 20–10000 m radius message.
        radius.setText("15,5")
        form.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Podaj promień od 20 do 10000 metrów", ShadowToast.getTextOfLatestToast())
        radius.setText("150")
        retention.setText("2")
        form.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Podaj czas od 3 do 1440 minut", ShadowToast.getTextOfLatestToast())
        // A refused save keeps the form open and leaves the stored pilot name unchanged in the
        // repository.
        assertTrue(form.isShowing)
        assertEquals(SettingsStore(context).load().pilotName, repository.current().settings.pilotName)

        retention.setText("30")
        form.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(form.isShowing)
        // A valid save updates both the in-memory settings and the persisted store.
        for (settings in listOf(repository.current().settings, SettingsStore(context).load())) {
            assertEquals("Ola", settings.pilotName)
            assertEquals(150.0, settings.safeRadiusMeters, 0.0)
            assertEquals(30, settings.groundPointRetentionMinutes)
        }
    }

    @Test
    fun flightMapModeChosenInTheGeneralFormShowsTheMapUnderTheRadar() {
        val main = launch()
        val mapView = main.findViewById<MapView>(R.id.flightMapView)
        lateinit var map: GoogleMap
        // The map arrives through a callback run by idle(), after which the lateinit value can be
        // read.
        mapView.getMapAsync { map = it }
        idle()
        assertEquals(View.GONE, mapView.visibility)
        // Each row gives a radio label, the expected map visibility and the expected map type; the
        // type is checked even when the map is hidden.
        for ((label, shown, type) in listOf(
            Triple("Mapa", View.VISIBLE, GoogleMap.MAP_TYPE_NORMAL),
            Triple("Zdjęcia satelitarne", View.VISIBLE, GoogleMap.MAP_TYPE_HYBRID),
            Triple("Bez mapy", View.GONE, GoogleMap.MAP_TYPE_NORMAL),
        )) {
            val form = openForm(main, "OGÓLNE", "Ogólne")
            form.window!!.decorView.find(RadioButton::class.java) { it.text == label }!!.performClick()
            form.press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(label, shown, mapView.visibility)
            assertEquals(label, type, map.mapType)
        }
    }

    @Test
    fun headsetFormRefusesABlankGroupName() {
        val form = openForm(launch(), "ZESTAW SŁUCHAWKOWY", "Zestaw słuchawkowy")
        val groupName = form.window!!.decorView.all(EditText::class.java).single()
        groupName.setText("  ")
        form.press(AlertDialog.BUTTON_POSITIVE)
        // A whitespace-only name counts as blank and is refused with this message.
        assertEquals("Wpisz nazwę grupy (maksymalnie 63 znaki)", ShadowToast.getTextOfLatestToast())
        groupName.setText("Paralotnie Kraków")
        form.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(form.isShowing)
        assertEquals("Paralotnie Kraków", SettingsStore(context).load().voiceGroupName)
    }

    @Test
    fun landingFieldFromGpsTakesOnlyAFreshFixWithAltitude() {
        val form = openForm(launch(), "OGÓLNE", "Ogólne")
        // The field held before the tests touch it, used to show that refused attempts leave it
        // unchanged.
        val bundled = repository.current().settings.savedStart
        // A fix one minute old and a fresh fix with NaN altitude are both refused, and the form
        // stays open.
        for (stale in listOf(fix(60_000), fix(0, Double.NaN))) {
            repository.updateOwnPosition(stale)
            form.click("POBIERZ Z GPS")
            assertTrue(form.isShowing)
            assertEquals(bundled, repository.current().settings.savedStart)
        }
        repository.updateOwnPosition(fix(1_000))
        form.click("POBIERZ Z GPS")
        assertEquals("Punkt lądowiska pobrany z GPS", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isShowing)
        val field = SettingsStore(context).load().savedStart!!
        // The saved field takes the fix's coordinates and its 412 m altitude.
        assertEquals(listOf(50.1, 19.9, 412.0), listOf(field.latitude, field.longitude, field.altitudeMeters))
    }

    /** Runs the map picker the main screen asked for and gives back its result. */
    private fun runPicker(main: MainActivity, fill: (Activity) -> Unit): Pair<Activity, Intent?> {
        // Takes the picker request recorded by the main activity, which also checks that it
        // targets MapPickerActivity.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MapPickerActivity::class.java.name, request.intent.component!!.className)
        val picker = Robolectric.buildActivity(MapPickerActivity::class.java, request.intent).setup().get()
        idle()
        fill(picker)
        idle()
        val result = shadowOf(picker).resultIntent
        // The result goes back to the main activity only if the picker finished; a refused input
        // leaves it running, and no result is delivered.
        if (picker.isFinishing) shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, result)
        idle()
        return picker to result
    }

    @Test
    fun landingFieldFromTheMapPickerKeepsTheRadiusAndAWholeMetreAltitude() {
        val main = launch()
        openForm(main, "OGÓLNE", "Ogólne").click("PODGLĄD I KOREKTA NA MAPIE")
        // A function that returns a fill action, which enters the given altitude and presses
        // confirm.
        val altitude = { value: String -> { picker: Activity ->
            picker.findViewById<EditText>(R.id.landingAltitudeInput).setText(value)
            picker.findViewById<View>(R.id.mapConfirmButton).performClick()
            Unit
        } }
        val bundled = repository.current().settings.savedStart
        // The altitude 10001 is refused: the picker stays open and the saved field is unchanged.
        val (refused, _) = runPicker(main, altitude("10001"))
        assertFalse(refused.isFinishing)
        assertEquals(bundled, repository.current().settings.savedStart)

        openForm(main, "OGÓLNE", "Ogólne").click("PODGLĄD I KOREKTA NA MAPIE")
        val (_, result) = runPicker(main, altitude("350"))
        val field = repository.current().settings.savedStart!!
        assertEquals(result!!.getDoubleExtra(MapPickerActivity.EXTRA_LATITUDE, 0.0), field.latitude, 0.0)
        assertEquals(350.0, field.altitudeMeters, 0.0)
        // The new field takes its latitude from the picker's result, the typed 350 m altitude and
        // the radius from the settings.
        assertEquals(repository.current().settings.safeRadiusMeters, field.safeRadiusMeters, 0.0)
    }

    @Test
    fun placeAddedThroughTheMapPickerAndDeletedAlsoFromTheRoute() {
        val main = launch()
        main.findViewById<View>(R.id.settingsButton).performClick()
        idle()
        dialogTitled("Ustawienia AllaRix Voice").click("CELE PODRÓŻY")
        dialogWith { it is Button && it.text.toString() == "+  DODAJ MIEJSCE" }!!.click("+  DODAJ MIEJSCE")
        // Confirming the spot opens a naming dialog; a blank name is refused and keeps the picker
        // open, and " Łąka " is saved trimmed.
        val (picker, result) = runPicker(main) { picker ->
            picker.findViewById<View>(R.id.mapConfirmButton).performClick()
            idle()
            val naming = dialogTitled("Nazwa miejsca")
            val input = naming.window!!.decorView.find(EditText::class.java)!!
            input.setText("  ")
            naming.press(AlertDialog.BUTTON_POSITIVE)
            assertEquals("Wpisz nazwę miejsca", ShadowToast.getTextOfLatestToast())
            assertFalse(picker.isFinishing)
            input.setText(" Łąka ")
            naming.press(AlertDialog.BUTTON_POSITIVE)
        }
        assertTrue(picker.isFinishing)
        val place = repository.current().settings.savedPlaces.single()
        assertEquals("Łąka", place.name)
        assertEquals(result!!.getDoubleExtra(MapPickerActivity.EXTRA_LONGITUDE, 0.0), place.longitude, 0.0)

        // Putting the place on the route checks that deleting it also removes its id from the
        // route.
        repository.setTargetRoute(listOf(place.id))
        // The place's row is found by its text, which starts with the name and a line break.
        dialogWith { it is TextView && it.text.toString().startsWith("Łąka\n") }!!.click("USUŃ")
        dialogTitled("Usunąć miejsce?").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(emptyList<Any>(), SettingsStore(context).load().savedPlaces)
        assertEquals(emptyList<String>(), repository.current().settings.targetRouteIds)
        assertNotNull(dialogWith { it is TextView && it.text.toString() == "Nie zapisano jeszcze żadnego miejsca." })
    }

    /**
     * Confirms the ILS helper's intro, taps the KONFIGURUJ button of the 1-based slot, and builds
     * the approach screen from the intent that was started.
     */
    private fun approachScreen(main: MainActivity, slot: Int): Activity {
        main.findViewById<View>(R.id.configureIlsButton).performClick()
        idle()
        dialogTitled("ILS — pomocnik podejścia").press(AlertDialog.BUTTON_POSITIVE)
        dialogTitled("Zapisane podejścia").window!!.decorView.all(Button::class.java).filter { it.text == "KONFIGURUJ" }[slot - 1].performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(LandingApproachActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Steps forward with whichever of DALEJ or ZAPISZ is shown.
     */
    private fun Activity.next() {
        window.decorView.find(Button::class.java) { it.text == "DALEJ" || it.text == "ZAPISZ" }!!.performClick()
        idle()
    }

    @Test
    fun approachIsSavedForTheFieldAndRefusedWhenTheFieldChangedMeanwhile() {
        repository.saveStart(SavedStart(50.0, 19.0, 300.0, 80.0, 0L))
        val main = launch()
        val first = approachScreen(main, 1)
        // Three steps reach the end, saving an approach in slot 1 and closing the screen.
        repeat(3) { first.next() }
        assertTrue(first.isFinishing)
        assertEquals(listOf(1), repository.current().settings.landingApproaches.map { it.slot })

        val second = approachScreen(main, 2)
        repeat(2) { second.next() }
        // The field is moved 0.01° of latitude, about 1.1 km, before the final step, so the second
        // approach is refused and the screen stays open.
        repository.saveStart(SavedStart(50.01, 19.0, 300.0, 80.0, 0L))
        second.next()
        assertFalse(second.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lądowisko zmieniło się"))
        assertEquals(listOf(1), repository.current().settings.landingApproaches.map { it.slot })
    }

    /** The airspace form's import: the document picker answered with the file. */
    private fun MainActivity.importAirspaceFile(name: String, text: String) {
        openForm(this, "STREFY LOTNICZE", "Strefy lotnicze").click("WGRAJ PLIK OPENAIR")
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val file = File(context.cacheDir, name).apply { writeText(text) }
        // Resetting toasts first means waitFor reacts only to the toast from this import.
        ShadowToast.reset()
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun airspaceFileImportedKeepsTheLastGoodFileAndShowsItsInfo() {
        val main = launch()
        // This file imports with a count of 0 zones.
        main.importAirspaceFile("strefy.txt", "* File created at 2025-03-01\nAC R\nAN EP R1\nAL GND\nAH 2000ft\n")
        assertEquals("Wgrano plik stref: 0 stref", ShadowToast.getTextOfLatestToast())
        // When this import fails, the earlier file stays stored, as the check below shows.
        main.importAirspaceFile("zepsuty.txt", "AC R\nAN EP R2\nDP 52:10:00 N 019:20:00 E\n")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nie udało się wgrać pliku stref"))

        assertEquals("strefy.txt", AirspaceFileStore(context).load()!!.info.displayName)
        val info = openForm(main, "STREFY LOTNICZE", "Strefy lotnicze").window!!.decorView
            .find(TextView::class.java) { it.text.startsWith("Wgrany plik: ") }!!.text.toString()
        assertTrue(info, info.startsWith("Wgrany plik: strefy.txt\nStrefy: 0\n"))
    }

    @Test
    fun zoneDataOfTheOwnPositionShowsOnTheMainScreenWhileSwitchedOn() {
        val main = launch()
        repository.updateOwnPosition(GeoPosition(50.0, 19.0, 400.0, 10.0, 90.0, 5.0, System.currentTimeMillis()))
        val zoneData = main.findViewById<TextView>(R.id.airspaceInfoText)
        // Toggles the zone-data checkbox in the airspace form and saves the form.
        fun switchZoneData() = openForm(main, "STREFY LOTNICZE", "Strefy lotnicze").run {
            window!!.decorView.find(CheckBox::class.java) { it.text == "Pokaż dane strefy i kontroluj wysokość" }!!.performClick()
            press(AlertDialog.BUTTON_POSITIVE)
        }
        idle()
        assertEquals(View.GONE, zoneData.visibility)
        switchZoneData()
        assertEquals("STREFY: BRAK PLIKU\nWgraj aktualny plik OpenAir", zoneData.text.toString())

        // The imported file is loaded again for the main screen: 400 m is below FL95 outside any zone.
        main.importAirspaceFile("strefy.txt", "* File created at 2025-03-01\n")
        waitFor { zoneData.text.startsWith("POZA") }
        // FL95 is 9500 ft, 9500 × 0.3048 = 2895.6 m, shown rounded as 2896 m.
        assertEquals("POZA STREFĄ KONTROLOWANĄ\nGND–2896 m (FL95)", zoneData.text.toString())
        assertEquals(0xFF69F0AE.toInt(), zoneData.currentTextColor)
        switchZoneData()
        assertEquals(View.GONE, zoneData.visibility)
    }

    @Test
    fun downloadAndVersionCheckReachTheSourceStandIn() {
        ApiStandInServer.start()
        ApiStandInServer.openAirFile = "* Source\nAC D\nAN CTR\n"
        val form = openForm(launch(), "STREFY LOTNICZE", "Strefy lotnicze")
        val source = form.window!!.decorView.find(TextView::class.java) { it.text.startsWith("Źródło pliku") }!!
        // The status line is the view right after the source label in the same parent.
        val status = (source.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(source) + 1) } as TextView
        form.click("SPRAWDŹ AKTUALNOŚĆ PLIKU STREF")
        waitFor { !status.text.startsWith("Sprawdzam") }
        // The served header gives no creation date, so the check reports that.
        assertEquals("Plik u źródła nie podaje daty utworzenia.", status.text.toString())

        form.click("POBIERZ PLIK STREF")
        waitFor { !status.text.startsWith("Pobieram") }
        assertEquals("Pobrano i wgrano 0 stref. Mapa została odświeżona.", status.text.toString())
        // The downloaded file is named after the source's host.
        assertEquals("127.0.0.1", AirspaceFileStore(context).info()!!.displayName)
        // With this extra point line the served file fails to import, and the status reports the
        // failure.
        ApiStandInServer.openAirFile = "* Source\nAC D\nAN CTR\nDP 52:10:00 N 019:20:00 E\n"
        form.click("POBIERZ PLIK STREF")
        waitFor { !status.text.startsWith("Pobieram") }
        assertTrue(status.text.startsWith("Nie udało się pobrać i wgrać pliku"))
    }

    @Test
    fun versionCheckComparesTheStatedCreationDates() {
        // The same stated date reads as up to date, a different date as another version at the
        // source, and no imported file as nothing imported.
        val imported = AirspaceFileInfo("a.txt", 3, "2025-03-01 08:00", 0L)
        assertTrue(OpenAirVersionCheck.compare(imported, "2025-03-01 08:00").message.startsWith("Wgrany plik stref jest aktualny"))
        assertTrue(OpenAirVersionCheck.compare(imported, "2025-04-01 08:00").message.startsWith("U źródła jest inna wersja"))
        assertTrue(OpenAirVersionCheck.compare(null, "2025-04-01 08:00").message.startsWith("Nie wgrano pliku stref"))
    }
}
