/*
 * Checks that the app starts on the expected screen and that the generated view bindings match
 * their layouts. The launcher intent resolves to onboarding, and that activity runs inside
 * AngApplication. Each binding field must be the same view object that findViewById returns for
 * the matching id.
 */
package com.belvetec.ang

import android.view.LayoutInflater
import android.widget.TextView
import com.belvetec.ang.databinding.ActivityVixMainBinding
import com.belvetec.ang.databinding.ActivityVixOnboardingBinding
import com.belvetec.ang.databinding.ActivityVixSettingsBinding
import com.belvetec.ang.databinding.DialogVixDownloadBinding
import com.belvetec.ang.vix.VixOnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTestBase() {

    @Test
    fun launcherOpensOnboardingThroughTheApplication() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(VixOnboardingActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(VixOnboardingActivity::class.java, launch).setup().get()
        // Confirms that the manifest's application class is the one in use.
        assertTrue(activity.application is AngApplication)
        assertEquals("Продолжить", activity.findViewById<TextView>(R.id.vix_continue).text.toString())
    }

    @Test
    fun eachBindingBindsItsLayout() {
        // The activity is only created, not set up, and an inflater taken from it is enough to
        // inflate the layouts.
        val inflater = LayoutInflater.from(Robolectric.buildActivity(VixOnboardingActivity::class.java).get())
        val main = ActivityVixMainBinding.inflate(inflater)
        assertSame(main.root.findViewById(R.id.vix_connect), main.vixConnect)
        val onboarding = ActivityVixOnboardingBinding.inflate(inflater)
        // In the onboarding layout the scroll view is the root itself.
        assertSame(onboarding.root, onboarding.vixOnboardingScroll)
        assertSame(onboarding.root.findViewById(R.id.vix_input_url), onboarding.vixInputUrl)
        val settings = ActivityVixSettingsBinding.inflate(inflater)
        assertSame(settings.root.findViewById(R.id.vix_settings_copy_debug), settings.vixSettingsCopyDebug)
        val download = DialogVixDownloadBinding.inflate(inflater)
        assertSame(download.root.findViewById(R.id.vix_download_progress_bar), download.vixDownloadProgressBar)
    }
}
