/*
 * Keeps one random view id from 0 to 9999999 for each screen id in a shared map.
 */
package cz.welnorex.ads

import java.util.HashMap
import kotlin.math.floor

internal object AdViewHolder {
    var screenViewIdMap = HashMap<String, Int>()

    fun viewIdForScreenId(pageId: String, forceNew: Boolean): Int {
        if(!screenViewIdMap.containsKey(pageId)) {
            screenViewIdMap[pageId] = floor(Math.random() * 1E07).toInt()
        }
        // With forceNew, the stored id is skipped and a fresh random id is returned without being
        // saved.
        return (if(forceNew) null else screenViewIdMap[pageId])
            ?: floor(Math.random() * 1E07).toInt()
    }
}
