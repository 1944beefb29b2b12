/*
 * Formats a price with four decimals and a dot, for example 1.5 gives "1.5000".
 */
package com.cleversolutions.internal

import java.util.Locale

object PriceFormatter {
    fun format(price: Double): String = String.format(Locale.US, "%.4f", price)
}
