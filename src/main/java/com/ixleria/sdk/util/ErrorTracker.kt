/*
 * Reports messages and extra values to Sentry. addExtra sets a value on the current scope, so
 * later events carry it too. send builds a single event with its own message, level, logger name
 * taken from the class, per-event extras and an optional exception.
 */
package com.ixleria.sdk.util

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

object ErrorTracker {

    fun addExtra(key: String, value: String) {
        Sentry.setExtra(key, value)
    }

    fun send(
        clazz: Class<*>,
        message: String,
        level: SentryLevel = SentryLevel.ERROR,
        extras: Map<String, String> = emptyMap(),
        exception: Throwable? = null,
    ) {
        val event = SentryEvent(exception)
        event.message = Message().also { it.message = message }
        event.level = level
        event.logger = clazz.name
        extras.forEach { (key, value) -> event.setExtra(key, value) }
        Sentry.captureEvent(event)
    }
}
