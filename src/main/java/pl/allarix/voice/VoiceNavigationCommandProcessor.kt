/*
 * Turns one recognized utterance and a flight snapshot into a Polish reply and an optional app
 * action. process normalizes the text to lowercase ASCII words and strips a leading wake phrase.
 * It then tries fixed commands in a strict order and returns on the first match: camera, ILS
 * voice, view mode, map scale, warnings, group call, flight data, airspace, clock and flight
 * progress. Only if none matched does it require a GPS fix and resolve a spatial target: the
 * nearest pilot, the saved airport, the selected target, or a pilot or saved place found by fuzzy
 * name scoring. Geometry comes from GeoMath, and the format helpers turn metres, speeds and angles
 * into reply wording; the object keeps no mutable state, so calls are independent.
 */
package pl.allarix.voice

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import pl.allarix.airspace.AirspaceEvaluation
import pl.allarix.calculations.GeoMath
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.PilotStatus
import pl.allarix.model.RadarScale
import pl.allarix.model.ViewMode

/**
 * Navigation voice-command engine.
 *
 * The engine handles spoken queries from the pilot:
 *  • distance and guidance to a pilot, a saved place, the selected target or the airport
 *  • joining and leaving the group voice call
 *  • enabling and disabling pilot warnings and ILS announcements
 *  • switching the view mode and the map scale
 *  • flight parameters, speed, altitude, airspace, current time, flight distance and time
 *
 * The result includes an optional action so the voice layer can operate the app.
 */
object VoiceNavigationCommandProcessor {

    /**
     * Lowest accepted match score. It equals the smallest non-zero value tokenScore returns, so
     * any candidate with at least one scored token pair passes the filter in findNamedTarget.
     */
    private const val MINIMUM_MATCH_SCORE = 68
    /**
     * Runner-up candidates scoring within this many points of the best make the match ambiguous.
     * With a best of 105, a second candidate at 98 triggers a clarification question and one at 97
     * does not.
     */
    private const val AMBIGUOUS_SCORE_DIFFERENCE = 7
    /**
     * Caps how many options the clarification reply reads out.
     */
    private const val MAX_AMBIGUOUS_TARGETS = 3
    /**
     * Below this distance directionInstruction reports the target as reached instead of giving a
     * turn.
     */
    private const val ARRIVAL_DISTANCE_METERS = 15.0
    /**
     * Rounded height differences below this are spoken as a similar altitude, so 4 m reads as
     * similar and 5 m as higher or lower.
     */
    private const val SAME_ALTITUDE_TOLERANCE_METERS = 5
    /**
     * Relative-angle bands, compared with the absolute relative angle: up to 10° counts as ahead,
     * up to 30° as a slight turn, and 150° or more as behind or a turn-around.
     */
    private const val STRAIGHT_AHEAD_DEGREES = 10.0
    private const val SLIGHT_TURN_DEGREES = 30.0
    private const val TURN_AROUND_DEGREES = 150.0

    /**
     * Matched by isGroupDisconnectCommand as whole words anywhere in the command, not as a free
     * substring. Every phrase table here holds lowercase ASCII because it is compared against
     * normalize output, which has diacritics removed.
     */
    private val GROUP_DISCONNECT_COMMANDS = setOf(
        "rozlacz",
        "rozlacz sie",
        "rozlacz mnie",
        "rozlacz z grupy",
        "rozlacz sie z grupy",
        "rozlacz z rozmowy",
        "rozlacz sie z rozmowy",
        "zakoncz",
        "zakoncz rozmowe",
        "zakoncz rozmowe glosowa",
        "zakoncz rozmowe grupowa",
        "zakoncz polaczenie",
        "przerwij",
        "przerwij rozmowe",
        "przerwij polaczenie",
        "wyjdz z grupy",
        "wyjdz z rozmowy",
        "koniec rozmowy",
        "koniec polaczenia"
    )

    /**
     * Matched as substrings anywhere in the command, so these fire inside longer sentences.
     * process tests disconnect phrases first, so a command containing both kinds resolves to
     * disconnect.
     */
    private val GROUP_JOIN_PHRASES = listOf(
        "polacz",
        "dolacz do grupy",
        "polacz z grupa",
        "polacz mnie",
        "rozpocznij rozmowe",
        "wlacz rozmowe grupowa",
        "zadzwon"
    )

    /**
     * Warning phrases must equal the whole normalized command; warningToggle checks the disable
     * set before the enable set.
     */
    private val WARNING_ENABLE_PHRASES = setOf(
        "wlacz ostrzeganie",
        "wlacz ostrzezenia",
        "wlacz ostrzeganie o pilotach",
        "wlacz ostrzezenia o pilotach"
    )

    private val WARNING_DISABLE_PHRASES = setOf(
        "wylacz ostrzeganie",
        "wylacz ostrzezenia",
        "wylacz ostrzeganie o pilotach",
        "wylacz ostrzezenia o pilotach"
    )

    /**
     * Substring phrases. The single words in SHORT_FLIGHT_PARAMETERS_COMMANDS count only when they
     * are the entire command.
     */
    private val FLIGHT_PARAMETERS_PHRASES = listOf(
        "podaj parametry lotu",
        "parametry lotu",
        "podaj dane lotu",
        "dane lotu",
        "status lotu"
    )
    /**
     * Each SHORT_* word must be the entire command, while the phrase list beside it matches as a
     * substring. This keeps a bare word from firing inside unrelated sentences.
     */
    private val SHORT_SPEED_COMMAND = "predkosc"
    private val SPEED_PHRASES = listOf(
        "jak szybko lece", "jak szybko jade",
        "jaka predkosc", "podaj predkosc",
        "ile mam kilometrow na godzine",
        "z jaka predkoscia"
    )
    private val SHORT_ALTITUDE_COMMAND = "wysokosc"
    private val ALTITUDE_PHRASES = listOf(
        "na jakiej wysokosci jestem",
        "na jakiej jestem wysokosci",
        "jak wysoko jestem",
        "jak wysoko lece",
        "jaka jest moja wysokosc",
        "jaka mam wysokosc",
        "podaj wysokosc",
        "ile mam wysokosci",
        "ile mam metrow"
    )
    /**
     * Airspace phrases are checked before the distance and navigation phrases, so questions about
     * the upper limit never reach target resolution.
     */
    private val SHORT_AIRSPACE_COMMAND = "strefa"
    private val AIRSPACE_PHRASES = listOf(
        "podaj strefe", "jaka strefa", "dozwolona wysokosc lotu",
        "dopuszczalna wysokosc lotu", "ile zostalo do gornej granicy",
        "ile ma ta strefa", "jaka to strefa", "jaki jest zakres strefy", "podaj zakres strefy",
        "jak wysoko moge leciec", "do jakiej wysokosci moge leciec", "do ilu moge leciec"
    )

    private val SHORT_CURRENT_TIME_COMMAND = "godzina"
    private val CURRENT_TIME_PHRASES = listOf(
        "ktora godzina", "ktora jest godzina",
        "jaka jest godzina", "podaj godzine", "powiedz godzine"
    )


    /**
     * Distance and time requests are evaluated independently. A command containing both a distance
     * phrase and a time phrase gets both figures in one reply.
     */
    private val SHORT_FLIGHT_DISTANCE_COMMAND = "dystans"
    private val FLIGHT_DISTANCE_PHRASES = listOf(
        "jaki dystans przelecialem", "ile przelecialem",
        "podaj dystans lotu", "jaki jest dystans lotu", "dystans lotu"
    )

    private val SHORT_FLIGHT_TIME_COMMAND = "czas"
    private val FLIGHT_TIME_PHRASES = listOf(
        "ile czasu lece", "jak dlugo lece", "jak dlugo latam",
        "podaj czas lotu", "jaki jest czas lotu", "czas lotu"
    )
    /**
     * Nearest-pilot triggers; the short set needs an exact match and needs no name.
     */
    private val SHORT_NEAREST_PILOT_COMMANDS = setOf(
        "pilot",
        "gdzie pilot",
        "gdzie jest pilot"
    )

    private val NEAREST_PILOT_PHRASES = listOf(
        "gdzie jest najblizszy pilot",
        "podaj najblizszego pilota",
        "kto jest najblizej",
        "najblizszy pilot"
    )

    /**
     * Substring phrases that switch spatial handling from a turn instruction to a
     * distance-and-direction answer.
     */
    private val DISTANCE_PHRASES = listOf(
        "ile mam do",
        "ile jeszcze do",
        "ile jeszcze",
        "ile jest do",
        "ile do",
        "jak daleko",
        "jak daleko mam",
        "jaka odleglosc",
        "podaj odleglosc",
        "odleglosc do"
    )

    /**
     * Substring navigation phrases; containsNavigationIntent also accepts any command starting
     * with "gdzie ". The last two entries also appear in AIRPORT_ALIASES, so either one alone
     * leads to airport guidance.
     */
    private val NAVIGATION_PHRASES = listOf(
        "prowadz",
        "prowadz mnie do",
        "zaprowadz",
        "nawiguj",
        "pokieruj",
        "kieruj",
        "wskaz kierunek",
        "pokaz kierunek",
        "podaj kierunek",
        "ktoredy",
        "jak trafic",
        "jak doleciec",
        "jak dotrzec",
        "wyznacz trase",
        "wyznacz trase do",
        "wyznacz kurs",
        "ustaw kurs",
        "ustaw cel",
        "kurs na",
        "chce leciec",
        "lecimy do",
        "gdzie jest",
        "wracamy",
        "powrot"
    )

    /**
     * Compared against whole tokens, including inflected forms. Any one of them in a spatial
     * command makes the saved start position the target.
     */
    private val AIRPORT_ALIASES = setOf(
        "lotnisko",
        "lotniska",
        "lotnisku",
        "ladowisko",
        "ladowiska",
        "ladowisku",
        "startowisko",
        "startowiska",
        "start",
        "startu",
        "baza",
        "bazy",
        "powrot",
        "wracamy"
    )

    /**
     * Any of these tokens selects settings.selectedTarget, unless a pilot word is also present; in
     * that case the named-target search runs instead.
     */
    private val TARGET_WORDS = setOf(
        "cel",
        "celu",
        "celami"
    )

    /**
     * A pilot word limits the named search to pilots, and a place word in PLACE_WORDS limits it to
     * saved places.
     */
    private val PILOT_WORDS = setOf(
        "pilot",
        "pilota",
        "pilotem"
    )

    private val PLACE_WORDS = setOf(
        "miejsce",
        "miejsca"
    )

    /**
     * Removed from the spoken query and from each candidate name before scoring, together with
     * tokens shorter than three characters. "prowadz mnie do zalewu" leaves only ["zalewu"] to
     * compare. A candidate whose name consists only of such words scores 0 and is never offered.
     */
    private val STOP_WORDS = setOf(
        "prowadz",
        "mnie",
        "mi",
        "zaprowadz",
        "nawiguj",
        "pokieruj",
        "kieruj",
        "wskaz",
        "pokaz",
        "podaj",
        "kierunek",
        "ktoredy",
        "jak",
        "ile",
        "daleko",
        "odleglosc",
        "trafic",
        "doleciec",
        "dotrzec",
        "wyznacz",
        "trase",
        "droge",
        "kurs",
        "ustaw",
        "cel",
        "celu",
        "chce",
        "leciec",
        "lecimy",
        "gdzie",
        "jest",
        "do",
        "na",
        "prosze",
        "poprosze",
        "jeszcze",
        "mam",
        "pilot",
        "pilota",
        "pilotem",
        "miejsce",
        "miejsca"
    )

    /**
     * Bare airport words. As the whole command they give turn guidance to the saved start, even
     * without a navigation phrase.
     */
    private val SHORT_AIRPORT_COMMANDS = setOf(
        "lotnisko",
        "ladowisko",
        "startowisko"
    )

    private val SHORT_FLIGHT_PARAMETERS_COMMANDS = setOf(
        "parametry",
        "status"
    )

    /**
     * Returns from the first matching branch in a fixed order, so moving a check changes which
     * intent wins for overlapping phrases. GPS is required only from the spatial stage on; earlier
     * answers handle a missing position themselves. nowMillis drives the spoken clock, the flight
     * duration and the GPS freshness check in airspaceResponse. groupVoiceActive only changes
     * wording and whether a join action is emitted.
     */
    fun process(
        command: String,
        snapshot: FlightSnapshot,
        airspace: AirspaceEvaluation? = null,
        groupVoiceActive: Boolean = false,
        nowMillis: Long = System.currentTimeMillis()
    ): VoiceNavigationResult {
        // Everything below compares against this form: lowercase ASCII words separated by single
        // spaces, with a leading "find me " or "findme " removed.
        val normalized = normalize(command).stripWakeWord()
        // Camera commands are parsed before any other check, so they take priority over every
        // phrase table.
        CameraVoiceCommands.parse(normalized)?.let { cameraCommand ->
            return VoiceNavigationResult(
                response = "Wykonuję polecenie kamery.",
                action = VoiceNavigationAction.ControlCamera(cameraCommand)
            )
        }

        // Tokens still contain stop words here; findNamedTarget and matchScore filter them later.
        val tokens = normalized.tokens()

        // ILS commands require an exact whole-command match.
        if (normalized in setOf("wycisz ils", "wylacz glos ils", "wylacz komunikaty ils")) {
            return fixed("Wyciszam komunikaty ILS.", action = VoiceNavigationAction.SetApproachVoiceEnabled(false))
        }
        if (normalized in setOf("wlacz glos ils", "wlacz komunikaty ils")) {
            return fixed("Włączam komunikaty ILS.", action = VoiceNavigationAction.SetApproachVoiceEnabled(true))
        }

        // Exact matches only. A single word like "lot" switches the view only when said alone, so
        // "czas lotu" still reaches the flight-time branch.
        val requestedViewMode = when (normalized) {
            "przelacz na ladowanie",
            "przelacz na widok ladowania",
            "przelacz widok na ladowanie",
            "widok ladowania",
            "ladowanie" -> ViewMode.LANDING
            "widok lotu",
            "lot",
            "przelacz widok na lot",
            "przelacz na lot",
            "przelacz na widok lotu" -> ViewMode.FLIGHT
            else -> null
        }
        if (requestedViewMode != null) {
            return fixed(
                if (requestedViewMode == ViewMode.FLIGHT) "Przełączam na lot." else "Przełączam na lądowanie.",
                action = VoiceNavigationAction.SetViewMode(requestedViewMode)
            )
        }

        // Returns null unless the command starts with a scale prefix, letting every other command
        // fall through.
        val requestedScale = requestedMapScale(normalized)
        if (requestedScale != null) {
            // Exhaustive when over RadarScale, so adding a scale value forces a new label here.
            val label = when (requestedScale) {
                RadarScale.AUTO -> "automatyczna"
                RadarScale.M250 -> "250 metrów"
                RadarScale.M500 -> "500 metrów"
                RadarScale.KM2 -> "2 kilometry"
                RadarScale.KM5 -> "5 kilometrów"
                RadarScale.KM10 -> "10 kilometrów"
                RadarScale.KM50 -> "50 kilometrów"
            }
            return fixed("Skala lotu: $label.", action = VoiceNavigationAction.SetMapScale(requestedScale))
        }

        // These two exact commands are handled before the flight-time phrases and answer with
        // elapsed time plus current speed. The time part still reports an inactive flight when
        // none is running.
        if (normalized == "ile lece" || normalized == "ile latam") {
            val elapsed = flightProgressResponse(snapshot, nowMillis, includeDistance = false, includeTime = true)
            val own = snapshot.ownPosition
            val speed = if (own == null) {
                "Nie mam jeszcze aktualnego pomiaru prędkości GPS."
            } else {
                "Prędkość ${own.speedMetersPerSecond.formatSpeed()}."
            }
            return fixed("$elapsed $speed")
        }

        warningToggle(normalized)?.let { enabled ->
            return fixed(
                if (enabled) "Włączam ostrzeganie o pilotach." else "Wyłączam ostrzeganie o pilotach.",
                action = VoiceNavigationAction.SetPilotWarningsEnabled(enabled)
            )
        }

        // Emits the disconnect action even when no call is active; groupVoiceActive only picks the
        // wording.
        if (normalized.isGroupDisconnectCommand()) {
            return fixed(
                if (groupVoiceActive) "Rozłączam rozmowę grupową." else "Kończę połączenie grupowe.",
                action = VoiceNavigationAction.DisconnectGroup
            )
        }

        val joinRequested = GROUP_JOIN_PHRASES.any { normalized.contains(it) }
        if (joinRequested) {
            // A disabled group feature blocks joining before the active-call check.
            if (!snapshot.settings.voiceGroupEnabled) {
                return fixed("Rozmowy grupowe są wyłączone. Włącz je w ustawieniach rozmów grupowych.")
            }
            return if (groupVoiceActive) {
                fixed("Rozmowa grupowa jest już połączona.")
            } else {
                // The group name and the pilot identity go from settings straight into the join
                // action.
                val group = snapshot.settings.voiceGroupName
                fixed(
                    "Łączę z grupą $group.",
                    action = VoiceNavigationAction.JoinGroup(
                        groupName = group,
                        pilotId = snapshot.settings.pilotId,
                        pilotName = snapshot.settings.pilotName
                    )
                )
            }
        }

        if (normalized in SHORT_FLIGHT_PARAMETERS_COMMANDS || FLIGHT_PARAMETERS_PHRASES.any { normalized.contains(it) }) {
            return fixed(snapshot.flightParameters())
        }

        if (normalized == SHORT_SPEED_COMMAND || SPEED_PHRASES.any { normalized.contains(it) }) {
            val own = snapshot.ownPosition
            val text = if (own == null) {
                "Nie mam jeszcze aktualnego pomiaru prędkości GPS."
            } else {
                "Prędkość względem ziemi wynosi ${own.speedMetersPerSecond.formatSpeed()}."
            }
            return fixed(text)
        }

        if (normalized == SHORT_ALTITUDE_COMMAND || ALTITUDE_PHRASES.any { normalized.contains(it) }) {
            return fixed(snapshot.altitudeResponse())
        }

        // Answered even without a GPS fix at this point, because airspaceResponse checks position
        // freshness itself.
        if (containsAirspaceIntent(normalized)) {
            return fixed(airspaceResponse(airspace, snapshot, nowMillis))
        }

        if (normalized == SHORT_CURRENT_TIME_COMMAND || CURRENT_TIME_PHRASES.any { normalized.contains(it) }) {
            // SimpleDateFormat uses the default time zone unless one is set, so the spoken time
            // follows the device zone.
            val time = SimpleDateFormat("HH:mm", Locale("pl", "PL")).format(Date(nowMillis))
            return fixed("Jest godzina $time.")
        }

        val flightDistanceRequested = normalized == SHORT_FLIGHT_DISTANCE_COMMAND ||
            FLIGHT_DISTANCE_PHRASES.any { normalized.contains(it) }
        val flightTimeRequested = normalized == SHORT_FLIGHT_TIME_COMMAND ||
            FLIGHT_TIME_PHRASES.any { normalized.contains(it) }
        if (flightDistanceRequested || flightTimeRequested) {
            return fixed(
                flightProgressResponse(
                    snapshot = snapshot,
                    nowMillis = nowMillis,
                    includeDistance = flightDistanceRequested,
                    includeTime = flightTimeRequested
                )
            )
        }

        // Computed before the GPS check, so unrecognized commands get the not-recognized reply
        // rather than a missing-GPS reply.
        val spatialNavigationRequested =
            normalized in SHORT_NEAREST_PILOT_COMMANDS ||
                NEAREST_PILOT_PHRASES.any { normalized.contains(it) } ||
                normalized in SHORT_AIRPORT_COMMANDS ||
                normalized.containsDistanceIntent() ||
                containsNavigationIntent(normalized)

        if (!spatialNavigationRequested) {
            return fixed("Nie rozpoznałam polecenia.")
        }

        // From here on a position is required.
        val ownPosition = snapshot.ownPosition
            ?: return fixed("Nie mam jeszcze aktualnej pozycji GPS.")

        if (normalized in SHORT_NEAREST_PILOT_COMMANDS || NEAREST_PILOT_PHRASES.any { normalized.contains(it) }) {
            return fixed(snapshot.nearestPilotResponse())
        }

        // The airport target carries its stored altitude, so the reply includes a height
        // difference. Selected targets and saved places pass a null altitude and get none.
        if (normalized in SHORT_AIRPORT_COMMANDS) {
            val airport = snapshot.settings.savedStart
                ?: return fixed("Nie ma zapisanego lotniska.")

            return guidance(
                ownLatitude = ownPosition.latitude,
                ownLongitude = ownPosition.longitude,
                ownAltitude = ownPosition.altitudeMeters,
                ownHeading = ownPosition.headingDegrees,
                target = NavigationTarget(
                    kind = TargetKind.AIRPORT,
                    id = "airport",
                    name = "Lotnisko",
                    latitude = airport.latitude,
                    longitude = airport.longitude,
                    altitudeMeters = airport.altitudeMeters
                )
            )
        }

        // Distance intent is resolved before navigation intent. A command that has both a distance
        // phrase and a navigation phrase gets distance and relative direction, not a turn
        // instruction.
        if (normalized.containsDistanceIntent()) {
            if (tokens.any(AIRPORT_ALIASES::contains)) {
                val airport = snapshot.settings.savedStart
                    ?: return fixed("Nie ma zapisanego lotniska.")

                // In distanceResponse the name follows "Do", so this target uses "lotniska" rather
                // than the "Lotnisko" used for guidance.
                return distanceResponse(
                    ownLatitude = ownPosition.latitude,
                    ownLongitude = ownPosition.longitude,
                    ownAltitude = ownPosition.altitudeMeters,
                    ownHeading = ownPosition.headingDegrees,
                    target = NavigationTarget(
                        kind = TargetKind.AIRPORT,
                        id = "airport",
                        name = "lotniska",
                        latitude = airport.latitude,
                        longitude = airport.longitude,
                        altitudeMeters = airport.altitudeMeters
                    )
                )
            }

            // "ile mam do celu" uses the selected target. "ile do celu pilota ..." skips this
            // branch and runs the named search limited to pilots.
            if (tokens.any(TARGET_WORDS::contains) && tokens.none(PILOT_WORDS::contains)) {
                val target = snapshot.settings.selectedTarget
                    ?: return fixed("Nie wybrano celu podróży.")

                return distanceResponse(
                    ownLatitude = ownPosition.latitude,
                    ownLongitude = ownPosition.longitude,
                    ownAltitude = ownPosition.altitudeMeters,
                    ownHeading = ownPosition.headingDegrees,
                    target = NavigationTarget(
                        kind = TargetKind.PLACE,
                        id = target.id,
                        name = target.name,
                        latitude = target.latitude,
                        longitude = target.longitude,
                        altitudeMeters = null
                    )
                )
            }

            // Named search in distance mode: the matching is the same as on the guidance path, and
            // only the reply differs.
            return snapshot.findNamedTarget(
                commandTokens = tokens,
                ownLatitude = ownPosition.latitude,
                ownLongitude = ownPosition.longitude,
                ownAltitude = ownPosition.altitudeMeters,
                ownHeading = ownPosition.headingDegrees,
                distanceOnly = true
            )
        }

        // "wracamy" contains a navigation phrase and is itself an airport alias, so it lands here
        // and gets turn guidance to the saved start.
        if (tokens.any(AIRPORT_ALIASES::contains)) {
            val airport = snapshot.settings.savedStart
                ?: return fixed("Nie ma zapisanego lotniska.")

            return guidance(
                ownLatitude = ownPosition.latitude,
                ownLongitude = ownPosition.longitude,
                ownAltitude = ownPosition.altitudeMeters,
                ownHeading = ownPosition.headingDegrees,
                target = NavigationTarget(
                    kind = TargetKind.AIRPORT,
                    id = "airport",
                    name = "Lotnisko",
                    latitude = airport.latitude,
                    longitude = airport.longitude,
                    altitudeMeters = airport.altitudeMeters
                )
            )
        }

        if (tokens.any(TARGET_WORDS::contains) && tokens.none(PILOT_WORDS::contains)) {
            val target = snapshot.settings.selectedTarget
                ?: return fixed("Nie wybrano celu podróży.")

            return guidance(
                ownLatitude = ownPosition.latitude,
                ownLongitude = ownPosition.longitude,
                ownAltitude = ownPosition.altitudeMeters,
                ownHeading = ownPosition.headingDegrees,
                target = NavigationTarget(
                    kind = TargetKind.PLACE,
                    id = target.id,
                    name = target.name,
                    latitude = target.latitude,
                    longitude = target.longitude,
                    altitudeMeters = null
                )
            )
        }

        // Fallback for navigation intent with no airport or target word; the remaining tokens are
        // treated as a pilot or place name.
        return snapshot.findNamedTarget(
            commandTokens = tokens,
            ownLatitude = ownPosition.latitude,
            ownLongitude = ownPosition.longitude,
            ownAltitude = ownPosition.altitudeMeters,
            ownHeading = ownPosition.headingDegrees,
            distanceOnly = false
        )
    }

    /**
     * Scores an already filtered query against one candidate name. The whole query equal to the
     * whole filtered name scores 150. The joined name appearing inside the joined query scores 140
     * when it has at least four characters. Otherwise the best single token pair from tokenScore
     * is used. Query ["zalewu"] against "Zalew" is not equal, but contains "zalew" (5 chars), so
     * it scores 140. Only the candidate side is filtered here.
     */
    internal fun matchScore(queryTokens: List<String>, candidateName: String): Int {
        val candidateTokens = normalize(candidateName)
            .tokens()
            .filterNot(STOP_WORDS::contains)
            .filter { it.length >= 3 }
        // A name made only of stop words or short tokens never matches.
        if (candidateTokens.isEmpty()) return 0

        return when {
            queryTokens.joinToString(" ") == candidateTokens.joinToString(" ") -> 150
            queryTokens.joinToString(" ").contains(candidateTokens.joinToString(" ")) &&
                candidateTokens.joinToString(" ").length >= 4 -> 140
            // Best token-to-token score over all query and candidate token pairs.
            else -> queryTokens.maxOfOrNull { query -> candidateTokens.maxOf { candidate -> query.tokenScore(candidate) } } ?: 0
        }
    }

    /**
     * Lowercases with the Polish locale, decomposes to NFD and drops combining marks, so "ą"
     * becomes "a". "ł" has no decomposition, so it is mapped by hand before the marks are removed.
     * Every run of characters other than a-z and digits becomes one space. "Gdzie jest Łódź?"
     * becomes "gdzie jest lodz".
     */
    internal fun normalize(text: String): String {
        val lowercase = text.lowercase(Locale("pl", "PL"))
        val decomposed = Normalizer.normalize(lowercase, Normalizer.Form.NFD)
            .replace("ł", "l")
        return decomposed
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    internal fun containsNavigationIntent(command: String): Boolean {
        if (command.startsWith("gdzie ")) return true

        return NAVIGATION_PHRASES.any { command.contains(it) }
    }

    /**
     * Normalizes its input itself, so it also accepts raw text.
     */
    internal fun containsAirspaceIntent(command: String): Boolean {
        val normalized = normalize(command).stripWakeWord()
        return normalized == SHORT_AIRSPACE_COMMAND || AIRSPACE_PHRASES.any { normalized.contains(it) }
    }

    /**
     * Splits on single spaces, which is enough after normalize; blank pieces are dropped for raw
     * input.
     */
    private fun String.tokens(): List<String> =
        split(' ').filter(String::isNotBlank)

    private fun String.containsDistanceIntent(): Boolean =
        DISTANCE_PHRASES.any { contains(it) }


    /**
     * Whole-word matching: "rozlacz" matches the command "rozlacz", "prosze rozlacz" or "prosze
     * rozlacz teraz", but not as part of a longer word such as "rozlaczenie".
     */
    private fun String.isGroupDisconnectCommand(): Boolean =
        GROUP_DISCONNECT_COMMANDS.any { phrase -> " $this ".contains(" $phrase ") }

    /**
     * Removes only a leading wake phrase followed by a space, so the wake phrase said alone is
     * left unchanged.
     */
    private fun String.stripWakeWord(): String =
        removePrefix("find me ")
            .removePrefix("findme ")
            .trim()

    /**
     * Builds candidates from the snapshot's pilots and saved places, narrowed by an explicit pilot
     * or place word, and scores them with matchScore. It then answers for a single clear winner or
     * asks the user to choose between the top options.
     */
    private fun FlightSnapshot.findNamedTarget(
        commandTokens: List<String>,
        ownLatitude: Double,
        ownLongitude: Double,
        ownAltitude: Double,
        ownHeading: Double,
        distanceOnly: Boolean
    ): VoiceNavigationResult {
        // Same filter that matchScore applies to candidate names, so both sides are compared
        // without command words.
        val query = commandTokens
            .filterNot(STOP_WORDS::contains)
            .filter { it.length >= 3 }

        if (query.isEmpty()) {
            return fixed("Nie usłyszałem nazwy celu.")
        }

        // If a pilot word and a place word are both said, both candidate sources are skipped and
        // the search finds nothing.
        val explicitPilot = commandTokens.any(PILOT_WORDS::contains)
        val explicitPlace = commandTokens.any(PLACE_WORDS::contains)

        val candidates = buildList {
            if (!explicitPlace) {
                pilots.forEach { pilot ->
                    add(
                        NavigationTarget(
                            kind = TargetKind.PILOT,
                            id = pilot.pilotId,
                            name = pilot.pilotName,
                            latitude = pilot.position.latitude,
                            longitude = pilot.position.longitude,
                            altitudeMeters = pilot.position.altitudeMeters
                        )
                    )
                }
            }

            if (!explicitPilot) {
                settings.savedPlaces.forEach { place ->
                    add(
                        NavigationTarget(
                            kind = TargetKind.PLACE,
                            id = place.id,
                            name = place.name,
                            latitude = place.latitude,
                            longitude = place.longitude,
                            altitudeMeters = null
                        )
                    )
                }
            }
        }

        // sortedByDescending is stable, so equal scores keep candidate order, with pilots before
        // places.
        val scored = candidates
            .map { target ->
                ScoredTarget(target = target, score = matchScore(query, target.name))
            }
            .filter { it.score >= MINIMUM_MATCH_SCORE }
            .sortedByDescending { it.score }

        if (scored.isEmpty()) {
            return fixed("Nie znalazłem pilota ani zapisanego miejsca o tej nazwie.")
        }

        val best = scored.first()
        // Without an explicit pilot or place word, any accepted candidate of a different kind from
        // the best makes the answer ambiguous, however far its score lags. A pilot at 150 and a
        // place at 72 still prompt a choice.
        val hasPilotPlaceCollision = !explicitPilot && !explicitPlace &&
            scored.any { it.target.kind != best.target.kind }
        // Scores of 105 and 100 are within 7, so both are offered.
        val ambiguous = hasPilotPlaceCollision ||
            scored.drop(1).any { it.score >= best.score - AMBIGUOUS_SCORE_DIFFERENCE }

        if (ambiguous) {
            // Only the top three by score are read out, each prefixed by its kind.
            val options = scored.take(MAX_AMBIGUOUS_TARGETS)
                .joinToString(" albo ") {
                    when (it.target.kind) {
                        TargetKind.PILOT -> "pilot ${it.target.name}"
                        TargetKind.PLACE -> "cel ${it.target.name}"
                        TargetKind.AIRPORT -> it.target.name
                    }
                }

            return fixed("Znalazłem kilka możliwości: $options. Doprecyzuj cel.")
        }

        return if (distanceOnly) {
            distanceResponse(ownLatitude, ownLongitude, ownAltitude, ownHeading, best.target)
        } else {
            guidance(ownLatitude, ownLongitude, ownAltitude, ownHeading, best.target)
        }
    }

    /**
     * Produces a turn instruction, the distance and, when the target has an altitude, a height
     * difference. The relative angle is the bearing to the target minus own heading, passed
     * through GeoMath.normalizeSignedDegrees. directionInstruction speaks positive values as
     * right.
     */
    private fun guidance(
        ownLatitude: Double,
        ownLongitude: Double,
        ownAltitude: Double,
        ownHeading: Double,
        target: NavigationTarget
    ): VoiceNavigationResult {
        val distance = GeoMath.distanceMeters(ownLatitude, ownLongitude, target.latitude, target.longitude)
        val bearing = GeoMath.initialBearingDegrees(ownLatitude, ownLongitude, target.latitude, target.longitude)
        val relativeBearing = GeoMath.normalizeSignedDegrees(bearing - ownHeading)
        val instruction = directionInstruction(relativeBearing, distance)
        val altitudeText = target.altitudeMeters?.let { ownAltitude.formatAltitudeDifference(it) }.orEmpty()
        // Whitespace is collapsed because the altitude part may be empty.
        val text = "$instruction ${target.name} jest ${distance.formatDistance()} od ciebie$altitudeText."
            .replace(Regex("\\s+"), " ")
            .trim()

        // Only saved places and the selected target set a map focus id; pilot and airport guidance
        // leave it null.
        return fixed(
            text = text,
            mapTarget = target.id.takeIf { target.kind == TargetKind.PLACE },
            action = null
        )
    }

    /**
     * Same geometry as guidance, but the reply is distance plus a coarse relative direction from
     * relativeDirection instead of a turn instruction, and no map focus is set.
     */
    private fun distanceResponse(
        ownLatitude: Double,
        ownLongitude: Double,
        ownAltitude: Double,
        ownHeading: Double,
        target: NavigationTarget
    ): VoiceNavigationResult {
        val distance = GeoMath.distanceMeters(ownLatitude, ownLongitude, target.latitude, target.longitude)
        val bearing = GeoMath.initialBearingDegrees(ownLatitude, ownLongitude, target.latitude, target.longitude)
        val relativeBearing = GeoMath.normalizeSignedDegrees(bearing - ownHeading)
        val direction = relativeDirection(relativeBearing)
        val altitudeText = target.altitudeMeters?.let { ownAltitude.formatAltitudeDifference(it) }.orEmpty()

        return fixed(
            "Do ${target.name} jest ${distance.formatDistance()}. Cel jest $direction$altitudeText."
                .replace(Regex("\\s+"), " ")
                .trim()
        )
    }

    /**
     * A missing position returns a short message, and a non-finite altitude gives speed only.
     * Otherwise the reply joins speed, altitude above sea level, height and distance relative to
     * the saved start when there is one, and the flight state.
     */
    private fun FlightSnapshot.flightParameters(): String {
        val own = ownPosition ?: return "Nie mam jeszcze aktualnych parametrów GPS."
        if (!own.altitudeMeters.isFinite()) {
            return "Prędkość ${own.speedMetersPerSecond.formatSpeed()}. Nie mam aktualnego pomiaru wysokości GPS."
        }

        val parts = mutableListOf<String>()
        parts += "Prędkość ${own.speedMetersPerSecond.formatSpeed()}"
        parts += "wysokość ${own.altitudeMeters.roundToInt()} metrów nad poziomem morza"

        val start = settings.savedStart
        if (start != null) {
            // Zero or more is spoken as above the start, and a negative value as below with the
            // sign dropped. At 1180 m over a 1250 m start the reply says 70 metres below.
            val difference = (own.altitudeMeters - start.altitudeMeters).roundToInt()
            parts += if (difference >= 0) {
                "$difference metrów nad startowiskiem"
            } else {
                "${abs(difference)} metrów poniżej startowiska"
            }
            val distance = GeoMath.distanceMeters(
                own.latitude,
                own.longitude,
                start.latitude,
                start.longitude
            )
            parts += "do lotniska ${distance.formatDistance()}"
        }

        parts += if (settings.flightActive) "lot aktywny" else "lot nieaktywny"
        return parts.joinToString(", ") + "."
    }

    /**
     * Reports altitude above sea level, adding height relative to the saved start when one exists;
     * both missing and non-finite altitude give the same no-measurement reply.
     */
    private fun FlightSnapshot.altitudeResponse(): String {
        val own = ownPosition ?: return "Nie mam jeszcze aktualnego pomiaru wysokości GPS."
        if (!own.altitudeMeters.isFinite()) return "Nie mam jeszcze aktualnego pomiaru wysokości GPS."
        val seaLevel = own.altitudeMeters.roundToInt()
        val start = settings.savedStart ?: return "Wysokość wynosi $seaLevel metrów nad poziomem morza."
        val agl = (own.altitudeMeters - start.altitudeMeters).roundToInt()
        val startLabel = if (agl >= 0) "$agl metrów nad startowiskiem" else "${abs(agl)} metrów poniżej startowiska"
        return "Wysokość wynosi $seaLevel metrów nad poziomem morza, $startLabel."
    }

    /**
     * Requires both the active flag and a start timestamp. The only callers always set at least
     * one include flag, so the reply is never just a full stop. The duration is clamped at zero
     * when the clock is behind the recorded start.
     */
    private fun flightProgressResponse(
        snapshot: FlightSnapshot,
        nowMillis: Long,
        includeDistance: Boolean,
        includeTime: Boolean
    ): String {
        val start = snapshot.activeFlightStartedAtMillis
        if (!snapshot.settings.flightActive || start == null) {
            return "Lot nie jest teraz aktywny."
        }

        val parts = mutableListOf<String>()
        if (includeDistance) {
            parts += "Dystans lotu wynosi ${snapshot.activeFlightDistanceMeters.formatDistance()}"
        }
        if (includeTime) {
            parts += "czas lotu ${(nowMillis - start).coerceAtLeast(0L).formatDuration()}"
        }
        return parts.joinToString(", ") + "."
    }

    /**
     * Considers only pilots marked FLYING whose id differs from the own pilot id and picks the
     * smallest distance. It then recomputes that distance and the bearing for the reply.
     */
    private fun FlightSnapshot.nearestPilotResponse(): String {
        val own = ownPosition ?: return "Nie mam jeszcze aktualnej pozycji GPS."
        val nearest = pilots
            .filter { it.status == PilotStatus.FLYING && it.pilotId != settings.pilotId }
            .minByOrNull { GeoMath.distanceMeters(own.latitude, own.longitude, it.position.latitude, it.position.longitude) }
            ?: return "Nie widzę teraz żadnego aktywnego pilota."

        val distance = GeoMath.distanceMeters(
            own.latitude,
            own.longitude,
            nearest.position.latitude,
            nearest.position.longitude
        )
        val bearing = GeoMath.initialBearingDegrees(
            own.latitude,
            own.longitude,
            nearest.position.latitude,
            nearest.position.longitude
        )
        val relative = GeoMath.normalizeSignedDegrees(bearing - own.headingDegrees)
        val direction = relativeDirection(relative)
        val altitude = own.altitudeMeters.formatAltitudeDifference(nearest.position.altitudeMeters)
        return "Najbliżej jest ${nearest.pilotName}, ${distance.formatDistance()}, $direction$altitude."
    }


    /**
     * Prefixes are tried in list order. "ustaw skale na " comes before "ustaw skale " so the "na"
     * is removed rather than left in the value, and an optional "numer " follows. "ustaw skale na
     * numer dwa" leaves "dwa" and selects M500. Values outside the table return null, and process
     * continues with its other checks.
     */
    private fun requestedMapScale(command: String): RadarScale? {
        val prefix = listOf("skala ", "ustaw skale na ", "ustaw skale ", "zmien skale na ")
            .firstOrNull { command.startsWith(it) }
            ?: return null
        val value = command.removePrefix(prefix).removePrefix("numer ")
        return when (value) {
            "jedynka", "jedynke", "1", "pierwsza", "jeden" -> RadarScale.M250
            "dwojka", "dwojke", "2", "dwa", "druga" -> RadarScale.M500
            "trzecia", "trojka", "trojke", "3", "trzy" -> RadarScale.KM2
            "cztery", "4", "czworka", "czworke", "czwarta" -> RadarScale.KM5
            "piatka", "piatke", "5", "piec", "piata" -> RadarScale.KM10
            "auto", "automatycznie", "automatyczna" -> RadarScale.AUTO
            else -> null
        }
    }

    private fun warningToggle(command: String): Boolean? = when (command) {
        in WARNING_DISABLE_PHRASES -> false
        in WARNING_ENABLE_PHRASES -> true
        else -> null
    }

    /**
     * First requires a fresh position: a timestamp at most 5 s ahead of or 15 s behind nowMillis,
     * GPS active and finite coordinates. It then checks data availability and a prohibited range.
     * A finite ceiling gives the allowed height and the margin; without one the raw range text is
     * rewritten for speech.
     */
    private fun airspaceResponse(
        airspace: AirspaceEvaluation?,
        snapshot: FlightSnapshot,
        nowMillis: Long
    ): String {
        val own = snapshot.ownPosition
        if (own == null || !snapshot.gpsActive || nowMillis - own.timestampMillis !in -5_000L..15_000L ||
            !own.latitude.isFinite() || !own.longitude.isFinite()
        ) {
            return "Nie mam aktualnej pozycji GPS, żeby sprawdzić strefę."
        }
        if (airspace == null || !airspace.dataAvailable) {
            return "Nie mam dostępnych danych stref. Wgraj aktualny plik Open Air."
        }
        if (airspace.range.equals("ZAKAZ", ignoreCase = true)) {
            return "Według wgranego pliku strefa ${airspace.title}. Zakaz lotu."
        }

        // With ceiling 1500.7 and altitude 1420.2 the reply gives 1500 and floor(80.5) = 80
        // remaining. At 1510 the remainder is -9.3, and ceil reports 10 metres over. "około" is
        // prefixed only when the ceiling is flagged approximate.
        val ceiling = airspace.ceilingMetersMsl?.takeIf { it.isFinite() }
        if (ceiling != null) {
            val approximate = if (airspace.ceilingIsApproximate) "około " else ""
            val ceilingText = "$approximate${kotlin.math.floor(ceiling).toInt()} metrów nad poziomem morza"
            val marginText = if (!own.altitudeMeters.isFinite()) {
                "Nie mam aktualnego pomiaru wysokości GPS, żeby obliczyć zapas."
            } else {
                val remaining = ceiling - own.altitudeMeters
                if (remaining >= 0.0) {
                    "Do górnej granicy pozostało $approximate${kotlin.math.floor(remaining).toInt()} metrów."
                } else {
                    "Górna granica przekroczona o $approximate${kotlin.math.ceil(-remaining).toInt()} metrów."
                }
            }
            return "Dozwolona wysokość lotu to $ceilingText. $marginText"
        }

        // The replacements make the stored range text speakable, and the en dash becomes " do ".
        // Other text passes through unchanged.
        val spokenRange = airspace.range
            .replace("GND", "od ziemi", ignoreCase = true)
            .replace("n.p.m.", "nad poziomem morza", ignoreCase = true)
            .replace("AGL", "nad terenem", ignoreCase = true)
            .replace("FL95", "poziom lotu dziewięć pięć", ignoreCase = true)
            .replace("–", " do ")
        return "Nie mogę wyznaczyć dozwolonej wysokości lotu w tej pozycji. Według wgranego pliku strefa ${airspace.title}. Zakres $spokenRange."
    }

    /**
     * The arrival check comes before any angle handling, so within 15 m heading is ignored.
     */
    private fun directionInstruction(relativeBearingDegrees: Double, distanceMeters: Double): String {
        if (distanceMeters < ARRIVAL_DISTANCE_METERS) return "Cel jest przy tobie."

        val absolute = abs(relativeBearingDegrees)
        // Rounded to the nearest 5° and clamped to 0..180. 37° becomes 35, and 2.4° becomes 0,
        // which gives the straight-ahead reply. 8° becomes 10 and still falls in the
        // nearly-straight band.
        val angle = ((absolute / 5.0).roundToInt() * 5).coerceIn(0, 180)
        if (angle == 0) return "Leć prosto. Kąt do celu wynosi 0 stopni."

        val side = if (relativeBearingDegrees > 0.0) "prawo" else "lewo"
        // The bands use the unrounded angle while the spoken number is rounded. The turn-around
        // test precedes the slight-turn test, so -160° yields a left turn-around of 160 degrees.
        return when {
            absolute <= STRAIGHT_AHEAD_DEGREES -> "Leć prawie prosto. Skoryguj kurs w $side o $angle stopni."
            absolute >= TURN_AROUND_DEGREES -> "Zawróć w $side o $angle stopni."
            absolute <= SLIGHT_TURN_DEGREES -> "Lekko skręć w $side o $angle stopni."
            else -> "Skręć w $side o $angle stopni."
        }
    }

    /**
     * Uses the same rounding and bands as directionInstruction but has no arrival check; the ahead
     * case omits the angle.
     */
    private fun relativeDirection(relativeBearingDegrees: Double): String {
        val absolute = abs(relativeBearingDegrees)
        val angle = ((absolute / 5.0).roundToInt() * 5).coerceIn(0, 180)
        return when {
            absolute <= STRAIGHT_AHEAD_DEGREES -> "przed tobą"
            absolute >= TURN_AROUND_DEGREES -> "za tobą, około $angle stopni"
            relativeBearingDegrees > 0.0 -> "po prawej, około $angle stopni"
            else -> "po lewej, około $angle stopni"
        }
    }

    /**
     * Below 100 m the value is exact to the metre; below 1 km it is rounded to tens, so 347.6
     * becomes 350. Above that it is kilometres with one decimal and a comma: 1234 gives "1,2
     * kilometra". Locale.US fixes the decimal point before it is swapped for a comma. A value such
     * as 996 rounds up to 1000 but is still spoken in metres.
     */
    private fun Double.formatDistance(): String =
        if (this < 1_000.0) {
            val meters = if (this < 100.0) roundToInt() else ((this / 10.0).roundToInt() * 10)
            "$meters metrów"
        } else {
            "${String.format(Locale.US, "%.1f", this / 1_000.0).replace('.', ',')} kilometra"
        }

    /**
     * Converts metres per second to km/h with negatives treated as zero; 5.5 m/s gives 19.8,
     * spoken as 20.
     */
    private fun Double.formatSpeed(): String =
        "${(coerceAtLeast(0.0) * 3.6).roundToInt()} kilometrów na godzinę"

    /**
     * Counts whole minutes only, truncated. 5,400,000 ms is 90 minutes, spoken as 1 hour and 30
     * minutes, and anything under a minute gives 0 minutes.
     */
    private fun Long.formatDuration(): String {
        val minutes = (this / 60_000L).coerceAtLeast(0L)
        val hours = minutes / 60L
        val restMinutes = minutes % 60L
        return when {
            hours > 0L && restMinutes > 0L -> "$hours godzin i $restMinutes minut"
            hours > 0L -> "$hours godzin"
            else -> "$restMinutes minut"
        }
    }

    /**
     * The receiver is own altitude. The result starts with a space and "i" so it can be appended
     * to a sentence, and a non-finite value on either side gives an empty string. With own 1200, a
     * target at 1203.4 is similar, 1250 is 50 higher and 1150 is 50 lower.
     */
    private fun Double.formatAltitudeDifference(targetAltitudeMeters: Double): String {
        val difference = targetAltitudeMeters - this
        if (!difference.isFinite()) return ""
        val rounded = abs(difference).roundToInt()
        return when {
            rounded < SAME_ALTITUDE_TOLERANCE_METERS -> " i jest na podobnej wysokości"
            difference > 0.0 -> " i $rounded metrów wyżej"
            else -> " i $rounded metrów niżej"
        }
    }

    /**
     * Builds every reply in one place; map focus and action default to none.
     */
    private fun fixed(
        text: String,
        mapTarget: String? = null,
        action: VoiceNavigationAction? = null
    ) = VoiceNavigationResult(
        response = text,
        selectedPlaceId = mapTarget,
        action = action ?: VoiceNavigationAction.None
    )

    /**
     * Grades how similar two tokens are. An exact match scores 100 plus its length capped at 20.
     * One token being a prefix of the other, both with at least 4 chars, scores 90. One edit with
     * both at 4 chars or more scores 82, and two edits with both at 5 or more score 72. A shared
     * prefix of 4+ with at most 3 edits scores 68, and anything else 0. "gorka" against "gorki" is
     * one substitution, so it scores 82.
     */
    private fun String.tokenScore(other: String): Int {
        if (this == other) return 100 + other.length.coerceAtMost(20)
        val minSize = minOf(length, other.length)
        if (minSize >= 4 && (startsWith(other) || other.startsWith(this))) return 90

        val edit = levenshteinDistance(this, other)
        if (minSize >= 4 && edit == 1) return 82
        if (minSize >= 5 && edit == 2) return 72

        // zip stops at the shorter string, so the shared prefix never exceeds the shorter length.
        val commonPrefix = zip(other).takeWhile { it.first == it.second }.size
        if (commonPrefix >= 4 && edit <= 3) return 68

        return 0
    }

    /**
     * Edit distance kept in two rows. previous holds the costs for the characters of left already
     * consumed, and current is built from the insert, delete and substitute options. Memory stays
     * linear in the length of right.
     */
    private fun levenshteinDistance(left: String, right: String): Int {
        if (left == right) return 0
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length

        var previous = IntArray(right.length + 1) { it }
        left.forEachIndexed { leftIndex, leftChar ->
            val current = IntArray(right.length + 1)
            current[0] = leftIndex + 1
            right.forEachIndexed { rightIndex, rightChar ->
                val substitutionCost = if (leftChar == rightChar) 0 else 1
                current[rightIndex + 1] = minOf(
                    current[rightIndex] + 1,
                    previous[rightIndex + 1] + 1,
                    previous[rightIndex] + substitutionCost
                )
            }
            previous = current
        }
        return previous[right.length]
    }

    /**
     * altitudeMeters is null for saved places and the selected target, which drops the height part
     * of replies. For places, id becomes the map focus id.
     */
    private data class NavigationTarget(
        val kind: TargetKind,
        val id: String,
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val altitudeMeters: Double?
    )

    private data class ScoredTarget(
        val target: NavigationTarget,
        val score: Int
    )

    /**
     * findNamedTarget creates only PILOT and PLACE; AIRPORT comes only from the saved-start
     * branches in process.
     */
    private enum class TargetKind {
        AIRPORT,
        PILOT,
        PLACE
    }
}
