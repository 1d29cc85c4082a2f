package cz.welnorex.ads.domain.datasource.ad;

import cz.welnorex.ads.domain.datasource.IDataSource;

import java.util.List;

import kotlin.Unit;

/**
 * Data source parameterised with a string list and Unit.
 */
public abstract class IImpressionsPingDataSource extends IDataSource<List<? extends String>, Unit> {
}
