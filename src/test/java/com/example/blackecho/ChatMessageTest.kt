package com.example.blackecho

import com.example.blackecho.data.ChatMessage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a message is deleted: 30 min after it was sent while unread, 30 s after its expiry starts. */
class ChatMessageTest {
    private val now get() = System.currentTimeMillis()
    private fun message(sentAgo: Long, isRead: Boolean = false, expiryStartedAgo: Long? = null) = ChatMessage(
        id = "m", content = "x", timestamp = now - sentAgo, senderId = "s", isOwnMessage = false,
        isRead = isRead, expirationStartTimestamp = expiryStartedAgo?.let { now - it }
    )

    @Test fun unreadMessagesLiveThirtyMinutes() {
        assertFalse(message(sentAgo = 29 * 60_000L).shouldBeDeleted())
        assertTrue(message(sentAgo = 30 * 60_000L).shouldBeDeleted())
    }

    @Test fun readMessagesLiveThirtySecondsFromTheStartOfTheirExpiry() {
        assertFalse(message(sentAgo = 40 * 60_000L, isRead = true).shouldBeDeleted())
        assertFalse(message(sentAgo = 60_000L, isRead = true, expiryStartedAgo = 29_000L).shouldBeDeleted())
        assertTrue(message(sentAgo = 60_000L, isRead = true, expiryStartedAgo = 30_000L).shouldBeDeleted())
    }
}
