package cz.welnorex.ads.data.api;

import cz.welnorex.ads.data.api.entity.Result;
import cz.welnorex.ads.data.api.entity.config.AdConfigRemote;

import app.async.ResultCallback;
import app.http.HttpGet;
import app.http.QueryParam;

/**
 * Ad configuration endpoint; flavour is sent as the id query parameter.
 */
public interface IAdsApi {

    /**
     * Fetch the ad configuration.
     */
    @HttpGet("eman.aspx/?t=adconfig")
    Object getAdConfig(@QueryParam("id") String flavour, ResultCallback<? super Result<AdConfigRemote>> continuation);
}
