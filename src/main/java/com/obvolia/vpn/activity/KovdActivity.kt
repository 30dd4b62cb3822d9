/*
 * A one-screen VPN control that picks a stored WireGuard tunnel, brings it up or down with one
 * button, and shows its state. The tunnel is the last-used one or else the first one the tunnel
 * manager has, and it is reloaded on create and on every resume. While connected, two
 * self-reposting runnables share the main-looper handler: one updates an elapsed-time label each
 * second, and one polls peer byte counters every two seconds. A paste dialog parses a config off
 * the main thread and swaps it in as the single tunnel named "kovd". The views are lateinit, so
 * they must be bound in onCreate before any other method touches them.
 */
package com.obvolia.vpn.activity

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope

import com.obvolia.vpn.Application
import com.obvolia.vpn.R
import com.obvolia.vpn.model.ObservableTunnel
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KovdActivity : AppCompatActivity() {

    private lateinit var btnConnect: AppCompatButton
    private lateinit var tvStatus: TextView
    private lateinit var tvTunnel: TextView
    private lateinit var tvExpiry: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvTx: TextView
    private lateinit var tvRx: TextView
    private lateinit var statusDot: View
    private lateinit var statsRow: View

    /**
     * Mirror of the tunnel's state kept by this screen. It picks connect or disconnect on click
     * and the button's look, and it is set by connectVpn, disconnectVpn, loadLastTunnel and
     * saveConfig.
     */
    private var isConnected = false
    private var currentTunnel: ObservableTunnel? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock milliseconds at the moment the tunnel came up, from which the timer computes
     * elapsed time.
     */
    private var connectTime = 0L
    /**
     * The runnables are kept in fields so stopTimer and stopStats can pull their pending posts off
     * the handler.
     */
    private var timerRunnable: Runnable? = null
    private var statsRunnable: Runnable? = null

    /**
     * Registered in a field initializer because the result API requires registration before the
     * activity starts. Only RESULT_OK goes on to connect; any other result just shows a toast.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            lifecycleScope.launch { connectVpn() }
        } else {
            Toast.makeText(this, getString(R.string.error_vpn_permission_denied), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kovd)

        btnConnect = findViewById(R.id.btn_connect)
        tvStatus = findViewById(R.id.tv_status)
        tvTunnel = findViewById(R.id.tv_tunnel)
        tvExpiry = findViewById(R.id.tv_expiry)
        tvTimer = findViewById(R.id.tv_timer)
        tvTx = findViewById(R.id.tv_tx)
        tvRx = findViewById(R.id.tv_rx)
        statusDot = findViewById(R.id.status_dot)
        statsRow = findViewById(R.id.stats_row)

        btnConnect.setOnClickListener {
            lifecycleScope.launch { onConnectClick() }
        }

        findViewById<LinearLayout>(R.id.btn_tunnels).setOnClickListener { showAddConfigDialog() }
        findViewById<LinearLayout>(R.id.btn_support).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/support_example")))
        }
        findViewById<LinearLayout>(R.id.btn_buy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example")))
        }

        // Also runs in onResume, so on first start the tunnel is loaded twice, which is harmless
        // because loadLastTunnel only reads and redraws.
        lifecycleScope.launch { loadLastTunnel() }
    }

    /**
     * Removes the pending timer and stats posts so the loops stop touching views after destroy.
     * The tunnel itself is left in whatever state it is in.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        stopStats()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { loadLastTunnel() }
    }

    /**
     * Removes only the pending post, then hides the label and resets it to zero.
     */
    private fun stopTimer() {
        timerRunnable?.let { handler.removeCallbacks(it) }
        tvTimer.visibility = View.GONE
        tvTimer.text = "00:00:00"
    }

    private fun stopStats() {
        statsRunnable?.let { handler.removeCallbacks(it) }
        statsRow.visibility = View.GONE
        tvTx.text = "0 B"
        tvRx.text = "0 B"
    }

    /**
     * The dialog layout is built in code, and the padding numbers are raw pixels. Text is trimmed
     * before the empty check, so a whitespace-only paste counts as empty.
     */
    private fun showAddConfigDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
            setBackgroundColor(0xFF0F0F1E.toInt())
        }
        layout.addView(TextView(this).apply {
            text = "Вставьте WireGuard конфиг"
            textSize = 16f
            setTextColor(0xFFF0F0FF.toInt())
            setPadding(0, 0, 0, 8)
        })
        layout.addView(TextView(this).apply {
            text = "Конфиг начинается с [Interface]"
            textSize = 11f
            setTextColor(0xFF7C3AED.toInt())
            setPadding(0, 0, 0, 12)
        })
        val editText = EditText(this).apply {
            hint = "[Interface]\nPrivateKey = ..."
            setHintTextColor(0xFF4A4A6A.toInt())
            setTextColor(0xFFA855F7.toInt())
            setBackgroundColor(0xFF141428.toInt())
            setPadding(24, 24, 24, 24)
            minLines = 8
            maxLines = 15
            textSize = 11f
            typeface = Typeface.MONOSPACE
        }
        layout.addView(editText)

        val dialog = AlertDialog.Builder(this)
            .setView(layout)
            .setPositiveButton("Сохранить") { _, _ ->
                val text = editText.text.toString().trim()
                if (text.isNotEmpty()) {
                    lifecycleScope.launch { saveConfig(text) }
                } else {
                    Toast.makeText(this, "Вставьте конфиг!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .create()

        dialog.show()

        // getButton gives null until the dialog is shown, which is why the colours are applied
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(0xFF7C3AED.toInt())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(0xFF4A4A6A.toInt())
    }

    /**
     * Falls back in order: the current tunnel, then the manager's last-used one, then its first
     * one. With none at all it opens the paste dialog instead of connecting.
     */
    private suspend fun onConnectClick() {
        val tunnel = currentTunnel
            ?: Application.getTunnelManager().lastUsedTunnel
            ?: Application.getTunnelManager().getTunnels().firstOrNull()

        if (tunnel == null) {
            showAddConfigDialog()
            return
        }

        currentTunnel = tunnel

        if (!isConnected) {
            try {
                // prepare returns an intent only when the user has not yet granted VPN permission.
                // In that case connecting resumes from the launcher callback. If prepare throws,
                // the error is swallowed and a connect is tried anyway.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                    return
                }
            } catch (_: Throwable) {
            }
            lifecycleScope.launch { connectVpn() }
        } else {
            lifecycleScope.launch { disconnectVpn() }
        }
    }

    /**
     * The button is disabled for the whole attempt and re-enabled in finally. If setStateAsync
     * throws, isConnected stays false and no loops start.
     */
    private suspend fun connectVpn() {
        try {
            runOnUiThread {
                btnConnect.isEnabled = false
                btnConnect.text = "..."
            }
            currentTunnel?.setStateAsync(Tunnel.State.UP)
            isConnected = true
            connectTime = System.currentTimeMillis()

            // Запускаем таймер
            timerRunnable = object : Runnable {
                override fun run() {
                    // Example: elapsed 3,725,000 ms gives h=1, m=125,000/60,000=2 and
                    // s=5,000/1000=5, so the label reads 01:02:05. Hours do not wrap at 24.
                    val elapsed = System.currentTimeMillis() - connectTime
                    val h = elapsed / 3600000
                    val m = (elapsed % 3600000) / 60000
                    val s = (elapsed % 60000) / 1000
                    tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
                    // Reposts itself every second until stopTimer removes it.
                    handler.postDelayed(this, 1000)
                }
            }
            tvTimer.visibility = View.VISIBLE
            handler.post(timerRunnable!!)

            // Запускаем статистику
            statsRow.visibility = View.VISIBLE
            statsRunnable = object : Runnable {
                override fun run() {
                    // The fetch is suspended in its own coroutine so the handler tick returns at
                    // once. The next tick is scheduled no matter how that fetch ends.
                    lifecycleScope.launch { updateStats() }
                    handler.postDelayed(this, 2000)
                }
            }
            handler.post(statsRunnable!!)

            runOnUiThread {
                updateConnectButton()
            }
        } catch (e: Throwable) {
            runOnUiThread {
                Toast.makeText(this, "Ошибка: " + (e.message ?: "Проверьте конфиг"), Toast.LENGTH_LONG).show()
                updateConnectButton()
            }
        } finally {
            runOnUiThread {
                btnConnect.isEnabled = true
            }
        }
    }

    /**
     * Mirror of connectVpn. isConnected is cleared and the loops stop only after the tunnel
     * reports DOWN without throwing.
     */
    private suspend fun disconnectVpn() {
        try {
            runOnUiThread {
                btnConnect.isEnabled = false
                btnConnect.text = "..."
            }
            currentTunnel?.setStateAsync(Tunnel.State.DOWN)
            isConnected = false
            stopTimer()
            stopStats()
            runOnUiThread {
                updateConnectButton()
            }
        } catch (e: Throwable) {
            runOnUiThread {
                Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            runOnUiThread {
                btnConnect.isEnabled = true
            }
        }
    }

    /**
     * Any failure is only printed, leaving the screen in its previous state.
     */
    private suspend fun loadLastTunnel() {
        try {
            val tunnel = Application.getTunnelManager().lastUsedTunnel
                ?: Application.getTunnelManager().getTunnels().firstOrNull()
            if (tunnel != null) {
                currentTunnel = tunnel
                runOnUiThread { tvTunnel.text = tunnel.name }
                // The flag is re-read from the tunnel on every resume, so a state changed outside
                // this screen is reflected, and a stopped tunnel's timer and polling stop too.
                isConnected = tunnel.state == Tunnel.State.UP
                // stopTimer and stopStats also hide and zero their labels, so a tunnel found down
                // shows a cleared screen.
                if (!isConnected) runOnUiThread { stopTimer(); stopStats() }
                runOnUiThread { updateConnectButton() }
            } else {
                runOnUiThread {
                    tvTunnel.text = "Нажмите 🔑 чтобы добавить конфиг"
                    tvExpiry.visibility = View.GONE
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns quietly when there is no tunnel or no statistics. Errors are swallowed so the next
     * two-second tick simply tries again.
     */
    private suspend fun updateStats() {
        try {
            val tunnel = currentTunnel ?: return
            val stats = tunnel.getStatisticsAsync() ?: return
            var tx = 0L
            var rx = 0L
            // Bytes are summed across all peers, so the labels show tunnel totals and not per-peer
            // figures.
            stats.peers().forEach { peer ->
                stats.peer(peer)?.let { peerStats ->
                    tx += peerStats.txBytes()
                    rx += peerStats.rxBytes()
                }
            }
            runOnUiThread {
                tvTx.text = formatBytes(tx)
                tvRx.text = formatBytes(rx)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Uses 1024-based units. For example, 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     * Gigabytes get two decimals.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${"%.1f".format(bytes / 1024f)} KB"
            bytes < 1024 * 1024 * 1024 -> "${"%.1f".format(bytes / (1024f * 1024))} MB"
            else -> "${"%.2f".format(bytes / (1024f * 1024 * 1024))} GB"
        }
    }

    private fun updateConnectButton() {
        if (isConnected) {
            btnConnect.text = "DISCONNECT"
            btnConnect.setBackgroundResource(R.drawable.orb_button_connected)
            tvStatus.text = "ПОДКЛЮЧЕНО"
            tvStatus.setTextColor(0xFF10B981.toInt())
            statusDot.setBackgroundResource(R.drawable.dot_connected)
        } else {
            btnConnect.text = "CONNECT"
            btnConnect.setBackgroundResource(R.drawable.orb_button)
            tvStatus.text = "НЕ ПОДКЛЮЧЕНО"
            tvStatus.setTextColor(0xFF4A4A6A.toInt())
            statusDot.setBackgroundResource(R.drawable.dot_disconnected)
        }
    }

    /**
     * Reads the first "# KOVD_EXPIRES=" line and parses its first 19 characters as a local-time
     * timestamp. A shorter or malformed value throws inside the try and yields null, which hides
     * the expiry label.
     */
    private fun parseExpiry(config: String): String? {
        val pattern = Pattern.compile("# KOVD_EXPIRES=(.+)")
        val matcher = pattern.matcher(config)
        if (matcher.find()) {
            val dateStr = matcher.group(1)?.trim() ?: return null
            return try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                val expiry = sdf.parse(dateStr.substring(0, 19)) ?: return null
                // floorDiv rounds toward the past. An expiry 36 h ahead gives 1 day. One that
                // passed 12 h ago gives -1, so it reads as expired at once.
                val daysLeft = Math.floorDiv(expiry.time - Date().time, 1000L * 60 * 60 * 24).toInt()
                // Past expiry, same day, up to seven days, and beyond each map to their own
                // message, with the day count shown in the last two cases.
                when {
                    daysLeft < 0 -> "⚠️ Подписка истекла"
                    daysLeft == 0 -> "⚠️ Истекает сегодня!"
                    daysLeft <= 7 -> "⏰ Осталось $daysLeft дн."
                    else -> "✓ Подписка: $daysLeft дн."
                }
            } catch (_: Exception) { null }
        }
        return null
    }

    private suspend fun saveConfig(configText: String) {
        try {
            // Config.parse throws on text that is not a valid config. That lands in the catch
            // below, and its message is shown in a toast with no tunnel touched.
            val config: Config = withContext(Dispatchers.IO) {
                configText.byteInputStream().use { Config.parse(it) }
            }
            val manager = Application.getTunnelManager()
            withContext(Dispatchers.Main) {
                // The app keeps a single tunnel named "kovd". Any earlier one is deleted first, so
                // saving replaces it rather than adding a second. Deleting brings it down.
                manager.getTunnels().find { it.name == "kovd" }?.let {
                    // Deleting takes the tunnel down, so the local flag, the loops and the button
                    // are reset to match.
                    withContext(Dispatchers.Main.immediate) { manager.delete(it) }
                    isConnected = false
                    stopTimer()
                    stopStats()
                    updateConnectButton()
                }
            }
            val tunnel = withContext(Dispatchers.Main) {
                manager.create("kovd", config)
            }
            currentTunnel = tunnel
            // The expiry comes from the raw pasted text, because the comment line carrying it is
            // not part of the parsed Config.
            val expiryText = parseExpiry(configText)
            runOnUiThread {
                tvExpiry.visibility = if (expiryText != null) View.VISIBLE else View.GONE
                expiryText?.let { tvExpiry.text = it }
            }
        } catch (e: Throwable) {
            runOnUiThread {
                Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
