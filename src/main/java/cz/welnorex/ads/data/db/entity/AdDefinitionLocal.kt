/*
 * One ad definition row; group_name and position together form the key, so each position in a
 * group holds one row.
 */
package cz.welnorex.ads.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["group_name", "position"])
public data class AdDefinitionLocal(
  public val area: String,
  public val size: String?,
  @ColumnInfo(name = "group_name")
  public val groupName: String,
  public val position: Int,
)
