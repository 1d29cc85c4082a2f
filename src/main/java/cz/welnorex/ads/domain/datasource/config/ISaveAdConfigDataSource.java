package cz.welnorex.ads.domain.datasource.config;

import cz.welnorex.ads.domain.datasource.IDataSource;
import cz.welnorex.ads.domain.entity.Result;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;

import kotlin.Unit;

/**
 * Parameterised with AdConfigTO and a Result wrapping Unit.
 */
public abstract class ISaveAdConfigDataSource extends IDataSource<AdConfigTO, Result<Unit>> {
}
