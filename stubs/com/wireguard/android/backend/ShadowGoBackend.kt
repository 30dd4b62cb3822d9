/*
 * Stand-in for the phone's VPN engine. GoBackend loads libwg-go, built for Android, and opens a TUN
 * device through VpnService; neither runs on a JVM. This Robolectric shadow keeps each tunnel's
 * state instead, refuses UP while the VPN permission is not held, and reports the bytes that a
 * test sets for a peer's public key as the device's counters; the test clears them.
 */
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.ConcurrentHashMap

@Implements(GoBackend::class)
class ShadowGoBackend {

    private lateinit var context: Context

    /** The config of each running tunnel, by name. */
    private val running = ConcurrentHashMap<String, Config>()

    @Implementation
    fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    fun getRunningTunnelNames(): Set<String> = running.keys.toSet()

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // TOGGLE counts as DOWN here; GoBackend flips the current state instead.
        val up = state == Tunnel.State.UP
        if (up && VpnService.prepare(context) != null) {
            throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
        }
        // Many tunnels may run at once here; GoBackend runs one at a time.
        if (up) running[tunnel.name] = config!! else running.remove(tunnel.name)
        return Tunnel.State.of(up).also { tunnel.onStateChange(it) }
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel) = Statistics().apply {
        running[tunnel.name]?.peers?.forEach { peer ->
            val (rx, tx) = counters[peer.publicKey] ?: (0L to 0L)
            add(peer.publicKey, rx, tx, 0)
        }
    }

    companion object {
        /** Received and sent bytes by peer public key, as the device counts them. */
        val counters = ConcurrentHashMap<Key, Pair<Long, Long>>()
    }
}
