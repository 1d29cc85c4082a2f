package cz.welnorex.ads.domain.datasource.config;

import cz.welnorex.ads.domain.datasource.IDataSource;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;

import app.summary.TicketSummaryData;

/**
 * Parameterised with TicketSummaryData and AdConfigTO, the reverse order of the save source.
 */
public abstract class ISimpleAdConfigDataSource extends IDataSource<TicketSummaryData, AdConfigTO> {
}
