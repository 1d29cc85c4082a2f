package cz.welnorex.ads.presentation.ui

import android.content.Context

/**
 * Screen width in dp.
 */
internal fun Context.screenWidthDp(): Float =
    resources.displayMetrics.let { it.widthPixels / it.density }

/**
 * Screen height in dp.
 */
internal fun Context.screenHeightDp(): Float =
    resources.displayMetrics.let { it.heightPixels / it.density }
