/*
 * Ad fields parsed by Gson are nullable, and isValid requires every field, including a dimensions
 * list.
 */
package cz.welnorex.ads.data.api.entity.ads

import com.google.gson.annotations.SerializedName

data class AdWideSquareData(
    @SerializedName("link") val link: String?,
    @SerializedName("obrazek") val obrazek: String?,
    @SerializedName("rozmery") val rozmery: List<Int?>?,
    @SerializedName("area") val area: String?,
    @SerializedName("fcid") val fcid: String?
) : AdData() {
    override fun isValid(): Boolean {
        // rozmery needs at least two entries, with non-null first and second values: [300, 250]
        // passes, but [300, null] or [300] fails. Later entries are not checked.
        return link != null && obrazek != null && rozmery!= null && rozmery.size >= 2
                && rozmery[0] != null && rozmery[1] != null && area != null && fcid != null
    }
}
