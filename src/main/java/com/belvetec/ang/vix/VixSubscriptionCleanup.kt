package com.belvetec.ang.vix

import android.util.Log
import com.belvetec.ang.handler.MmkvManager

object VixSubscriptionCleanup {

    private const val TAG = "VixSubCleanup"

    /** Returns the GUIDs of every subscription the user currently has. */
    fun snapshotSubIds(): Set<String> {
        return try {
            // A storage read error gives an empty set instead of throwing.
            MmkvManager.decodeSubscriptions().map { it.guid }.toSet()
        } catch (t: Throwable) {
            Log.w(TAG, "snapshot failed", t)
            emptySet()
        }
    }

    /** Returns subs that exist now but not in [before]. */
    fun freshSubIds(before: Set<String>): Set<String> {
        return try {
            val now = MmkvManager.decodeSubscriptions().map { it.guid }.toSet()
            // For example, before {a, b} and now {b, c} gives {c}. Subscriptions that were removed
            // never appear here.
            now.minus(before)
        } catch (t: Throwable) {
            Log.w(TAG, "diff failed", t)
            emptySet()
        }
    }

    /**
     * Returns the GUIDs of every stored subscription whose URL matches
     * [url] (trimmed compare).
     */
    fun subIdsForUrl(url: String): Set<String> {
        return try {
            val needle = url.trim()
            MmkvManager.decodeSubscriptions()
                .filter { it.subscription.url.trim() == needle }
                .map { it.guid }
                .toSet()
        } catch (t: Throwable) {
            Log.w(TAG, "url lookup failed", t)
            emptySet()
        }
    }

    /** A candidate is usable when it resolves to a concrete endpoint. */
    fun isRoutable(guid: String): Boolean {
        val item = MmkvManager.decodeServerConfig(guid) ?: return false
        val host = item.server?.trim().orEmpty()
        val port = item.serverPort?.trim()?.toIntOrNull() ?: 0
        // The port must parse as a number above 1. A missing or non-numeric port becomes 0 and
        // fails.
        if (host.isEmpty() || port <= 1) return false
        val bogusHosts = setOf("0.0.0.0", "127.0.0.1", "::", "::1")
        // Wildcard and loopback addresses are rejected as endpoints.
        if (host in bogusHosts) return false
        // Reject profiles whose password is the all-zero UUID.
        return item.password?.trim() != "00000000-0000-0000-0000-000000000000"
    }

    /**
     * Guarantees the selected server is usable, switching to the first
     * routable candidate when the current pick is broken.
     *
     * Returns true when nothing blocks a connection.
     */
    fun ensureRoutableSelection(): Boolean {
        return try {
            val selected = MmkvManager.getSelectServer()
            // A stored selection that is still routable is kept as it is.
            if (!selected.isNullOrEmpty() && isRoutable(selected)) return true

            // The first routable server in stored list order wins.
            val fallback = MmkvManager.decodeAllServerList().firstOrNull { isRoutable(it) }
            if (fallback == null) {
                Log.w(TAG, "no routable server available")
                return false
            }
            MmkvManager.setSelectServer(fallback)
            Log.i(TAG, "selection repaired: was '$selected', now '$fallback'")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "selection check failed", t)
            // On a read error this returns true, so an exception here never blocks connecting.
            true
        }
    }

    /**
     * Deletes every subscription + server whose subid is NOT in [keep].
     * Also re-points the active-server selection when it is not one of
     * the routable kept servers.
     *
     * Returns how many subscriptions and servers were removed.
     */
    fun keepOnly(keep: Set<String>): Int {
        if (keep.isEmpty()) return 0  // never wipe everything

        // Only prune when the kept subscriptions provide at least one
        // routable server; otherwise the existing profiles stay.
        val freshServers = try {
            // A read error stops the method here, before anything is deleted.
            keep.flatMap { MmkvManager.decodeServerList(it) }
                .filter { isRoutable(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "cannot read servers of fresh subscription", t)
            return 0
        }
        if (freshServers.isEmpty()) {
            Log.w(TAG, "fresh subscription has no routable server, skipping cleanup")
            return 0
        }

        var removed = 0
        try {
            // Drop subscriptions not in [keep] together with their servers.
            MmkvManager.decodeSubscriptions()
                .map { it.guid }
                .filter { it !in keep }
                .forEach { id ->
                    MmkvManager.removeServerViaSubid(id)
                    MmkvManager.removeSubscription(id)
                    // Only the subscription is counted here. Servers removed through
                    // removeServerViaSubid are not added to removed.
                    removed++
                }

            // Catch-all sweep: anything still in the server list whose
            // owner subid is not in [keep]. Covers manually-imported
            // profiles that were never tied to a subscription.
            MmkvManager.decodeAllServerList().toList().forEach { guid ->
                val sub = MmkvManager.decodeServerConfig(guid)?.subscriptionId ?: ""
                if (sub !in keep) {
                    MmkvManager.removeServer(guid)
                    removed++
                }
            }

            // Point the selection at the first routable kept server
            // unless it already is one.
            val currentSelected = MmkvManager.getSelectServer()
            // freshServers was collected before any deletion and was checked to be non-empty, so
            // first() cannot throw here.
            if (currentSelected.isNullOrEmpty() || currentSelected !in freshServers) {
                MmkvManager.setSelectServer(freshServers.first())
            }
        } catch (t: Throwable) {
            // A failure partway through leaves earlier deletions in place, and removed still
            // counts them.
            Log.w(TAG, "cleanup failed", t)
        }

        if (removed > 0) Log.i(TAG, "removed $removed stale profile(s)/subscription(s)")
        // Returns 0 on every skip path above as well as when nothing was stale.
        return removed
    }
}
