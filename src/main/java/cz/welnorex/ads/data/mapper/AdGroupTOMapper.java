/*
 * Converts a remote ad group into the domain AdGroupTO. It copies the name and unit ids, defaults
 * the branding flag and maps each nested definition through AdDefinitionTOMapper.
 * AdConfigRemoteTOMapper calls it once per group.
 */
package cz.welnorex.ads.data.mapper;

import cz.welnorex.ads.data.api.entity.config.AdDefinitionRemote;
import cz.welnorex.ads.data.api.entity.config.AdGroupRemote;
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO;
import cz.welnorex.ads.domain.entity.config.AdGroupTO;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AdGroupTOMapper implements IMapper<AdGroupRemote, AdGroupTO> {
    public static final AdGroupTOMapper INSTANCE = new AdGroupTOMapper();

    private AdGroupTOMapper() {
    }

    @Override
    public AdGroupRemote mapTo(AdGroupTO item) {
        return null;
    }

    @Override
    public AdGroupTO mapFrom(AdGroupRemote from) {
        List<AdDefinitionTO> list;
        // Null input returns null, which the config mapper then stores as a null list element.
        if (from == null) {
            return null;
        }

        String name = from.getName();
        String adUnitId = from.getAdUnitId();
        String adManagerUnitId = from.getAdManagerUnitId();
        String mainPositionAdId = from.getMainPositionAdId();
        Boolean isMainPositionBranding = from.isMainPositionBranding();
        // A missing branding flag defaults to true. For example, a group without the field maps to
        // mainPositionBranding true.
        boolean mainPositionBranding = isMainPositionBranding != null ? isMainPositionBranding.booleanValue() : true;
        List<AdDefinitionRemote> group = from.getGroup();

        if (group != null) {
            AdDefinitionTOMapper mapper = AdDefinitionTOMapper.INSTANCE;
            // Presizes the list to the definition count, or to 10 when the input is not a
            // Collection.
            list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(group, 10));
            for (AdDefinitionRemote adDefinitionRemote : group) {
                list.add(mapper.mapFrom(adDefinitionRemote));
            }
        }
        else {
            // A missing definition list stays null rather than becoming empty.
            list = null;
        }

        return new AdGroupTO(name, adUnitId, adManagerUnitId, mainPositionAdId, mainPositionBranding, list);
    }
}
