package cz.welnorex.ads.domain.datasource.config;

import cz.welnorex.ads.domain.datasource.IDataSource;
import cz.welnorex.ads.domain.entity.Result;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;

/**
 * Parameterised with the app id (flavour) and the fetched config.
 */
public abstract class IAdConfigDataSource extends IDataSource<String, Result<AdConfigTO>> {
}
