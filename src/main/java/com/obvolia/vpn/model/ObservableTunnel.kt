/*
 * A Tunnel whose state the backend sets through onStateChange; its suspend methods hand it back to
 * the owning TunnelManager, which does the backend work on the IO dispatcher.
 */
package com.obvolia.vpn.model

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

class ObservableTunnel(
    private val manager: TunnelManager,
    private val name: String,
    val config: Config,
    state: Tunnel.State
) : Tunnel {

    var state = state
        private set

    override fun getName() = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    suspend fun setStateAsync(state: Tunnel.State) = manager.setTunnelState(this, state)

    suspend fun getStatisticsAsync() = manager.getTunnelStatistics(this)
}
