/*
 * Pairs one ad group row with every AdDefinitionLocal row whose group_name equals that group's
 * name.
 */
package cz.welnorex.ads.data.db.entity

import androidx.room.Embedded
import androidx.room.Relation

public data class AdGroupDefinitionLocal(
  @Embedded
  public val adGroup: AdGroupLocal,
  @Relation(
    parentColumn = "name",
    entityColumn = "group_name",
  )
  public val adGroups: List<AdDefinitionLocal>,
)
