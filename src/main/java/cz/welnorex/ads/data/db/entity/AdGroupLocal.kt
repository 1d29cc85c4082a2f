/*
 * One ad group row keyed by name; both unit ids may be null, and the branding flag is stored as an
 * integer.
 */
package cz.welnorex.ads.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
public data class AdGroupLocal(
  @PrimaryKey
  public val name: String,
  @ColumnInfo(name = "ad_unit_id")
  public val adUnitId: String?,
  @ColumnInfo(name = "main_ad_unit_id")
  public val mainAdUnitId: String?,
  @ColumnInfo(name = "main_position_branding")
  public val mainPositionBranding: Boolean,
)
