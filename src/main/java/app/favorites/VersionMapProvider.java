/*
 * Builds maps from class names to integer versions for a VersionedFile subclass, with the contents
 * chosen by a stored version number. The constructor passes the identity and version numbers up to
 * VersionedFile and keeps variant, which picks one of six hand-written histories in
 * createClassVersionsMap. Each history fills a local HashMap by walking nested thresholds from
 * newest to oldest. Each lower maxVersion enters one more block, and a put() in that block
 * replaces the value an outer block wrote for the same key. The finished HashMap is frozen with
 * ImmutableMap.copyOf before it is returned.
 */
package app.favorites;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;

import java.util.HashMap;

import cz.aldetor.cpsk.lib.utils.FileUtils.VersionedFile;
import com.google.common.collect.ImmutableMap;

public final class VersionMapProvider extends VersionedFile {
  /**
   * Selects the history branch: values 0 through 5 each have one, and any other value yields an
   * empty map. It is final, so an instance always answers from the same branch.
   */
  public final int variant;

  public VersionMapProvider(
      final Object group,
      final String name,
      final int major,
      final int minor,
      final int patch,
      final int build,
      final int variant
  ) {
    // The group, name, major, minor and patch go to the VersionedFile constructor; variant is kept
    // here for createClassVersionsMap.
    super( group, name, major, minor, patch );
    this.variant = variant;
  }

  // Maps class names to the versions they had up to the given stored version;
  // the variant selects which store's history is used.
  @Override
  public final ImmutableMap createClassVersionsMap( int maxVersion ) {
    // In every case, above the newest threshold the shared ImmutableMap.of() is returned and no map is built.
    switch( variant ) {
      // Two thresholds: 16 adds UserProfile and 15 adds the DataHelpers.v call. For example,
      // maxVersion 20 gives an empty map and 16 gives a one-entry map.
      case 0: {
        ImmutableMap result;
        // The test is inclusive: 16 builds the map and 17 does not.
        if( maxVersion <= 16 ) {
          HashMap map = new HashMap();
          map.put( CommonDb.UserProfile.class.getName(), 2 );
          // For maxVersion 16, UserProfile maps to 2. At 15 or below, DataHelpers.v is also called with
          // UserProfile and 1.
          if ( maxVersion <= 15 ) {
            com.squareup.picasso.DataHelpers.v( CommonDb.UserProfile.class, map, 1, CommonDb.PassengerName.class, 1 );
          }

          // copyOf turns the local HashMap into an immutable result. Every key and value here is
          // non-null, which copyOf requires.
          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // Thresholds run from 6 down to 2. A lower maxVersion also runs every block above it, so the
      // last put() on a key decides its value.
      case 1: {
        ImmutableMap result;
        if( maxVersion <= 6 ) {
          HashMap map = new HashMap();
          // This call runs for every maxVersion up to 6, before any put() below, so the later puts
          // on FdParam replace whatever it stored.
          com.squareup.picasso.DataHelpers.v( FdParamsDb.FdParam.class, map, 3, CrwsPlaces.CrwsTimetableObjectInfo.class, 3 );
          if( maxVersion <= 5 ) {
            map.put( CrwsTrains.CrwsTrainInfo.class.getName(), 1 );
            if( maxVersion <= 4 ) {
              map.put( CrwsDepartures.CrwsDepartureTrain.class.getName(), 1 );
              if( maxVersion <= 3 ) {
                com.squareup.picasso.DataHelpers.v( CrwsDepartures.CrwsSearchDepartureTableParam.class, map, 1,
                    CrwsPlaces.CrwsTimetableObjectInfo.class, 1 );
                // For maxVersion 3, FdParam ends at 2, because this put runs after the
                // DataHelpers.v call above.
                map.put( FdParamsDb.FdParam.class.getName(), 2 );
                if( maxVersion <= 2 ) {
                  // Overwrites the 2 just written, so maxVersion 2 or less ends with FdParam 1.
                  map.put( FdParamsDb.FdParam.class.getName(), 1 );
                }
              }
            }
          }

          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // This is the largest history, with thresholds 21 down to 2. Trace for maxVersion 20:
      // CrwsConnectionInfo 3 is put, DataHelpers.v is called with FjExtParam 2 and
      // CrwsConnectionInfo 2, and four more classes get fixed values; no deeper block runs.
      case 2: {
        ImmutableMap result;
        if( maxVersion <= 21 ) {
          HashMap map = new HashMap();
          map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 3 );
          if ( maxVersion <= 20 ) {
            com.squareup.picasso.DataHelpers.v( FjParamsDb.FjExtParam.class, map, 2, CrwsConnections.CrwsConnectionInfo.class, 2 );
            map.put( CrwsConnections.ConnectionParmsInfo.class.getName(), 1 );
            // CrwsConnectionTrainInfo starts at 6, and deeper blocks overwrite it with 5 at 16, 3
            // at 14 and 2 at 13. The DataHelpers.v calls at 15 and 10 also name it.
            map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6 );
            map.put( CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1 );
            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 3 );
            if ( maxVersion <= 19 ) {
              com.squareup.picasso.DataHelpers.v( FjParamsDb.FjParam.class, map, 5, CrwsPlaces.CrwsTimetableObjectInfo.class, 3 );
              if ( maxVersion <= 18 ) {
                // Two consecutive thresholds write one key: maxVersion 18 leaves
                // EswsBasketOffersInfo at 2, and 17 or lower leaves it at 1.
                map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 2 );
                if ( maxVersion <= 17 ) {
                  map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 1 );
                  if ( maxVersion <= 16 ) {
                    map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5 );
                    if ( maxVersion <= 15 ) {
                      com.squareup.picasso.DataHelpers.v( CrwsTrains.CrwsTrainInfo.class, map, 1,
                          CrwsConnections.CrwsConnectionTrainInfo.class, 4 );
                      if ( maxVersion <= 14 ) {
                        map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 3 );
                        if ( maxVersion <= 13 ) {
                          map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 2 );
                          if ( maxVersion <= 12 ) {
                            // CrwsRestriction, put as 3 in the first block, drops to 2 at 12 and
                            // to 1 at 11 and below.
                            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 2 );
                            if ( maxVersion <= 11 ) {
                              map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 1 );
                              if ( maxVersion <= 10 ) {
                                com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionTrainInfo.class, map, 1,
                                    CrwsTrains.CrwsTrainDataInfo.class, 1 );
                                if ( maxVersion <= 9 ) {
                                  // At 9, these two DataHelpers.v calls run in this order. The
                                  // put() lines below run after both, so those puts decide
                                  // FjParam's final value.
                                  com.squareup.picasso.DataHelpers.v( CrwsPlaces.CrwsTimetableObjectInfo.class, map, 1,
                                      CrwsConnections.CrwsSearchConnectionsParam.class, 1 );
                                  com.squareup.picasso.DataHelpers.v( FjParamsDb.FjExtParam.class, map, 1,
                                      FjParamsDb.FjParam.class, 4 );
                                  if ( maxVersion <= 8 ) {
                                    // maxVersion 8 gives FjParam 3, every maxVersion from 3 to 7
                                    // gives 2, and only 2 or less reaches the innermost put of 1.
                                    map.put( FjParamsDb.FjParam.class.getName(), 3 );
                                    if ( maxVersion <= 7 ) {
                                      map.put( FjParamsDb.FjParam.class.getName(), 2 );
                                      if ( maxVersion <= 2 ) {
                                        map.put( FjParamsDb.FjParam.class.getName(), 1 );
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // The put() steps follow case 2's order, with every threshold 5 lower (16 here for 21
      // there). Some DataHelpers.v calls differ in argument order or pairing, for example
      // CrwsConnectionInfo before FjExtParam at 15.
      case 3: {
        ImmutableMap result;
        if( maxVersion <= 16 ) {
          HashMap map = new HashMap();
          map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 3 );
          if ( maxVersion <= 15 ) {
            com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionInfo.class, map, 2, FjParamsDb.FjExtParam.class, 2 );
            map.put( CrwsConnections.ConnectionParmsInfo.class.getName(), 1 );
            map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6 );
            map.put( CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1 );
            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 3 );
            if ( maxVersion <= 14 ) {
              com.squareup.picasso.DataHelpers.v( FjParamsDb.FjParam.class, map, 5, CrwsPlaces.CrwsTimetableObjectInfo.class, 3 );
              if ( maxVersion <= 13 ) {
                map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 2 );
                if ( maxVersion <= 12 ) {
                  map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 1 );
                  if ( maxVersion <= 11 ) {
                    map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5 );
                    if ( maxVersion <= 10 ) {
                      com.squareup.picasso.DataHelpers.v( CrwsTrains.CrwsTrainInfo.class, map, 1,
                          CrwsConnections.CrwsConnectionTrainInfo.class, 4 );
                      if ( maxVersion <= 9 ) {
                        map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 3 );
                        if ( maxVersion <= 8 ) {
                          map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 2 );
                          if ( maxVersion <= 7 ) {
                            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 2 );
                            if ( maxVersion <= 6 ) {
                              map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 1 );
                              if ( maxVersion <= 5 ) {
                                com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionTrainInfo.class, map, 1,
                                    CrwsTrains.CrwsTrainDataInfo.class, 1 );
                                if ( maxVersion <= 4 ) {
                                  // At 4, CrwsTimetableObjectInfo is paired with FjParam 4, and
                                  // FjExtParam with CrwsSearchConnectionsParam. Case 2 pairs these
                                  // classes differently at its matching threshold, 9.
                                  com.squareup.picasso.DataHelpers.v( CrwsPlaces.CrwsTimetableObjectInfo.class, map, 1,
                                      FjParamsDb.FjParam.class, 4 );
                                  com.squareup.picasso.DataHelpers.v( FjParamsDb.FjExtParam.class, map, 1,
                                      CrwsConnections.CrwsSearchConnectionsParam.class, 1 );
                                  if ( maxVersion <= 3 ) {
                                    // Replaces the 3 put at the top of this case. As the last
                                    // write, it makes maxVersion 3 or less end with
                                    // CrwsConnectionInfo 1, whatever the DataHelpers.v call at 15
                                    // stored.
                                    map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 1 );
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // Thresholds run from 8 down to 1. Trace for maxVersion 3: CrwsConnectionInfo goes from 3 to
      // 2, CrwsConnectionTrainInfo from 6 to 5, EswsBasketOffersInfo from 2 to 1 and
      // EswsBasketTicketsInfo from 4 to 3. CrwsDelayHistoryInfo stays 1, alongside whatever the
      // DataHelpers.v call at 7 stored.
      case 4: {
        ImmutableMap result;
        if( maxVersion <= 8 ) {
          HashMap map = new HashMap();
          map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 3 );
          if ( maxVersion <= 7 ) {
            com.squareup.picasso.DataHelpers.v( EswsBasket.EswsBasketTicketsInfo.class, map, 5,
                EswsBasket.EswsBasketTicketsTrainsInfo.class, 1 );
            // Overwrites the 3 from the outer block, so only maxVersion 8 keeps CrwsConnectionInfo
            // at 3.
            map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 2 );
            map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6 );
            map.put( CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1 );
            if ( maxVersion <= 6 ) {
              map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 2 );
              // This put runs after the DataHelpers.v call that passed EswsBasketTicketsInfo 5.
              // The value then becomes 3, 2 and 1 at maxVersion 3, 2 and 1, while 4, 5 and 6 keep
              // it at 4.
              map.put( EswsBasket.EswsBasketTicketsInfo.class.getName(), 4 );
              if ( maxVersion <= 5 ) {
                map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 1 );
                if ( maxVersion <= 4 ) {
                  map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5 );
                  if ( maxVersion <= 3 ) {
                    map.put( EswsBasket.EswsBasketTicketsInfo.class.getName(), 3 );
                    if ( maxVersion <= 2 ) {
                      map.put( EswsBasket.EswsBasketTicketsInfo.class.getName(), 2 );
                      if ( maxVersion <= 1 ) {
                        // maxVersion 1, 0 or any negative value runs every block of this case.
                        map.put( EswsBasket.EswsBasketTicketsInfo.class.getName(), 1 );
                      }
                    }
                  }
                }
              }
            }
          }

          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // The put() steps follow case 2's order with thresholds 3 lower, down to CrwsRestriction 1
      // at 8. This case then adds WatchedJourney steps at 5 and 4 and a final FjParam step at 3.
      case 5: {
        ImmutableMap result;
        if( maxVersion <= 18 ) {
          HashMap map = new HashMap();
          map.put( CrwsConnections.CrwsConnectionInfo.class.getName(), 3 );
          if ( maxVersion <= 17 ) {
            com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionInfo.class, map, 2, FjParamsDb.FjExtParam.class, 2 );
            map.put( CrwsConnections.ConnectionParmsInfo.class.getName(), 1 );
            map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6 );
            map.put( CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1 );
            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 3 );
            if ( maxVersion <= 16 ) {
              com.squareup.picasso.DataHelpers.v( FjParamsDb.FjParam.class, map, 5, CrwsPlaces.CrwsTimetableObjectInfo.class, 3 );
              if ( maxVersion <= 15 ) {
                map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 2 );
                if ( maxVersion <= 14 ) {
                  map.put( EswsBasket.EswsBasketOffersInfo.class.getName(), 1 );
                  if ( maxVersion <= 13 ) {
                    map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5 );
                    if ( maxVersion <= 12 ) {
                      com.squareup.picasso.DataHelpers.v( CrwsTrains.CrwsTrainInfo.class, map, 1,
                          CrwsConnections.CrwsConnectionTrainInfo.class, 4 );
                      if ( maxVersion <= 11 ) {
                        map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 3 );
                        if ( maxVersion <= 10 ) {
                          map.put( CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 2 );
                          if ( maxVersion <= 9 ) {
                            map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 2 );
                            if ( maxVersion <= 8 ) {
                              map.put( CrwsRestrictions.CrwsRestriction.class.getName(), 1 );
                              if ( maxVersion <= 7 ) {
                                com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionTrainInfo.class, map, 1,
                                    CrwsTrains.CrwsTrainDataInfo.class, 1 );
                                if ( maxVersion <= 6 ) {
                                  // At 6, DataHelpers.v is called with FjParam 4 and
                                  // CrwsTimetableObjectInfo 1. The put at 3 runs later, so
                                  // maxVersion 3 or less ends with FjParam 2.
                                  com.squareup.picasso.DataHelpers.v( FjParamsDb.FjParam.class, map, 4,
                                      CrwsPlaces.CrwsTimetableObjectInfo.class, 1 );
                                  com.squareup.picasso.DataHelpers.v( FjParamsDb.FjExtParam.class, map, 1,
                                      CrwsConnections.CrwsSearchConnectionsParam.class, 1 );
                                  if ( maxVersion <= 5 ) {
                                    // maxVersion 5 leaves WatchedJourney at 2. At 4 or below,
                                    // DataHelpers.v is then called with WatchedJourney 1 after
                                    // this put.
                                    map.put( WatchedJourneysDb.WatchedJourney.class.getName(), 2 );
                                    if ( maxVersion <= 4 ) {
                                      com.squareup.picasso.DataHelpers.v( CrwsConnections.CrwsConnectionInfo.class, map, 1,
                                          WatchedJourneysDb.WatchedJourney.class, 1 );
                                      if ( maxVersion <= 3 ) {
                                        map.put( FjParamsDb.FjParam.class.getName(), 2 );
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          result = ImmutableMap.copyOf( map );
        } else {
          result = ImmutableMap.of();
        }

        return result;
      }
      // An unknown variant gets ImmutableMap.of() for every maxVersion.
      default:
        return ImmutableMap.of();
    }
  }
}
