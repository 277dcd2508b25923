package com.qualcomm.snapdragon.spaces.hostcontroller.util

/**
 * Supported display modes.
 */
enum class DisplayMode {

    DARK,
    LIGHT,
    AUTO;

    companion object {
        /**
         * Returns the {@code DisplayMode} given its integer representation
         *
         * @param value
         *      Integer representation for the desired {@code DisplayMode}.
         */
        fun fromInt(value: Int): DisplayMode =
            when (value) {
                // Any value other than 0 or 1, including negatives, maps to AUTO, so unexpected
                // stored values never fail.
                0 -> DARK
                1 -> LIGHT
                else -> AUTO
            }

        /**
         * Returns the integer representation of a {@code DisplayMode} instance.
         *
         * @param displayMode
         *      {@code DisplayMode} instance to use.
         * @return
         *      The integer representation of the specified {@code DisplayMode} instance.
         */
        fun toInt(displayMode: DisplayMode): Int =
            when (displayMode) {
                // Keep these the inverse of fromInt; 2 reaches AUTO only through its else branch.
                DARK -> 0
                LIGHT -> 1
                AUTO -> 2
            }
    }
}
