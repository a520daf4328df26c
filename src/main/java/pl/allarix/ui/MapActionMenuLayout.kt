/*
 * Shows, hides, styles and places a set of action buttons inside a FrameLayout. renderState picks
 * visibility from the view mode, the landing-field flag and the saved camera options, and sets the
 * positioning button's label, colour and spoken description. position works out pixel offsets from
 * the container size and the mapTop offset, with a single-row layout for very little space and a
 * two-column layout otherwise. Both look children up by id, so the menu must contain every button
 * they name. Every placement goes through placeButton, which clamps the box to the container and
 * skips the update when nothing changed.
 */
package pl.allarix.ui

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import kotlin.math.roundToInt
import pl.allarix.R
import pl.allarix.media.CameraOptionsStore
import pl.allarix.model.ViewMode

internal object MapActionMenuLayout {
    fun renderState(
        menu: FrameLayout,
        mode: ViewMode,
        hasLandingField: Boolean,
        positioningEnabled: Boolean
    ) {
        val context = menu.context
        // Options are loaded on every call, so a changed camera setting takes effect at the next
        // renderState; the camera button is hidden only when both photos and video are off.
        val cameraOptions = CameraOptionsStore(context).load()
        menu.findViewById<View>(R.id.cameraButton).visibility = visibility(cameraOptions.photos || cameraOptions.video)

        val isFlight = mode == ViewMode.FLIGHT
        // Target, positioning and scale buttons appear only in FLIGHT mode.
        listOf(R.id.targetButton, R.id.positioningButton, R.id.scaleButton).forEach {
            menu.findViewById<View>(it).visibility = visibility(isFlight)
        }

        // The ILS button is the reverse: shown only outside FLIGHT mode and only with a landing
        // field, so it never appears alongside the three flight-only buttons.
        menu.findViewById<View>(R.id.configureIlsButton).visibility = visibility(!isFlight && hasLandingField)

        menu.findViewById<Button>(R.id.positioningButton).apply {
            text = if (positioningEnabled) "Pozycja ON" else "Pozycja OFF"
            isSelected = positioningEnabled
            // One ARGB value per state; the same value tints the compound drawable so icon and
            // label always match.
            val color = if (positioningEnabled) 0xFF69F0AE.toInt() else 0xFFFF8A80.toInt()
            setTextColor(color)
            compoundDrawableTintList = ColorStateList.valueOf(color)
            contentDescription = if (positioningEnabled) {
                "Pozycjonowanie włączone. Dotknij, aby wyłączyć"
            } else {
                "Pozycjonowanie wyłączone. Dotknij, aby włączyć"
            }
        }
    }

    fun position(
        menu: FrameLayout,
        width: Int,
        height: Int,
        mapTop: Float
    ) {
        // A zero or negative size means the container has no usable size yet; returning keeps the
        // current positions instead of clamping every button to zero.
        if (width <= 0 || height <= 0) return

        val density = menu.resources.displayMetrics.density
        // Converts dp to pixels with rounding: at density 2.75, dp(8) = 22.
        fun dp(value: Int): Int = (value * density).roundToInt()

        val margin = dp(8)
        val gap = dp(8)
        val smallScreen = (height - mapTop) < dp(430)
        // Caps width so two buttons plus 80 dp fit across: at density 1 and width 200, min(96 or
        // 104, (200-80)/2) gives 60.
        val buttonWidth = minOf(dp(if (smallScreen) 96 else 104), (width - dp(80)) / 2)
        val buttonHeight = dp(if (smallScreen) 60 else 72)
        // The top row sits 74 dp below mapTop but no lower than one gap above the bottom row's y;
        // coerceAtLeast runs last, so the margin wins when the bounds cross.
        val top = (mapTop.roundToInt() + dp(74))
            .coerceAtMost(height - dp(66) - buttonHeight - gap)
            .coerceAtLeast(margin)
        // Leaves 66 dp below the bottom row: the 48 dp close button plus its 8 dp margin, with 10
        // dp to spare.
        val bottom = (height - dp(66) - buttonHeight).coerceAtLeast(margin)

        // Very little room below the map: lay the buttons out in a single row.
        if ((height - mapTop) < dp(300)) {
            val compactGap = dp(4)
            // Five buttons share one row: at density 1 and width 400, (400-16-16)/5 = 73, below
            // the 104 cap.
            val compactWidth = minOf(dp(104), (width - margin * 2 - compactGap * 4) / 5)
            // Splits the leftover width evenly on both sides: (400-(365+16))/2 = 9.
            val compactX = (width - (compactWidth * 5 + compactGap * 4)) / 2
            // The row aims 66 dp below mapTop, is pulled up so its 64 dp buttons end 66 dp above
            // the bottom, but never starts above mapTop.
            val compactY = (mapTop.toInt() + dp(66))
                .coerceAtMost(height - dp(66) - dp(64))
                .coerceAtLeast(mapTop.toInt())
            listOf(
                R.id.targetButton,
                R.id.scaleButton,
                R.id.positioningButton,
                R.id.cameraButton,
                R.id.settingsButton
            ).forEachIndexed { index, buttonId ->
                placeButton(
                    menu,
                    width,
                    height,
                    buttonId,
                    compactX + (compactWidth + compactGap) * index,
                    compactY,
                    w = compactWidth,
                    h = dp(64)
                )
            }
            // The ILS button shares the target button's slot, which works because renderState
            // never shows both.
            placeButton(
                menu,
                width,
                height,
                R.id.configureIlsButton,
                compactX,
                compactY,
                w = compactWidth,
                h = dp(64)
            )
            placeButton(
                menu,
                width,
                height,
                R.id.closeApplicationButton,
                (width - dp(104)) / 2,
                height - margin - dp(48),
                w = dp(104),
                h = dp(48)
            )
            return
        }

        // Example at density 1, height 500, mapTop 100: 400 px below the map selects small 60 dp
        // buttons, top = 174 and bottom = 374.
        placeButton(menu, width, height, R.id.targetButton, margin, top, buttonWidth, buttonHeight)
        placeButton(menu, width, height, R.id.settingsButton, width - margin - buttonWidth, top, buttonWidth, buttonHeight)

        val topNextY = top + buttonHeight + gap
        // With those numbers topNextY is 242 and 242+60+8 = 310 fits above 374, so positioning
        // goes under target; otherwise it moves to the right column.
        if (topNextY + buttonHeight + gap <= bottom) {
            placeButton(menu, width, height, R.id.positioningButton, margin, topNextY, buttonWidth, buttonHeight)
        } else {
            placeButton(menu, width, height, R.id.positioningButton, width - margin - buttonWidth, topNextY, buttonWidth, buttonHeight)
        }

        // Camera aims at the middle between mapTop and the bottom edge, here (100+500)/2-30 = 270,
        // but never above topNextY nor below the bottom row.
        placeButton(
            menu,
            width,
            height,
            R.id.cameraButton,
            width - margin - buttonWidth,
            maxOf(top + buttonHeight + gap, ((mapTop + height) / 2 - buttonHeight / 2).toInt()).coerceAtMost(bottom),
            buttonWidth,
            buttonHeight
        )
        placeButton(menu, width, height, R.id.scaleButton, margin, bottom, buttonWidth, buttonHeight)
        // Scale and ILS share the bottom-left slot for the same reason as the single-row case: one
        // needs FLIGHT mode, the other excludes it.
        placeButton(menu, width, height, R.id.configureIlsButton, margin, bottom, buttonWidth, buttonHeight)

        // The close button narrows with the screen but keeps at least 76 dp: at density 1 and
        // width 240, min(104, max(66, 76)) = 76.
        val closeWidth = minOf(dp(104), (width - dp(174)).coerceAtLeast(dp(76)))
        placeButton(
            menu,
            width,
            height,
            R.id.closeApplicationButton,
            (width - closeWidth) / 2,
            height - margin - dp(48),
            w = closeWidth,
            h = dp(48)
        )
    }

    private fun placeButton(
        menu: FrameLayout,
        width: Int,
        height: Int,
        id: Int,
        x: Int,
        y: Int,
        w: Int,
        h: Int
    ) {
        val button = menu.findViewById<View>(id)
        val params = button.layoutParams as FrameLayout.LayoutParams
        // A button wider than the container gets a range of 0..0, so it pins to the left edge;
        // height is handled the same way.
        val safeX = x.coerceIn(0, (width - w).coerceAtLeast(0))
        val safeY = y.coerceIn(0, (height - h).coerceAtLeast(0))
        if (
            params.width == w &&
            params.height == h &&
            params.leftMargin == safeX &&
            params.topMargin == safeY &&
            params.gravity == (Gravity.TOP or Gravity.LEFT)
        ) {
            // Leaving the params untouched when nothing changed avoids assigning layoutParams,
            // which would request another layout pass.
            return
        }

        params.width = w
        params.height = h
        // TOP|LEFT gravity makes the left and top margins act as absolute offsets from the
        // container's corner.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.leftMargin = safeX
        params.topMargin = safeY
        params.rightMargin = 0
        params.bottomMargin = 0
        // Assigning the params back is what makes the view request a new layout; changing the
        // fields alone does not.
        button.layoutParams = params
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space.
     */
    private fun visibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
