/*
 * Maps one remote ad definition to the domain AdDefinitionTO by copying its area and size. Null
 * input maps to null.
 */
package cz.welnorex.ads.data.mapper;

import cz.welnorex.ads.data.api.entity.config.AdDefinitionRemote;
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO;

public final class AdDefinitionTOMapper implements IMapper<AdDefinitionRemote, AdDefinitionTO> {
    public static final AdDefinitionTOMapper INSTANCE = new AdDefinitionTOMapper();

    private AdDefinitionTOMapper() {
    }

    @Override
    public AdDefinitionRemote mapTo(AdDefinitionTO item) {
        return null;
    }

    @Override
    public AdDefinitionTO mapFrom(AdDefinitionRemote from) {
        if (from == null) {
            return null;
        }
        // Area and size are passed through with no defaults, so missing values reach the domain
        // object as they are.
        return new AdDefinitionTO(from.getArea(), from.getSize());
    }
}
