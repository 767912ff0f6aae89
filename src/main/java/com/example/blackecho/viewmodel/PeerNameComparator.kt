/*
 * Lowercases both names before comparing, so Alice and alice compare as equal and return 0.
 */
package com.example.blackecho.viewmodel

import com.example.blackecho.network.WebSocketService

/**
 * Orders peers by their name, ignoring case.
 */
class PeerNameComparator : Comparator<WebSocketService.Peer> {
    override fun compare(a: WebSocketService.Peer, b: WebSocketService.Peer): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
