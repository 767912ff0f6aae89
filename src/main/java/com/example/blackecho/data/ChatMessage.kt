package com.example.blackecho.data

data class ChatMessage(
    val id: String,
    val content: String,
    val timestamp: Long,
    val senderId: String,
    val senderDisplayName: String? = null,
    val isOwnMessage: Boolean,
    val channelId: String = "GLOBAL",
    val channelName: String = "GLOBAL",
    var isRead: Boolean = false,
    var readTimestamp: Long? = null,
    val audioContent: String? = null,
    val status: MessageStatus = MessageStatus.SENT,
    val readers: Set<String> = emptySet(),
    
    var expirationStartTimestamp: Long? = null
) {
    /**
     * A read message with no expirationStartTimestamp never expires, and readTimestamp plays no
     * part in either check.
     */
    fun shouldBeDeleted(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Both timestamps must be epoch milliseconds to compare with System.currentTimeMillis().
        val unreadExpirationTime = 30 * 60 * 1000L // 30分
        val readExpirationTime = 30 * 1000L // 30秒
        
        // 初回配信から30分経った未読メッセージ
        if (!isRead && (currentTime - timestamp) >= unreadExpirationTime) {
            return true
        }
        
        // 消去開始時刻から30秒経ったメッセージ
        val lastExpirationStartTimestamp = expirationStartTimestamp
        // The var property is copied to a local so Kotlin can smart-cast it to non-null.
        if (lastExpirationStartTimestamp != null) {
            val timeSinceRead = currentTime - lastExpirationStartTimestamp
            if (timeSinceRead >= readExpirationTime) {
                return true
            }
        }
        
        return false
    }
}
