package com.oblaria.microbus.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.HashSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ConnectivityWatcher — app-scoped, reactive network-availability signal.
 *
 * This watcher announces one signal:
 *
 * - [online] — a **validated**, internet-capable network is present
 *   (`NET_CAPABILITY_INTERNET` and `NET_CAPABILITY_VALIDATED`).
 *
 * The watcher makes no outbound network requests itself.
 *
 * Bind once at Application startup:
 *
 *     ConnectivityWatcher.bind(applicationContext)
 *
 * Then anywhere: `ConnectivityWatcher.online.collectAsState()` or
 * `ConnectivityWatcher.online.value`.
 */
object ConnectivityWatcher {
    private const val tag = "Connectivity"

    private val _online = MutableStateFlow(false)
    /** Live network-validated signal. Backed by `_online`. */
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /**
     * The flag is not synchronized, so bind should be called from one thread, such as Application
     * startup.
     */
    private var registered = false

    /** Tracks which networks currently report a VALIDATED internet-capable
     *  link. `online = true` iff this set is non-empty. */
    private val validated = HashSet<Network>()

    /** Idempotent bind to `ConnectivityManager`; second calls no-op.
     *  Seeds the state from the currently active network. */
    fun bind(context: Context) {
        if (registered) return
        registered = true
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager

        // With the request filtered to INTERNET and VALIDATED, callbacks only fire for networks
        // that already qualify, and update re-checks caps in case they were dropped.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        // Seed the initial state from whatever is active right now.
        cm.activeNetwork?.let { net ->
            cm.getNetworkCapabilities(net)?.let { caps -> update(net, caps) }
        }

        cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cm.getNetworkCapabilities(network)?.let { caps -> update(network, caps) }
            }

            override fun onLost(network: Network) {
                remove(network)
            }

            // The tracked set is left as it is here, and recompute only refreshes the flow from
            // it.
            override fun onUnavailable() {
                // Re-derive the signal from the tracked networks.
                recompute()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                update(network, caps)
            }
        })
    }

    // ---------- Internals ----------

    internal fun update(network: Network, caps: NetworkCapabilities) {
        val good =
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Network callbacks arrive on a ConnectivityManager thread while bind seeds from the
        // caller's thread, so all access to the set is locked.
        synchronized(validated) {
            // Losing a capability removes the network, so one degraded network does not hold
            // online true while others still count.
            if (good) validated.add(network) else validated.remove(network)
        }
        recompute()
    }

    internal fun remove(network: Network) {
        synchronized(validated) { validated.remove(network) }
        recompute()
    }

    internal fun recompute() {
        val isOnline = synchronized(validated) { validated.isNotEmpty() }
        // The log fires only on transitions, and assigning a StateFlow an equal value does not
        // emit.
        if (_online.value != isOnline) {
            Log.i(tag, if (isOnline) "online (validated)" else "offline")
        }
        _online.value = isOnline
    }
}
