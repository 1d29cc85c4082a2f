/*
 * Converts the remote ad config response into the domain AdConfigTO. Server name, site name,
 * provider and passback try are copied as they are, and the unique view id flag gets a default.
 * Each ad group is delegated to AdGroupTOMapper.
 */
package cz.welnorex.ads.data.mapper;

import cz.welnorex.ads.data.api.entity.config.AdConfigDataRemote;
import cz.welnorex.ads.data.api.entity.config.AdConfigRemote;
import cz.welnorex.ads.data.api.entity.config.AdGroupRemote;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;
import cz.welnorex.ads.domain.entity.config.AdGroupTO;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AdConfigRemoteTOMapper implements IMapper<AdConfigRemote, AdConfigTO> {
    /**
     * Shared instance; the constructor is private, so callers use this.
     */
    public static final AdConfigRemoteTOMapper INSTANCE = new AdConfigRemoteTOMapper();

    private AdConfigRemoteTOMapper() {
    }

    @Override
    public AdConfigRemote mapTo(AdConfigTO item) {
        return null;
    }

    @Override
    public AdConfigTO mapFrom(AdConfigRemote from) {
        List<AdGroupTO> list;
        // A null response or null config data yields null rather than a partially filled object.
        if (from == null) {
            return null;
        }
        AdConfigDataRemote config = from.getAdConfigDataRemote();
        if (config == null) {
            return null;
        }

        String serverName = config.getServerName();
        String siteName = config.getSiteName();
        Integer addProvider = config.getAddProvider();
        Integer passbackTry = config.getPassbackTry();
        Boolean viewId = config.getUniqueViewIdForPlacement();
        // A missing flag defaults to true, so a config without it gets unique view ids per
        // placement.
        boolean uniqueViewIdForPlacement = viewId != null ? viewId.booleanValue() : true;
        List<AdGroupRemote> adGroups = config.getAdGroups();

        if (adGroups != null) {
            AdGroupTOMapper mapper = AdGroupTOMapper.INSTANCE;
            // Presizes the list to the group count, or to 10 when the input is not a Collection.
            list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(adGroups, 10));
            for (AdGroupRemote adGroupRemote : adGroups) {
                // A null entry in the remote list becomes a null element here, because
                // AdGroupTOMapper returns null for null input.
                list.add(mapper.mapFrom(adGroupRemote));
            }
        }
        else {
            // A missing group list stays null instead of becoming empty, so consumers must tell
            // the two apart.
            list = null;
        }

        return new AdConfigTO(serverName, siteName, addProvider, passbackTry, uniqueViewIdForPlacement, list);
    }
}
