package com.britetra.software.findandroid;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each backend request and its response code, and passes the request on unchanged.
 */
public class RequestInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Log.d("RequestInterceptor", request.method() + " " + request.url());
    // proceed() throws on a failed call, so the second line is logged only when a response came
    // back. Its body is left unread for the caller.
    Response response = chain.proceed(request);
    Log.d("RequestInterceptor", response.code() + " " + request.url());
    return response;
  }
}
