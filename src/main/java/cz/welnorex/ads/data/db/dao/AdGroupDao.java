/*
 * Data access for ad groups: a synchronous lookup by name, and a bulk insert that completes
 * through its Continuation.
 */
package cz.welnorex.ads.data.db.dao;

import cz.welnorex.ads.data.db.entity.AdGroupLocal;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AdGroupDao {

    AdGroupLocal getAdGroupLocal(String name);

    Object insertAdGroup(List<AdGroupLocal> adGroupLocal, Continuation<? super Unit> continuation);
}
