/*
 * Creates timetable objects of one type from a ParcelReader, the type picked by the kind fixed at
 * construction. The types span price sections, delay queries and train positions, departure tables
 * and train data, passenger types, places and resource requests, with the exception type as the
 * fallback. read passes the reader to the chosen constructor and newArray allocates an empty array
 * of that same type; kinds 0 to 28 map to listed types in the same order in both, and every other
 * value goes to CrwsRestrictions.CrwsException.
 */
package cz.aldetor.cpsk.crws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class CrwsSerializerFactory extends ApiCreator
{
  /**
   * Selector for both switches, final for the instance's life. Example: kind 7 gives
   * CrwsDepartures.CrwsDepartureTrain and its array, and kind 40 gives
   * CrwsRestrictions.CrwsException.
   */
  public final int kind;
  
  /**
   * Accepts any int without a range check; the choice only takes effect when read or newArray
   * runs.
   */
  public CrwsSerializerFactory(final int kind)
  {
    super();
    this.kind = kind;
  }
  
  /**
   * Builds one object by letting the chosen constructor consume the reader; the factory itself
   * takes nothing from it.
   */
  @Override
  public final Object read(final ParcelReader e)
  {
    // The case numbers must pair one for one with those in newArray, or an object from read would
    // not fit the array from newArray and storing it throws ArrayStoreException.
    switch(kind)
    {
    case 0:
      return new CrwsConnections.CrwsSectionPriceInfo(e);
    case 1:
      return new CrwsConnections.CrwsSubsectionPriceInfo(e);
    case 2:
      return new CrwsDelay.CrwsDelayQueryParam(e);
    case 3:
      return new CrwsDelay.CrwsDelayQueryResult(e);
    case 4:
      return new CrwsDelay.CrwsTrainPositionCore(e);
    case 5:
      return new CrwsDelay.CrwsTrainPositionInfo(e);
    case 6:
      return new CrwsDepartures.CrwsDepartureTableInfo(e);
    case 7:
      return new CrwsDepartures.CrwsDepartureTrain(e);
    case 8:
      return new CrwsDepartures.CrwsGetTrainDataParam(e);
    case 9:
      return new CrwsDepartures.CrwsGetTrainDataResult(e);
    case 10:
      return new CrwsDepartures.CrwsMapTrainDataAuxDescParam(e);
    case 11:
      return new CrwsDepartures.CrwsMapTrainDataAuxDescResult(e);
    case 12:
      return new CrwsDepartures.CrwsSearchDepartureTableParam(e);
    case 13:
      return new CrwsDepartures.CrwsSearchDepartureTableResult(e);
    case 14:
      return new CrwsPassengerTypes.CrwsGetPassengerTypeListInfo(e);
    case 15:
      return new CrwsPassengerTypes.CrwsGetPassengerTypeListParam(e);
    case 16:
      return new CrwsPassengerTypes.CrwsGetPassengerTypeListResult(e);
    case 17:
      return new CrwsPassengerTypes.CrwsPassengerTypesInfo(e);
    case 18:
      return new CrwsPassengerTypes.CrwsReductionsInfo(e);
    case 19:
      return new CrwsPlaces.CrwsGlobalListItemInfo(e);
    case 20:
      return new CrwsPlaces.CrwsObjectName(e);
    case 21:
      return new CrwsPlaces.CrwsObjectsInfo(e);
    case 22:
      return new CrwsPlaces.CrwsTimetableObjectInfo(e);
    case 23:
      return new CrwsResources.CrwsCheckOfflineDataUpdateParam(e);
    case 24:
      return new CrwsResources.CrwsCheckOfflineDataUpdateResult(e);
    case 25:
      return new CrwsResources.CrwsGetConditionsParam(e);
    case 26:
      return new CrwsResources.CrwsGetConditionsResult(e);
    case 27:
      return new CrwsResources.CrwsGetHelpContentParam(e);
    case 28:
      return new CrwsResources.CrwsGetHelpContentResult(e);
    // Any kind outside 0 to 28 lands here, so an unknown kind builds an exception object from the
    // reader instead of failing.
    default:
      return new CrwsRestrictions.CrwsException(e);
    }
  }
  
  /**
   * Returns count null slots typed to the element type read builds; a negative count throws
   * NegativeArraySizeException.
   */
  @Override
  public final Object[] newArray(final int count)
  {
    switch(kind)
    {
    // The fully qualified names resolve to the same classes as the short names in read, since
    // CrwsConnections and the other containers live in this package.
    case 0:
      return new cz.aldetor.cpsk.crws.CrwsConnections.CrwsSectionPriceInfo[count];
    case 1:
      return new cz.aldetor.cpsk.crws.CrwsConnections.CrwsSubsectionPriceInfo[count];
    case 2:
      return new cz.aldetor.cpsk.crws.CrwsDelay.CrwsDelayQueryParam[count];
    case 3:
      return new cz.aldetor.cpsk.crws.CrwsDelay.CrwsDelayQueryResult[count];
    case 4:
      return new cz.aldetor.cpsk.crws.CrwsDelay.CrwsTrainPositionCore[count];
    case 5:
      return new cz.aldetor.cpsk.crws.CrwsDelay.CrwsTrainPositionInfo[count];
    case 6:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsDepartureTableInfo[count];
    case 7:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsDepartureTrain[count];
    case 8:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsGetTrainDataParam[count];
    case 9:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsGetTrainDataResult[count];
    case 10:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsMapTrainDataAuxDescParam[count];
    case 11:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsMapTrainDataAuxDescResult[count];
    case 12:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableParam[count];
    case 13:
      return new cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableResult[count];
    case 14:
      return new cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListInfo[count];
    case 15:
      return new cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListParam[count];
    case 16:
      return new cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListResult[count];
    case 17:
      return new cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsPassengerTypesInfo[count];
    case 18:
      return new cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsReductionsInfo[count];
    case 19:
      return new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsGlobalListItemInfo[count];
    case 20:
      return new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName[count];
    case 21:
      return new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectsInfo[count];
    case 22:
      return new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo[count];
    case 23:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsCheckOfflineDataUpdateParam[count];
    case 24:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsCheckOfflineDataUpdateResult[count];
    case 25:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsGetConditionsParam[count];
    case 26:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsGetConditionsResult[count];
    case 27:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsGetHelpContentParam[count];
    case 28:
      return new cz.aldetor.cpsk.crws.CrwsResources.CrwsGetHelpContentResult[count];
    // Matches the default in read, so unlisted kinds agree across both methods.
    default:
      return new cz.aldetor.cpsk.crws.CrwsRestrictions.CrwsException[count];
    }
  }
}
