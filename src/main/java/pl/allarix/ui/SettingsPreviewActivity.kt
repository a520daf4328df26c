/*
 * Shows a blank black screen whose resources use a chosen font scale in place of the system one,
 * so text can be previewed at that size.
 */
package pl.allarix.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout

class SettingsPreviewActivity : Activity() {
    /**
     * This shared value is read only when the activity attaches, so it must be set before the
     * activity starts. Later changes do not affect an existing instance.
     */
    companion object { var previewFontScale = 1.0f }
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        // Copies the base configuration and replaces only fontScale, e.g. 1.3 makes sp text 30%
        // larger.
        configuration.fontScale = previewFontScale
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(FrameLayout(this).apply { setBackgroundColor(Color.BLACK) })
    }
}
