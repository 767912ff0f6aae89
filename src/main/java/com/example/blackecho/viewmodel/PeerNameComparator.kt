package com.example.blackecho.viewmodel

import com.example.blackecho.network.WebSocketService

import kotlin.comparisons.compareValues

/**
 * Orders peers by their name, ignoring case.
 */
class PeerNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as WebSocketService.Peer).name.lowercase(), (b as WebSocketService.Peer).name.lowercase())
    }
}
