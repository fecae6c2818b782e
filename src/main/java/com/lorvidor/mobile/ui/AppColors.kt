/*
 * Holds the app's fixed palette as opaque packed ARGB ints from Color.rgb: navy backgrounds and
 * panels, cyan accents, and text, muted and error colors.
 */
package com.lorvidor.mobile.ui

import android.graphics.Color

/**
 * App palette: dark navy backgrounds and panels with cyan accents.
 */
object AppColors {
    val navy = Color.rgb(4, 12, 30)
    val navyTop = Color.rgb(12, 14, 45)
    val navy2 = Color.rgb(8, 24, 56)
    val panel = Color.rgb(14, 38, 88)
    val panel2 = Color.rgb(18, 52, 110)
    /**
     * Same RGB value as cyan below.
     */
    val border = Color.rgb(48, 213, 255)
    val borderFocus = Color.rgb(140, 240, 255)
    val cyan = Color.rgb(48, 213, 255)
    val cyanSoft = Color.rgb(104, 225, 255)
    val cyanGradEnd = Color.rgb(0, 80, 200)
    val text = Color.rgb(244, 248, 255)
    val muted = Color.rgb(159, 179, 209)
    val error = Color.rgb(255, 107, 107)
}
