package cz.welnorex.ads.domain.datasource.config;

import cz.welnorex.ads.domain.datasource.IDataSource;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;

import kotlin.Unit;

/**
 * Parameterised with Unit and AdConfigTO, the reverse order of the save source.
 */
public abstract class ISimpleAdConfigDataSource extends IDataSource<Unit, AdConfigTO> {
}
