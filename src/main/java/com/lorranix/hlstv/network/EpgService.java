package com.lorranix.hlstv.network;

import com.lorranix.hlstv.model.Epg;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class EpgService extends EpgServiceHolder {

  public interface EpgApi {
    @GET("android.epg") c.c_2<List<Epg>> fetchEpg(@Query("lang") String lang);
  }
}
