/*
 * The tunnel list is built once, under a mutex, from the config files and the backend's running
 * tunnel names; create and delete keep that list and the files in step. Every change to UP goes
 * through setTunnelState, which stores that tunnel's name in shared preferences so a later load
 * can restore the last-used mark.
 */
package com.obvolia.vpn.model

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the tunnels, one wg-quick file each in the app's private files, and brings them UP or DOWN
 * through the VPN engine off the main thread.
 */
class TunnelManager(private val backend: Backend, private val context: Context) {

    private val tunnels = mutableListOf<ObservableTunnel>()
    private val loadLock = Mutex()
    private var loaded = false
    private val prefs = context.getSharedPreferences("tunnels", Context.MODE_PRIVATE)

    var lastUsedTunnel: ObservableTunnel? = null
        private set

    /**
     * The first call reads every file ending in .conf, names each tunnel after its file name minus
     * the suffix, and marks it UP only if the backend already runs a tunnel of that name; later
     * calls return the same list without reading again.
     */
    suspend fun getTunnels(): List<ObservableTunnel> = loadLock.withLock {
        if (!loaded) {
            withContext(Dispatchers.IO) {
                val running = backend.runningTunnelNames
                context.filesDir.listFiles { file -> file.name.endsWith(CONFIG_SUFFIX) }?.forEach { file ->
                    val name = file.name.removeSuffix(CONFIG_SUFFIX)
                    val config = file.inputStream().use { Config.parse(it) }
                    tunnels.add(ObservableTunnel(this@TunnelManager, name, config, Tunnel.State.of(name in running)))
                }
            }
            // No stored name, or a name with no matching file, leaves the mark null.
            lastUsedTunnel = tunnels.find { it.name == prefs.getString(KEY_LAST_USED, null) }
            loaded = true
        }
        tunnels
    }

    suspend fun create(name: String, config: Config): ObservableTunnel {
        // Loading first keeps a later first load from reading the file written below and adding
        // this tunnel a second time.
        getTunnels()
        withContext(Dispatchers.IO) { configFile(name).writeText(config.toWgQuickString()) }
        return ObservableTunnel(this, name, config, Tunnel.State.DOWN).also { tunnels.add(it) }
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // A running tunnel is brought down before its file and list entry go, so the engine is not
        // left running it.
        if (tunnel.state == Tunnel.State.UP) tunnel.setStateAsync(Tunnel.State.DOWN)
        withContext(Dispatchers.IO) { configFile(tunnel.name).delete() }
        tunnels.remove(tunnel)
        if (lastUsedTunnel == tunnel) {
            lastUsedTunnel = null
            prefs.edit().remove(KEY_LAST_USED).apply()
        }
    }

    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        val newState = withContext(Dispatchers.IO) { backend.setState(tunnel, state, tunnel.config) }
        // Only UP moves the mark; going DOWN leaves lastUsedTunnel as it was.
        if (newState == Tunnel.State.UP) {
            lastUsedTunnel = tunnel
            prefs.edit().putString(KEY_LAST_USED, tunnel.name).apply()
        }
        return newState
    }

    suspend fun getTunnelStatistics(tunnel: ObservableTunnel) =
        withContext(Dispatchers.IO) { backend.getStatistics(tunnel) }

    private fun configFile(name: String) = File(context.filesDir, name + CONFIG_SUFFIX)

    companion object {
        private const val CONFIG_SUFFIX = ".conf"
        private const val KEY_LAST_USED = "last_used_tunnel"
    }
}
