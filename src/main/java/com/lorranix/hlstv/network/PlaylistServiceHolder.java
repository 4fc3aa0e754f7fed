package com.lorranix.hlstv.network;

import a.ab;
import a.t;
import a.w;
import a.z;

import com.lorranix.hlstv.util.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlaylistServiceHolder {

  private static PlaylistService.PlaylistApi playlistService;

  public static PlaylistService.PlaylistApi getPlaylistService() {
    if (playlistService == null) {
      w.a_2 httpClient = new w.a_2();

      httpClient.a(new t() {
        @Override public ab a(t.a_2 chain) throws IOException {
          z original = chain.a();

          String userAgent = AppUtils.buildUserAgent();

          z request = original.e()
              .a("User-Agent", userAgent)
              .a(original.b(), original.d())
              .a();

          return chain.a(request);
        }
      }).b(30, TimeUnit.SECONDS).a(3, TimeUnit.SECONDS);

      w client = httpClient.a();

      Retrofit retrofit = new Retrofit.Builder().baseUrl("http://tv.provider.example")
          .client(client)
          .addConverterFactory(GsonConverterFactory.create())
          .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
          .build();

      playlistService = retrofit.create(PlaylistService.PlaylistApi.class);
    }
    return playlistService;
  }
}
