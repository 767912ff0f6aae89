/*
 * Defines the three values a message status can take.
 */
package com.example.blackecho.data

enum class MessageStatus {
    SENT,
    PENDING,
    FAILED,
}
