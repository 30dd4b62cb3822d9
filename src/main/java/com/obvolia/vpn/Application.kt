/*
 * Builds the one TunnelManager over a GoBackend when the process starts and hands it out
 * statically; asking before onCreate throws.
 */
package com.obvolia.vpn

import com.obvolia.vpn.model.TunnelManager
import com.wireguard.android.backend.GoBackend

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        tunnelManager = TunnelManager(GoBackend(applicationContext), applicationContext)
    }

    companion object {
        private lateinit var tunnelManager: TunnelManager

        fun getTunnelManager() = tunnelManager
    }
}
