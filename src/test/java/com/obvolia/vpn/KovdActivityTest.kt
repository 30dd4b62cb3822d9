/*
 * Drives KovdActivity under Robolectric through the real TunnelManager, with GoBackend replaced by
 * ShadowGoBackend, so engine calls run on IO threads while the test idles the main looper until
 * the screen catches up. Helpers build wg-quick text from keys made of one repeated byte, paste it
 * into the config dialog, and map the saved peers back to their seeds. Each test launches from the
 * package's launch intent and checks labels, toasts, started intents and tunnel state.
 */
package com.obvolia.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvolia.vpn.activity.KovdActivity
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class KovdActivityTest {

    /**
     * The per-peer byte counts live in a static map and would otherwise carry over from one test
     * to the next.
     */
    @Before
    fun clearDeviceCounters() = ShadowGoBackend.counters.clear()

    private lateinit var controller: ActivityController<KovdActivity>

    /**
     * All 32 bytes equal the seed, so the seed alone tells keys apart; seed 1 serves as the
     * interface's private key.
     */
    private fun key(seed: Int) = Key.fromBytes(ByteArray(32) { seed.toByte() })

    /**
     * config(2, 3) gives one full-route peer keyed by seed 2 and one by seed 3; the comment lands
     * on the first line, where the expiry test puts its KOVD_EXPIRES line.
     */
    private fun config(vararg peers: Int, comment: String = "") =
        "$comment\n[Interface]\nPrivateKey = ${key(1).toBase64()}\nAddress = 10.0.0.2/32\n" +
            peers.joinToString("") { "[Peer]\nPublicKey = ${key(it).toBase64()}\nAllowedIPs = 0.0.0.0/0\n" }

    private fun launch(): KovdActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(KovdActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(KovdActivity::class.java, intent)
        // setup() runs create, start and resume; the controller is kept so a test can pause and
        // resume this same screen.
        return controller.setup().get()
    }

    /** Idles the main looper while the engine's IO thread works, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 200 rounds of about 10 ms, roughly two seconds, and then fails through
        // the last assertion.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun Activity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun Activity.click(id: Int) {
        // Clearing earlier toasts lets a toast check after the click see only what this click
        // caused.
        ShadowToast.reset()
        findViewById<View>(id)!!.performClick()
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree.
     */
    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    /**
     * With peers given, waits until the one saved tunnel has exactly those peer seeds, because
     * saving completes asynchronously and the call would otherwise return before it.
     */
    private fun save(activity: KovdActivity, text: String, peers: List<Int>? = null) {
        activity.click(R.id.btn_tunnels)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        if (peers != null) waitFor { peersOfTunnel() == peers }
    }

    /**
     * Gives null unless exactly one tunnel exists; first throws for a peer key whose seed lies
     * outside 1 to 9.
     */
    private fun peersOfTunnel() = runBlocking { Application.getTunnelManager().getTunnels() }
        .singleOrNull()?.config?.peers?.map { peer -> (1..9).first { key(it) == peer.publicKey } }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Clicks connect and waits for the permission request; with grant, VpnService.prepare returns
     * null before the result arrives, so the shadow engine then allows UP.
     */
    private fun answerPermission(activity: KovdActivity, resultCode: Int, grant: Boolean = false) {
        activity.click(R.id.btn_connect)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        if (grant) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
    }

    private fun launchConnected(vararg peers: Int): KovdActivity {
        // With the permission already held, connect goes straight to the engine without a request.
        ShadowVpnService.setPrepareResult(null)
        val activity = launch()
        save(activity, config(*peers), peers.toList())
        activity.click(R.id.btn_connect)
        waitFor { activity.text(R.id.btn_connect) == "DISCONNECT" }
        return activity
    }

    @Test
    fun startShowsDisconnectedScreenAndConnectWithoutTunnelOpensDialog() {
        assertTrue(RuntimeEnvironment.getApplication() is Application)
        val activity = launch()
        // The label is awaited because the tunnel list loads asynchronously; with no saved config
        // it shows the add-config hint.
        waitFor { activity.text(R.id.tv_tunnel) == "Нажмите 🔑 чтобы добавить конфиг" }
        assertEquals("CONNECT", activity.text(R.id.btn_connect))
        assertEquals("НЕ ПОДКЛЮЧЕНО", activity.text(R.id.tv_status))

        activity.click(R.id.btn_connect)
        // Without a tunnel, connect opens a dialog instead of reaching the engine.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun supportAndBuyOpenTheirAddresses() {
        val activity = launch()
        // Each button must start an ACTION_VIEW intent for its own address.
        for ((id, address) in listOf(R.id.btn_support to "https://t.me/support_example", R.id.btn_buy to "https://shop.example")) {
            activity.click(id)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(address), intent.data)
        }
    }

    @Test
    fun savingReplacesTheTunnelAndBringsTheOldOneDown() {
        val activity = launchConnected(2)
        val old = Application.getTunnelManager().lastUsedTunnel!!

        // The null last-used mark checked below shows the old tunnel went through
        // TunnelManager.delete, the only place that clears it, before the new one was made under
        // the same name.
        save(activity, config(3, 4), listOf(3, 4))
        assertEquals("kovd", runBlocking { Application.getTunnelManager().getTunnels() }.single().name)
        assertEquals(Tunnel.State.DOWN, old.state)
        assertEquals("CONNECT", activity.text(R.id.btn_connect))
        assertTrue(!activity.visible(R.id.tv_timer) && !activity.visible(R.id.stats_row))
        assertEquals(null, Application.getTunnelManager().lastUsedTunnel)
    }

    @Test
    fun emptyOrBadConfigShowsErrorAndKeepsTheTunnel() {
        val activity = launch()
        save(activity, config(2), listOf(2))

        // Blank text and a config that fails to parse each end in a toast and must leave the saved
        // tunnel with its single peer 2.
        save(activity, "   ")
        waitFor { toast() == "Вставьте конфиг!" }
        save(activity, "[Interface]\nPrivateKey = nonsense")
        waitFor { toast()?.startsWith("Ошибка: ") == true }
        assertEquals(listOf(2), peersOfTunnel())
    }

    @Test
    fun expiryLineShowsDaysLeft() {
        val activity = launch()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val hour = 3600_000L
        // Offsets from now: 12 hours past counts as expired, 12 hours ahead as today, 36 hours as
        // 1 day and 241 hours as 10 days; the extra hour keeps 10 from slipping to 9 while the
        // test runs.
        for ((offset, expected) in listOf(
            -12 * hour to "⚠️ Подписка истекла",
            12 * hour to "⚠️ Истекает сегодня!",
            36 * hour to "⏰ Осталось 1 дн.",
            (10 * 24 + 1) * hour to "✓ Подписка: 10 дн."
        )) {
            save(activity, config(2, comment = "# KOVD_EXPIRES=" + format.format(System.currentTimeMillis() + offset)))
            waitFor { activity.visible(R.id.tv_expiry) && activity.text(R.id.tv_expiry) == expected }
        }
        // A date-only value, not in the yyyy-MM-dd'T'HH:mm:ss form, must leave the expiry line
        // hidden.
        save(activity, config(3, comment = "# KOVD_EXPIRES=2030-01-01"), listOf(3))
        assertTrue(!activity.visible(R.id.tv_expiry))
    }

    @Test
    fun connectShowsTimerAndTrafficThenDisconnectResets() {
        // Pairs are received then sent bytes: 1 MiB plus 2 MiB received shows as 3.0 MB, and 512
        // plus 1024 sent, 1536 bytes, as 1.5 KB.
        ShadowGoBackend.counters[key(2)] = 1024L * 1024 to 512L
        ShadowGoBackend.counters[key(3)] = 2048L * 1024 to 1024L
        val activity = launchConnected(2, 3)
        waitFor { activity.text(R.id.tv_tx) == "1.5 KB" }
        assertEquals("3.0 MB", activity.text(R.id.tv_rx))
        assertEquals("ПОДКЛЮЧЕНО", activity.text(R.id.tv_status))
        assertTrue(activity.visible(R.id.tv_timer) && activity.visible(R.id.stats_row))
        assertTrue(activity.text(R.id.tv_timer).matches(Regex("\\d{2}:\\d{2}:\\d{2}")))

        // The tunnel stops outside the screen; after a resume, CONNECT brings it up again.
        runBlocking { Application.getTunnelManager().lastUsedTunnel!!.setStateAsync(Tunnel.State.DOWN) }
        // After the tunnel stops from outside, a resume must be enough for the next click to
        // connect again rather than disconnect.
        controller.pause().resume()
        activity.click(R.id.btn_connect)
        waitFor { activity.text(R.id.btn_connect) == "DISCONNECT" && activity.text(R.id.tv_tx) == "1.5 KB" }

        activity.click(R.id.btn_connect)
        waitFor { activity.text(R.id.btn_connect) == "CONNECT" }
        assertEquals(Tunnel.State.DOWN, Application.getTunnelManager().lastUsedTunnel!!.state)
        assertTrue(!activity.visible(R.id.tv_timer) && !activity.visible(R.id.stats_row))
        assertEquals("0 B", activity.text(R.id.tv_tx))
        // An empty main-looper schedule shows the timer and statistics updates stopped after the
        // disconnect.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun permissionRefusedOkWithoutGrantAndGranted() {
        val activity = launch()
        save(activity, config(2), listOf(2))

        // A cancelled request only shows the denial message; the button stays as it was.
        answerPermission(activity, Activity.RESULT_CANCELED)
        assertEquals(activity.getString(R.string.error_vpn_permission_denied), toast())

        // RESULT_OK while the permission is still not held: the engine refuses.
        answerPermission(activity, Activity.RESULT_OK)
        waitFor { toast()?.startsWith("Ошибка: ") == true }
        assertEquals("CONNECT", activity.text(R.id.btn_connect))
        assertEquals("НЕ ПОДКЛЮЧЕНО", activity.text(R.id.tv_status))

        answerPermission(activity, Activity.RESULT_OK, grant = true)
        waitFor { activity.text(R.id.btn_connect) == "DISCONNECT" }
    }

    @Test
    fun newScreenAndRestartShowTheSavedTunnelAndWhetherItRuns() {
        launchConnected(2)
        // A second screen over the same manager must see the tunnel still UP.
        val second = launch()
        waitFor { second.text(R.id.tv_tunnel) == "kovd" && second.text(R.id.btn_connect) == "DISCONNECT" }
        assertEquals("ПОДКЛЮЧЕНО", second.text(R.id.tv_status))

        // A restart makes a new engine, which runs no tunnel; the saved one is still there.
        RuntimeEnvironment.getApplication().onCreate()
        val restarted = launch()
        waitFor { restarted.text(R.id.tv_tunnel) == "kovd" }
        assertEquals("CONNECT", restarted.text(R.id.btn_connect))
        assertEquals(listOf(2), peersOfTunnel())
    }
}
