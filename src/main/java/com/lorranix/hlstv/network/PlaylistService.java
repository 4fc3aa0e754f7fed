/*
 * Declares the Retrofit endpoint that returns the M3U playlist for a language as a raw, unparsed
 * response body.
 */
package com.lorranix.hlstv.network;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

public class PlaylistService extends PlaylistServiceHolder {

  public interface PlaylistApi {

    @GET("android.m3u") Observable<ResponseBody> fetchPlaylist(@Query("lang") String lang);
  }
}
