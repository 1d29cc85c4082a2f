package cz.welnorex.ads.domain.datasource.ad;

import cz.welnorex.ads.domain.datasource.IDataSource;

import java.util.List;

import app.summary.TicketSummaryData;

/**
 * Data source parameterised with a string list and TicketSummaryData.
 */
public abstract class IImpressionsPingDataSource extends IDataSource<List<? extends String>, TicketSummaryData> {
}
