/*
 * Holds channel constants keyed by vendor code and resolves a code back to its constant.
 */
package com.evlarix.xbox.dynamic.core

enum class CHANNEL(val vendor: String) {

    // vendor
    OFFICIAL("61618"),
    DEFAULT("51688"),
    DY("23701"),
    KS("23802"),
    XHS("23902"),
    WY("24001"),
    YYB("25001");

    companion object {
        fun valueOfVendor(abbreviation: String): CHANNEL? {

            // Exact, case-sensitive match; null when no entry has that code.
            return CHANNEL.entries.find {
                it.vendor == abbreviation
            }

        }
    }
}
