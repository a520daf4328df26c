/*
 * Builds and restyles the settings screen's views in code. The dialog builder uses a dedicated
 * theme. section adds a bordered card that already holds a heading and a divider, and style gives
 * a button an inset background, state-dependent label colors and an optional tinted icon. Views
 * are marked with tag strings so later passes can recognize them. styleButtons walks a finished
 * view tree recursively, styling untagged plain buttons and recoloring toggles, sliders, labels
 * and text fields, so it should run after all children are added.
 */
package pl.allarix.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import pl.allarix.R

object SettingsUi {
    const val ACCENT: Int = 0xFF4C95E6.toInt()

    private const val PRIMARY: Int = 0xFFE6ECF2.toInt()
    private const val SECONDARY: Int = 0xFFA6B1BD.toInt()
    /**
     * Tag values read back by styleButtons: headings keep the accent color, and buttons already
     * styled are skipped so a later pass does not rebuild their backgrounds.
     */
    private const val SECTION_HEADING: String = "settings-section-heading"
    private const val STYLED_ACTION: String = "settings-action"

    fun dialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(
        context,
        R.style.Theme_AllaRix_SettingsDialog,
    )

    /**
     * The disabled spec must come first because a ColorStateList uses the first matching spec, and
     * the empty spec matches every state.
     */
    fun labelColors(): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(),
        ),
        intArrayOf(0xFF87939F.toInt(), PRIMARY),
    )

    /**
     * Truncates toward zero, so at density 0.75 dp(1) gives 0; callers that need a visible line
     * clamp with coerceAtLeast(1).
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Appends a full-width card with a 14 dp top margin and returns it, so callers add the
     * section's rows below the heading and divider.
     */
    fun section(parent: LinearLayout, title: String): LinearLayout {
        val context = parent.context
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(14), context.dp(14), context.dp(14), context.dp(14))
            background = GradientDrawable().apply {
                setColor(0xFF1E242C.toInt())
                cornerRadius = context.dp(14).toFloat()
                setStroke(context.dp(1).coerceAtLeast(1), 0xFF3B4653.toInt())
            }
        }
        parent.addView(card, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = context.dp(14) })
        heading(card, title)
        return card
    }

    fun heading(parent: LinearLayout, title: String) {
        val context = parent.context
        val heading = TextView(context).apply {
            text = title
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            tag = SECTION_HEADING
            setTextColor(ACCENT)
            setPadding(0, context.dp(4), 0, context.dp(8))
            // isAccessibilityHeading exists only from API 28; older versions skip the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isAccessibilityHeading = true
            }
        }
        parent.addView(heading, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        divider(parent)
    }

    /**
     * The 1 px floor keeps the line visible when dp(1) truncates to 0, and the 12 dp bottom margin
     * spaces it from the content below.
     */
    fun divider(parent: LinearLayout, topMarginDp: Int = 0) {
        val context = parent.context
        val separator = View(context).apply { setBackgroundColor(0xFF38424F.toInt()) }
        parent.addView(separator, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            context.dp(1).coerceAtLeast(1),
        ).apply {
            topMargin = context.dp(topMarginDp)
            bottomMargin = context.dp(12)
        })
    }

    fun style(
        button: Button,
        icon: Int = 0,
        destructive: Boolean = false,
        whiteLabel: Boolean = false,
        // The icon always sits at the start edge, so a left icon needs nothing more.
        @Suppress("UNUSED_PARAMETER") leftIcon: Boolean = false,
    ) {
        val context = button.context
        button.tag = STYLED_ACTION
        // Clears any theme tint so it does not recolor the drawable assigned below.
        button.backgroundTintList = null
        val base = context.getDrawable(
            if (destructive) R.drawable.bg_settings_exit else R.drawable.bg_settings_action,
        )
        // The 3 dp inset on every side leaves a gap between stacked buttons.
        button.background = InsetDrawable(base, context.dp(3), context.dp(3), context.dp(3), context.dp(3))
        // Destructive wins over whiteLabel, which wins over the accent default; disabled buttons
        // always get one fixed color.
        button.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(),
                ),
                intArrayOf(
                    0xFF75818E.toInt(),
                    if (destructive) 0xFFF4DFE2.toInt() else if (whiteLabel) PRIMARY else ACCENT,
                ),
            ),
        )
        // Callers may raise this afterwards, as menuButton does.
        button.minHeight = context.dp(56)
        button.setPadding(context.dp(14), context.dp(10), context.dp(14), context.dp(10))
        button.textSize = 14f
        button.setTypeface(button.typeface, Typeface.BOLD)
        button.isAllCaps = false
        if (icon != 0) {
            // Leading icon, tinted to match the label.
            val drawable = context.getDrawable(icon)?.mutate()
            drawable?.setBounds(0, 0, context.dp(26), context.dp(26))
            drawable?.setTint(if (destructive) 0xFFF4DFE2.toInt() else ACCENT)
            // The relative setter puts the icon at the start edge, which is the right side in
            // right-to-left layouts.
            button.setCompoundDrawablesRelative(drawable, null, null, null)
            button.compoundDrawablePadding = context.dp(12)
            button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    fun menuButton(
        context: Context,
        label: String,
        icon: Int,
        action: () -> Unit,
    ): Button {
        // Only a label exactly equal to this text gets the destructive look.
        val isExitButton = label == "ZAMKNIJ APLIKACJĘ"
        return Button(context).apply {
            text = label
            style(this, icon, destructive = isExitButton, whiteLabel = false)
            // Must follow style, which sets 56 dp; here it becomes 66 dp.
            minHeight = context.dp(66)
            setOnClickListener { action() }
        }
    }

    /**
     * Dialog buttons exist only once the dialog is shown, so call this after show(); absent
     * buttons are skipped by the safe call.
     */
    fun styleActions(dialog: AlertDialog) {
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
        ).forEach { which ->
            dialog.getButton(which)?.run { style(this) }
        }
    }

    fun styleButtons(parent: ViewGroup) {
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            // CompoundButton extends Button, so it is excluded here and gets its own tinting
            // below.
            if (child is Button && child !is CompoundButton && child.tag != STYLED_ACTION) style(child)
            if (child is CompoundButton) {
                child.setTextColor(labelColors())
                child.buttonTintList = ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf(),
                    ),
                    intArrayOf(0xFF66717E.toInt(), ACCENT, SECONDARY),
                )
            }
            if (child is SeekBar) {
                val tint = ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(),
                    ),
                    intArrayOf(0xFF66717E.toInt(), ACCENT),
                )
                child.progressTintList = tint
                child.thumbTintList = tint
            }
            // Buttons are TextViews too; excluding them keeps the label colors set by style.
            if (child is TextView && child !is Button) {
                child.setLinkTextColor(ACCENT)
                // Headings and "settings-help" texts get one fixed color whatever their state; all
                // other labels dim when disabled.
                when (child.tag) {
                    SECTION_HEADING -> child.setTextColor(ACCENT)
                    "settings-help" -> child.setTextColor(SECONDARY)
                    else -> child.setTextColor(labelColors())
                }
                if (child is EditText) {
                    child.setHintTextColor(SECONDARY)
                    child.backgroundTintList = ColorStateList.valueOf(ACCENT)
                }
            }
            // Recursion reaches nested layouts such as section cards, after the group itself is
            // handled.
            if (child is ViewGroup) styleButtons(child)
        }
    }
}
