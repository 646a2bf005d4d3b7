/*
 * Lets event receivers fetch a request's tags by class, typed by the class asked for.
 */
package com.heytap.common.event

/**
 * Gives the tag of the requested type that the caller attached to a request, or null.
 */
interface TagProvider {
    fun <T> getTag(type: Class<out T>): T?
}
