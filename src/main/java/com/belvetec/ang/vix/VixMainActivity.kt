/*
 * Runs the main connect screen: a tap calls handleConnectClick, which either stops the service or
 * checks for a selected server, gets VPN consent when in VPN mode, and starts the service. The
 * view model's isRunning LiveData then drives applyState, which sets the labels, button tint, glow
 * and the live uptime and traffic group. Traffic snapshots come from a flow collected while the
 * screen is started, and the uptime text is redrawn each second by a runnable on the main-looper
 * handler. The session start time lives in the companion object, so a recreated screen keeps
 * counting while stats still poll. onDestroy cancels the animator and every pending timer
 * callback.
 */
package com.belvetec.ang.vix

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.animation.ValueAnimator
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.activity.viewModels

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belvetec.ang.R
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.viewmodel.MainViewModel

import kotlinx.coroutines.launch

/**
 * Main screen built around a single big connect button.
 *
 * Settings open in [VixSettingsActivity] and the about screen in [VixAboutActivity], both from
 * the toolbar menu.
 */
class VixMainActivity : AppCompatActivity() {
    /**
     * Its isRunning LiveData is the source of truth for the button; a null value is treated the
     * same as false everywhere in this class.
     */
    private val mainViewModel: MainViewModel by viewModels()

    private lateinit var toolbar: MaterialToolbar
    private lateinit var statusView: TextView
    private lateinit var statusSubView: TextView
    private lateinit var timerView: TextView
    private lateinit var trafficRateView: TextView
    private lateinit var trafficSessionView: TextView
    private lateinit var connectBtn: MaterialButton
    private lateinit var connectGlow: View
    private lateinit var liveGroup: ViewGroup

    private lateinit var checkUpdateBtn: MaterialButton
    private lateinit var supportBtn: MaterialButton

    /**
     * Built lazily by startGlow and then reused; onDestroy cancels it and sets it to null.
     */
    private var glowAnimator: ObjectAnimator? = null

    /**
     * Shared by the uptime ticks only; onDestroy clears it with removeCallbacksAndMessages(null),
     * which removes everything posted to this handler.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, so ticks continue until stopTimer or onDestroy removes it.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            showUptime()
            timerHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Handles the result of the system VPN consent screen launched from handleConnectClick; any
     * result other than RESULT_OK returns the button to idle, undoing the loading state set before
     * the request.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            startVpn()
        } else {
            // user denied :(
            applyState(isRunning = false, isLoading = false)
        }
    }

    /**
     * The result is ignored, so a denial does not block connecting.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vix_main)

        toolbar = findViewById(R.id.vix_toolbar)
        statusView = findViewById(R.id.vix_status)
        statusSubView = findViewById(R.id.vix_status_sub)
        timerView = findViewById(R.id.vix_timer)
        trafficRateView = findViewById(R.id.vix_traffic_rate)
        trafficSessionView = findViewById(R.id.vix_traffic_session)
        connectBtn = findViewById(R.id.vix_connect)
        connectGlow = findViewById(R.id.vix_connect_glow)
        liveGroup = findViewById(R.id.vix_live_group)
        checkUpdateBtn = findViewById(R.id.vix_main_check_update_btn)
        supportBtn = findViewById(R.id.vix_main_support_btn)

        // Same action as the check-update item in the toolbar menu.
        checkUpdateBtn.setOnClickListener { VixUpdateManager.checkAndPrompt(this) }
        supportBtn.setOnClickListener {
            // Prefer the tg:// scheme; fall back to the https link. Failures are only logged.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_support_bot")))
            } catch (e: Throwable) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support_bot")))
                } catch (e2: Throwable) {
                    Log.w("VixMain", "Failed to open support bot link", e2)
                }
            }
        }

        // Live traffic numbers from VixTrafficStats while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // showTraffic writes the views even while the live group is hidden, so the numbers
                // are already current when it appears.
                VixTrafficStats.stats.collect { s -> showTraffic(s) }
            }
        }

        // Lets the toolbar host the menu that onCreateOptionsMenu inflates.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        connectBtn.setOnClickListener { handleConnectClick() }

        // tiny press scale on the big connect button (cosmetic delight)
        connectBtn.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    v.animate().scaleX(0.93f).scaleY(0.93f).setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.animate().scaleX(1f).scaleY(1f).setDuration(220)
                        .setInterpolator(OvershootInterpolator(2.5f)).start()
            }
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the scale animation.
            false
        }

        // LiveData delivers the current value on registration and on every change; each delivery
        // passes isLoading false, which ends any loading state started by a tap.
        mainViewModel.isRunning.observe(this) { running ->
            applyState(running == true, false)
            if (running == true) VixBackgroundKeepAlive.maybePromptAfterConnect(this)
        }
        mainViewModel.startListenBroadcast()
        // A failure here is only logged, so the screen still loads.
        runCatching { SettingsManager.initAssets(this, assets) }
            .onFailure { Log.w("VixMain", "initAssets failed", it) }
        mainViewModel.reloadServerList()

        // Request POST_NOTIFICATIONS at runtime on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        VixMaxWarning.showIfNeeded(this)

        // One-shot auto-connect: strip the extra so it is not handled again.
        val auto = intent?.getBooleanExtra(EXTRA_AUTO_CONNECT, false) == true
        if (auto) {
            intent.removeExtra(EXTRA_AUTO_CONNECT)
            // Connect after a short delay, unless the activity is already going away.
            Handler(Looper.getMainLooper()).postDelayed({
                // This handler is separate from timerHandler, so onDestroy does not cancel it;
                // this check keeps the delayed connect from running on a closed screen.
                if (!isFinishing && !isDestroyed) {
                    VixDebugLog.checkpoint(this, "VixMain.autoConnectFire")
                    handleConnectClick()
                }
            }, 400)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check kill-switch state and pending announcements every time the user returns.
        VixKillSwitchDialog.showIfKilled(this)
        VixAnnounceDialog.checkAndShow(this)
        // Passes whether the service is running at the moment the user returns.
        VixEndpointFailover.maybeRevertToPreferred(this, mainViewModel.isRunning.value == true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vix_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.vix_main_settings -> {
                startActivity(Intent(this, VixSettingsActivity::class.java))
                true
            }
            R.id.vix_main_check_update -> {
                VixUpdateManager.checkAndPrompt(this)
                true
            }
            R.id.vix_main_how_it_works -> {
                VixExplainerSheet.show(supportFragmentManager)
                true
            }
            R.id.vix_main_about -> {
                startActivity(Intent(this, VixAboutActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Example: not running, a non-empty selected guid, VPN mode with consent already granted, so
     * prepare returns null and startVpn runs at once; without consent, the consent screen opens
     * and requestVpnPermission continues.
     */
    private fun handleConnectClick() {
        connectBtn.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        VixDebugLog.checkpoint(this, "UI.handleConnectClick", "isRunning=${mainViewModel.isRunning.value}")
        // Keeps the current running flag so applyState picks "disconnecting" when running and
        // "connecting" otherwise; the button stays disabled until the observer or a failure path
        // resets it.
        applyState(isRunning = mainViewModel.isRunning.value == true, isLoading = true)

        if (mainViewModel.isRunning.value == true) {
            VixDebugLog.checkpoint(this, "UI.stopVService")
            // Returns without resetting the UI; the loading state lasts until isRunning changes
            // and the observer calls applyState.
            V2RayServiceManager.stopVService(this)
            return
        }

        // Require a selected server before asking for VPN consent
        val selected = MmkvManager.getSelectServer()
        VixDebugLog.checkpoint(this, "UI.selectedServer", "guid=$selected")
        if (selected.isNullOrEmpty()) {
            Toast.makeText(this, "Сначала вставьте ссылку. Настройки → Изменить подписку.", Toast.LENGTH_LONG).show()
            applyState(isRunning = false, isLoading = false)
            return
        }

        if (SettingsManager.isVpnMode()) {
            // prepare returns null when this app already holds VPN consent, otherwise an intent
            // for the system consent screen.
            val intent = VpnService.prepare(this)
            VixDebugLog.checkpoint(this, "UI.VpnService.prepare", "needsGrant=${intent != null}")
            if (intent == null) {
                startVpn()
            } else {
                requestVpnPermission.launch(intent)
            }
        } else {
            // No VPN consent is needed outside VPN mode.
            VixDebugLog.checkpoint(this, "UI.notVpnMode")
            startVpn()
        }
    }

    private fun startVpn() {
        VixDebugLog.checkpoint(this, "UI.startVpn", "calling startVService")
        V2RayServiceManager.startVService(this)
    }

    /**
     * Apply UI state:
     * - idle (off)       → outlined dim circle, "Включить" label, glow off
     * - loading          → solid "connecting" colour, button disabled
     * - running (on)     → solid "connected" colour, "Выключить", glow and timer on
     */
    private fun applyState(isRunning: Boolean, isLoading: Boolean) {
        // The two loading branches are checked first, so isRunning only chooses between on and off
        // when nothing is loading.
        if (isLoading && isRunning) {
            statusView.text = "Отключаемся…"; statusSubView.text = ""
            connectBtn.text = "Отключение…"
            connectBtn.isEnabled = false
            tintConnectSolid(R.color.vix_connect_connecting)
            stopGlow()
        } else if (isLoading && !isRunning) {
            statusView.text = "Подключаемся…"; statusSubView.text = ""
            connectBtn.text = "Подключение…"
            connectBtn.isEnabled = false
            tintConnectSolid(R.color.vix_connect_connecting)
            stopGlow()
        } else if (isRunning) {
            statusView.text = "VPN включён"
            statusSubView.text = "Сервер: Хельсинки"
            connectBtn.text = "Выключить"
            connectBtn.isEnabled = true
            tintConnectSolid(R.color.vix_connect_connected)
            startGlow()
            startTimer()
        } else {
            statusView.text = "VPN выключен"; statusSubView.text = ""
            connectBtn.text = "Включить"
            connectBtn.isEnabled = true
            tintConnectOutlined(R.color.vix_connect_idle_dim, R.color.vix_connect_idle, R.color.vix_connect_idle)
            stopGlow()
            stopTimer()
        }
    }

    private fun startTimer() {
        // Returns early when the live group is already visible, so a repeated "running" state does
        // not reset the start time. A screen recreated while the stats still poll keeps the
        // session's start time and numbers; only after stopTimer does the clock restart from zero.
        if (liveGroup.visibility == View.VISIBLE) return
        if (!VixTrafficStats.isPolling) timerStartElapsed = SystemClock.elapsedRealtime()
        showUptime()
        showTraffic(VixTrafficStats.stats.value)
        liveGroup.visibility = View.VISIBLE
        // Removing before posting keeps a single tick chain even if startTimer runs twice. The
        // first tick lands one second after the text set above.
        timerHandler.removeCallbacks(timerTick)
        timerHandler.postDelayed(timerTick, 1000L)
        VixTrafficStats.start()
    }

    private fun showUptime() {
        timerView.text = "Активно " + formatUptime(SystemClock.elapsedRealtime() - timerStartElapsed)
    }

    private fun showTraffic(s: VixTrafficStats.Snapshot) {
        trafficRateView.text = "↑ ${s.uplinkBps.toSpeedString()}    ↓ ${s.downlinkBps.toSpeedString()}"
        trafficSessionView.text = "Сессия: ${s.sessionTotalBytes.toTrafficString()}"
    }

    /**
     * Hiding the group lets the next startTimer pass its visibility guard, and it consults
     * isPolling after the stop() call made here to decide whether to restart the clock.
     */
    private fun stopTimer() {
        timerHandler.removeCallbacks(timerTick)
        liveGroup.visibility = View.GONE
        VixTrafficStats.stop()
    }

    /**
     * Clamps negative spans to zero and does not wrap hours; for example 3 725 000 ms gives 3725
     * s, so h=1, m=2, s=5 and "1:02:05".
     */
    private fun formatUptime(ms: Long): String {
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return "%d:%02d:%02d".format(h, m, s)
    }

    /** Connect-button state: solid filled circle. */
    private fun tintConnectSolid(colorRes: Int) {
        val c = ContextCompat.getColor(this, colorRes)
        connectBtn.backgroundTintList = ColorStateList.valueOf(c)
        connectBtn.setTextColor(ContextCompat.getColor(this, R.color.vix_on_primary))
        // A width of 0 removes the outline that the idle state draws, so moving from idle to
        // loading drops the stroke.
        connectBtn.strokeWidth = 0
    }

    /** Connect-button state: outlined dim circle. */
    private fun tintConnectOutlined(fillRes: Int, strokeRes: Int, textRes: Int, strokeWidthDp: Int = 3) {
        val fill = ContextCompat.getColor(this, fillRes)
        val stroke = ContextCompat.getColor(this, strokeRes)
        val text = ContextCompat.getColor(this, textRes)
        connectBtn.backgroundTintList = ColorStateList.valueOf(fill)
        connectBtn.setTextColor(text)
        connectBtn.strokeColor = ColorStateList.valueOf(stroke)
        // Converts dp to pixels and truncates; for example 3 dp at density 2.75 gives 8.25, which
        // becomes 8 px.
        connectBtn.strokeWidth = (strokeWidthDp * resources.displayMetrics.density).toInt()
    }

    /** Soft pulsing halo around the connect button while VPN is on. */
    private fun startGlow() {
        connectGlow.visibility = View.VISIBLE
        if (glowAnimator == null) {
            // Fades between 0.4 and 1 over 1200 ms and then reverses, so one full pulse takes 2.4
            // s.
            glowAnimator = ObjectAnimator.ofFloat(connectGlow, "alpha", 0.4f, 1f).apply {
                duration = 1200
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
        }
        // Skips start when it is already pulsing, so repeated running-state deliveries do not jump
        // the alpha back to 0.4.
        if (glowAnimator?.isRunning != true) glowAnimator?.start()
    }

    private fun stopGlow() {
        glowAnimator?.cancel()
        connectGlow.visibility = View.GONE
        // cancel leaves the alpha wherever the pulse stopped, so it is reset for the next show.
        connectGlow.alpha = 1f
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the endlessly repeating animator; clearing the field makes a later startGlow build
        // a new one.
        glowAnimator?.cancel()
        glowAnimator = null
        // Does not stop VixTrafficStats, so polling and timerStartElapsed carry over into a
        // recreated screen, which is what startTimer's isPolling check depends on.
        timerHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Intent extra; when true, onCreate fires one connect 400 ms after the screen is created.
         */
        const val EXTRA_AUTO_CONNECT = "vix_auto_connect"

        /** Start of the polled session on the elapsed-realtime clock; outlives a recreated screen. */
        private var timerStartElapsed: Long = 0L
    }
}
