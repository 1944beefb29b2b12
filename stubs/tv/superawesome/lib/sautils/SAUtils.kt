// Stand-in for the SuperAwesome SDK (not served): its utility.
package tv.superawesome.lib.sautils

import kotlin.random.Random

object SAUtils {
    fun randomNumberBetween(min: Int, max: Int) = Random.nextInt(min, max + 1)
}
