/*
 * Data access contract for stored ad definitions: look one up by group name and order, count per
 * group, insert a list and delete.
 */
package cz.welnorex.ads.data.db.dao;

import cz.welnorex.ads.data.db.entity.AdDefinitionLocal;

import java.util.List;

public interface AdDefinitionDao {

    AdDefinitionLocal getAdDefinitionByGroupNameAndOrder(String groupName, int orderAsc);

    void delete();

    void insertAdDefinition(List<AdDefinitionLocal> adDefinition);

    int getAdDefinitionsCountByGroup(String groupName);
}
