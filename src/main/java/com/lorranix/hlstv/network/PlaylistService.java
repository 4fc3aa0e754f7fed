package com.lorranix.hlstv.network;

import a.ac;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class PlaylistService extends PlaylistServiceHolder {

  public interface PlaylistApi {

    @GET("android.m3u") c.c_2<ac> fetchPlaylist(@Query("lang") String lang);
  }
}
