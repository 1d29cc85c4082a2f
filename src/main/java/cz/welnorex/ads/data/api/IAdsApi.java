/*
 * Retrofit API for fetching the ad configuration. getAdConfig completes through its Continuation
 * and sends the flavour as the id query parameter.
 */
package cz.welnorex.ads.data.api;

import cz.welnorex.ads.data.api.entity.Result;
import cz.welnorex.ads.data.api.entity.config.AdConfigRemote;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IAdsApi {

    /**
     * Fetch the ad configuration.
     */
    @GET("eman.aspx/?t=adconfig")
    Object getAdConfig(@Query("id") String flavour, Continuation<? super Result<AdConfigRemote>> continuation);
}
