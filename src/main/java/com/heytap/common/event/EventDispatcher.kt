/*
 * One method receives every event with its type, the request's tags and any event-specific
 * arguments.
 */
package com.heytap.common.event

import com.heytap.common.EventType

/**
 * Receives the HTTP client's events; handed in by the library's caller.
 */
interface EventDispatcher {
    fun dispatch(type: EventType, tags: TagProvider, vararg args: Any)
}
