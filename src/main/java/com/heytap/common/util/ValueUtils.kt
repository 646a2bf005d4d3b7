/*
 * Turns a null String into the empty string and a null Int into 0.
 */
package com.heytap.common.util

object ValueUtils {

    fun toNonNullString(value: String?): String = value ?: ""

    fun toNonNullInt(value: Int?): Int = value ?: 0
}
