/*
 * Creates connection-related objects of one type from a ParcelReader, with the type fixed by the
 * kind given at construction. read builds a single instance by passing the reader to that type's
 * constructor, and newArray allocates an empty array of the same element type, so one factory
 * instance serves exactly one type. Kinds 0 to 28 each select a listed type in the same order in
 * both methods, and any other value falls to CrwsSearchConnectionsResult.
 */
package cz.aldetor.cpsk.crws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class ConnectionsSerializerFactory extends ApiCreator
{
  /**
   * Selector for both switches, final so an instance never changes type. Example: kind 3 makes
   * read return a CrwsConnectionListInfo and newArray a CrwsConnectionListInfo array, while kind
   * 29 or -1 reach the default branch.
   */
  public final int kind;
  
  /**
   * Accepts any int without a range check; the choice only takes effect when read or newArray
   * runs.
   */
  public ConnectionsSerializerFactory(final int kind)
  {
    super();
    this.kind = kind;
  }
  
  /**
   * The factory reads nothing itself; the chosen constructor consumes the reader, so how much data
   * is taken depends on that type alone.
   */
  @Override
  public final Object read(final ParcelReader e)
  {
    // Case numbers here must match those in newArray one for one; if they drift, an object built
    // here would not fit the array built there and storing it throws ArrayStoreException.
    switch(kind)
    {
    case 0:
      return new CrwsConnections.ConnectionParmsInfo(e);
    case 1:
      return new CrwsConnections.CrwsClientInfo(e);
    case 2:
      return new CrwsConnections.CrwsConnectionInfo(e);
    case 3:
      return new CrwsConnections.CrwsConnectionListInfo(e);
    case 4:
      return new CrwsConnections.CrwsConnectionTrainAlternativesInfo(e);
    case 5:
      return new CrwsConnections.CrwsConnectionTrainInfo(e);
    case 6:
      return new CrwsConnections.CrwsDayDelayHistoryInfo(e);
    case 7:
      return new CrwsConnections.CrwsDelayHistoryInfo(e);
    case 8:
      return new CrwsConnections.CrwsGetConnectionAuxDescParam(e);
    case 9:
      return new CrwsConnections.CrwsGetConnectionAuxDescResult(e);
    case 10:
      return new CrwsConnections.CrwsGetConnectionParam(e);
    case 11:
      return new CrwsConnections.CrwsGetConnectionResult(e);
    case 12:
      return new CrwsConnections.CrwsGetConnectionTrainAlternativesParam(e);
    case 13:
      return new CrwsConnections.CrwsGetConnectionTrainAlternativesResult(e);
    case 14:
      return new CrwsConnections.CrwsGetConnectionTrainParam(e);
    case 15:
      return new CrwsConnections.CrwsGetConnectionTrainResult(e);
    case 16:
      return new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(e);
    case 17:
      return new CrwsConnections.CrwsGetConnectionWithPriceRequestResult(e);
    case 18:
      return new CrwsConnections.CrwsGetConnectionsPageParam(e);
    case 19:
      return new CrwsConnections.CrwsGetConnectionsPageResult(e);
    case 20:
      return new CrwsConnections.CrwsLinkHintInfo(e);
    case 21:
      return new CrwsConnections.CrwsMapConnectionAuxDescParam(e);
    case 22:
      return new CrwsConnections.CrwsMapConnectionAuxDescResult(e);
    case 23:
      return new CrwsConnections.CrwsMapConnectionTrainAuxDescParam(e);
    case 24:
      return new CrwsConnections.CrwsMapConnectionTrainAuxDescResult(e);
    case 25:
      return new CrwsConnections.CrwsPriceInfo(e);
    case 26:
      return new CrwsConnections.CrwsRecommendedCoachInfo(e);
    case 27:
      return new CrwsConnections.CrwsSearchConnectionInfo(e);
    case 28:
      return new CrwsConnections.CrwsSearchConnectionsParam(e);
    // Catches every kind not listed, so an unknown kind does not throw but builds this type and
    // lets its constructor consume the reader.
    default:
      return new CrwsConnections.CrwsSearchConnectionsResult(e);
    }
  }
  
  /**
   * Returns an array of count null slots typed to the element type read builds; a negative count
   * throws NegativeArraySizeException.
   */
  @Override
  public final Object[] newArray(final int count)
  {
    switch(kind)
    {
    case 0:
      return new CrwsConnections.ConnectionParmsInfo[count];
    case 1:
      return new CrwsConnections.CrwsClientInfo[count];
    case 2:
      return new CrwsConnections.CrwsConnectionInfo[count];
    case 3:
      return new CrwsConnections.CrwsConnectionListInfo[count];
    case 4:
      return new CrwsConnections.CrwsConnectionTrainAlternativesInfo[count];
    case 5:
      return new CrwsConnections.CrwsConnectionTrainInfo[count];
    case 6:
      return new CrwsConnections.CrwsDayDelayHistoryInfo[count];
    case 7:
      return new CrwsConnections.CrwsDelayHistoryInfo[count];
    case 8:
      return new CrwsConnections.CrwsGetConnectionAuxDescParam[count];
    case 9:
      return new CrwsConnections.CrwsGetConnectionAuxDescResult[count];
    case 10:
      return new CrwsConnections.CrwsGetConnectionParam[count];
    case 11:
      return new CrwsConnections.CrwsGetConnectionResult[count];
    case 12:
      return new CrwsConnections.CrwsGetConnectionTrainAlternativesParam[count];
    case 13:
      return new CrwsConnections.CrwsGetConnectionTrainAlternativesResult[count];
    case 14:
      return new CrwsConnections.CrwsGetConnectionTrainParam[count];
    case 15:
      return new CrwsConnections.CrwsGetConnectionTrainResult[count];
    case 16:
      return new CrwsConnections.CrwsGetConnectionWithPriceRequestParam[count];
    case 17:
      return new CrwsConnections.CrwsGetConnectionWithPriceRequestResult[count];
    case 18:
      return new CrwsConnections.CrwsGetConnectionsPageParam[count];
    case 19:
      return new CrwsConnections.CrwsGetConnectionsPageResult[count];
    case 20:
      return new CrwsConnections.CrwsLinkHintInfo[count];
    case 21:
      return new CrwsConnections.CrwsMapConnectionAuxDescParam[count];
    case 22:
      return new CrwsConnections.CrwsMapConnectionAuxDescResult[count];
    case 23:
      return new CrwsConnections.CrwsMapConnectionTrainAuxDescParam[count];
    case 24:
      return new CrwsConnections.CrwsMapConnectionTrainAuxDescResult[count];
    case 25:
      return new CrwsConnections.CrwsPriceInfo[count];
    case 26:
      return new CrwsConnections.CrwsRecommendedCoachInfo[count];
    case 27:
      return new CrwsConnections.CrwsSearchConnectionInfo[count];
    case 28:
      return new CrwsConnections.CrwsSearchConnectionsParam[count];
    // Mirrors the default in read, keeping both methods on the same type for unlisted kinds.
    default:
      return new CrwsConnections.CrwsSearchConnectionsResult[count];
    }
  }
}
