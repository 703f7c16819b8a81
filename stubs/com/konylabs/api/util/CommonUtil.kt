// Stand-in for the app runtime's CommonUtil.
package com.konylabs.api.util

object CommonUtil {
    /** The value as a Boolean where it is one, else null. */
    @JvmStatic
    fun getStrictBooleanValue(value: Any?): Boolean? = value as? Boolean
}
