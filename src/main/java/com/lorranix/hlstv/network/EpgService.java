/*
 * Declares the Retrofit endpoint that fetches guide entries for a language. Callers reach it
 * through the inherited static getter.
 */
package com.lorranix.hlstv.network;

import com.lorranix.hlstv.model.Epg;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

public class EpgService extends EpgServiceHolder {

  public interface EpgApi {
    @GET("android.epg") Observable<List<Epg>> fetchEpg(@Query("lang") String lang);
  }
}
