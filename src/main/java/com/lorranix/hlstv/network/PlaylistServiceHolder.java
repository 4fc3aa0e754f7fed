/*
 * Creates one Retrofit playlist client on first call, caches it statically and returns the cached
 * instance afterwards. An interceptor stamps each request with a User-Agent, and timeouts are 3
 * seconds to connect and 30 seconds to read. The base URL comes from the hlstv.server system
 * property, or a default host. The endpoint returns a raw ResponseBody, which Retrofit's built-in
 * converter passes through ahead of Gson.
 */
package com.lorranix.hlstv.network;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
      OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

      httpClient.addInterceptor(new Interceptor() {
        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
          Request original = chain.request();

          // buildUserAgent runs on every request, so a token or user name saved after the client
          // was built still reaches the header.
          Request request = original.newBuilder()
              .header("User-Agent", AppUtils.buildUserAgent())
              .method(original.method(), original.body())
              .build();

          return chain.proceed(request);
        }
      }).readTimeout(30, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS);

      OkHttpClient client = httpClient.build();

      Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("hlstv.server", "http://tv.provider.example"))
          .client(client)
          .addConverterFactory(GsonConverterFactory.create())
          .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
          .build();

      playlistService = retrofit.create(PlaylistService.PlaylistApi.class);
    }
    return playlistService;
  }
}
