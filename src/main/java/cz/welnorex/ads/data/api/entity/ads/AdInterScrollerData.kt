/*
 * Ad fields parsed by Gson are all nullable, and isValid accepts the data only when all four
 * fields are present.
 */
package cz.welnorex.ads.data.api.entity.ads

import com.google.gson.annotations.SerializedName

data class AdInterScrollerData(
    @SerializedName("link") val link: String?,
    @SerializedName("obrazek") val obrazek: String?,
    @SerializedName("vyska") val vyska: Double?,
    @SerializedName("area") val area: String?,
) : AdData() {
    override fun isValid(): Boolean {
        return link != null && obrazek != null && vyska != null && area != null
    }
}
