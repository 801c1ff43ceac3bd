/*
 * Sends account, device and location requests as JSON POSTs to a backend whose base URL comes from
 * a string resource, and reads the device's battery state for location reports. One shared
 * instance from getInstance keeps both the Context that getBaseUrl needs and a lazily built HTTP
 * client. Each request method builds a JSONObject, posts it through postJson to the base URL plus
 * an endpoint path, and returns true only for HTTP 200 with a body whose status field is
 * "success". Any exception is logged and yields false. Methods without a Context parameter need a
 * Context stored first, by setContext or by an earlier call that takes one.
 */
package com.britetra.software.findandroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.britetra.software.json.Content;
import com.britetra.software.json.Location;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BackendConnector {
  /**
   * Shared by every caller of the single instance. The battery methods, requestPinReminder and
   * reportLocation overwrite it on each call, but setContext sets it only while it is still null.
   */
  Context context = null;

  /**
   * Built on the first postJson call and reused afterwards.
   */
  OkHttpClient httpClient = null;

  static public final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Resolves against the stored context, so it throws a NullPointerException if no Context has
   * been stored yet.
   */
  private String getBaseUrl() {
    return context.getString(R.string.FindAndroidBaseBackendURL);
  }

  private static BackendConnector instance;

  /**
   * Creates the instance on first use; later calls return the same object, so context and
   * httpClient are shared by all callers.
   */
  public static BackendConnector getInstance() {
    if (instance == null) {
      instance = new BackendConnector();
    }
    return instance;
  }

  /**
   * Code outside the package and its subclasses gets the object through getInstance rather than
   * constructing one.
   */
  protected BackendConnector() {

  }

  public Double getBatteryLevel(Context c) {
    this.context = c;
    // Registering a null receiver for the battery broadcast does not subscribe to anything; it
    // only returns the last sticky battery intent.
    Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    double retValue = level;
    // Positive levels are treated as percent. For example 85 gives 0.85 and 1 gives 0.01. A missing
    // level of -1, or a level of 0, is returned unscaled.
    if (retValue > 0) {
      retValue = retValue / 100;
    }
    return retValue;
  }

  public String getBatteryStatus(Context c) {
    this.context = c;
    Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Only BATTERY_STATUS_CHARGING counts as charging. Full, discharging, not charging, unknown
    // and an absent extra (-1) all give "NotCharging".
    int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
    if (isCharging) {
      return "Charging";
    } else {
      return "NotCharging";
    }
  }

  /**
   * Runs the call synchronously on the calling thread, so it must run off the main thread, as
   * RegisterTask does. The caller gets the returned Response.
   */
  Response postJson(String url, String json) throws IOException {
    if (httpClient == null) {
      // The client, with its RequestInterceptor, is built once and then reused for every request.
      httpClient = new OkHttpClient.Builder().addInterceptor(new RequestInterceptor()).build();
    }
    RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
    Request request = new Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Accept-Language", "en-US")
            .addHeader("Content-Type", "application/json; charset=UTF-8")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Connection", "keep-alive")
            .build();
    return httpClient.newCall(request).execute();
  }


  public boolean registerAccount(String email, String pin, String initiatingDeviceId) {
    try {
      JSONObject jsonData = new JSONObject();
      jsonData.put("email", email);
      jsonData.put("pin", pin);
      jsonData.put("client_id", AccountUtils.getClientId(email));
      jsonData.put("initiatingDeviceId", initiatingDeviceId);
      // The endpoint path is appended directly to the resource value, so any separator between
      // them must come from the base URL.
      Response response = postJson(getBaseUrl() + "register_account", jsonData.toString());
      // A non-200 reply gives false here. A body that is not JSON, or one with no status field,
      // throws and gives false through the catch.
      if (response.code() == 200) {
        String resp = response.body().string();
        JSONObject jsonObject = new JSONObject(resp);
        String status = jsonObject.getString("status");
        if (status.equals("success")) {
          return true;
        }
      }
      response.close();
    } catch (Exception e) {
      Log.e("BackendConnector", e.getMessage(), e);
    }
    return false;
  }

  public boolean registerDevice(String email, String pin, String deviceName, String deviceId, String gcmRegId) {
    try {
      JSONObject jsonData = new JSONObject();
      jsonData.put("email", email);
      jsonData.put("pin", pin);
      jsonData.put("deviceName", deviceName);
      jsonData.put("deviceId", deviceId);
      jsonData.put("gcmRegId", gcmRegId);
      // client_id is derived from the email by AccountUtils, as in every request in this class.
      jsonData.put("client_id", AccountUtils.getClientId(email));
      Response response = postJson(getBaseUrl() + "register_device", jsonData.toString());
      if (response.code() == 200) {
        String resp = response.body().string();
        JSONObject jsonObject = new JSONObject(resp);
        String status = jsonObject.getString("status");
        if (status.equals("success")) {
          return true;
        }
      }
      response.close();
    } catch (Exception e) {
      Log.e("BackendConnector", e.getMessage(), e);
    }
    return false;
  }

  public boolean requestPinReminder(Context c, String email) {
    try {
      this.context = c;
      JSONObject jsonData = new JSONObject();
      jsonData.put("email", email);
      jsonData.put("client_id", AccountUtils.getClientId(email));

      Response response = postJson(getBaseUrl() + "request_pin_reminder", jsonData.toString());
      if (response.code() == 200) {
        String resp = response.body().string();
        JSONObject jsonObject = new JSONObject(resp);
        String status = jsonObject.getString("status");
        if (status.equals("success")) {
          return true;
        }
      }
      response.close();
    } catch (Exception e) {
      Log.e("BackendConnector", e.getMessage(), e);
    }
    return false;
  }

  public boolean reportLocation(Context c, Location location) {
    try {
      this.context = c;
      // These identity values come from the preferences RegisterTask stores after a successful
      // device registration; before that they are null.
      String deviceId = PrefStore.get(c, "deviceId", null);
      JSONObject jsonData = new JSONObject();
      jsonData.put("email", PrefStore.get(c, "email", null));
      jsonData.put("deviceId", deviceId);
      jsonData.put("client_id", AccountUtils.getClientId(PrefStore.get(c, "email", null)));

      // Content bundles the location with the battery level (for example 0.85), the charging
      // status, the device id and the device name.
      Content content = new Content();
      content.setLocation(location);
      content.setBatteryLevel(this.getBatteryLevel(c));
      content.setBatteryStatus(this.getBatteryStatus(c));
      content.setId(deviceId);
      content.setName(PrefStore.get(c, "deviceName", null));

      Gson gson = new Gson();
      String json = gson.toJson(content);
      // The Gson output is put in as a string, so content travels as JSON text nested inside the
      // outer JSON object rather than as a nested object.
      jsonData.put("content", json);
      Response response = postJson(getBaseUrl() + "report_location", jsonData.toString());
      if (response.code() == 200) {
        String resp = response.body().string();
        JSONObject jsonObject = new JSONObject(resp);
        String status = jsonObject.getString("status");
        if (status.equals("success")) {
          return true;
        }
      }
      response.close();
    } catch (Exception e) {
      Log.e("BackendConnector", e.getMessage(), e);
    }
    return false;
  }

  /**
   * Unlike registerDevice, this sends no PIN. It relies on a Context stored earlier for the base
   * URL.
   */
  public boolean updateRegistrationId(String email, String deviceName, String deviceId, String gcmRegId) {
    try {
      JSONObject jsonData = new JSONObject();
      jsonData.put("email", email);
      jsonData.put("deviceName", deviceName);
      jsonData.put("deviceId", deviceId);
      jsonData.put("gcmRegId", gcmRegId);
      jsonData.put("client_id", AccountUtils.getClientId(email));
      Response response = postJson(getBaseUrl() + "update_reg_id", jsonData.toString());
      if (response.code() == 200) {
        String resp = response.body().string();
        JSONObject jsonObject = new JSONObject(resp);
        String status = jsonObject.getString("status");
        if (status.equals("success")) {
          return true;
        }
      }
      response.close();
    } catch (Exception e) {
      Log.e("BackendConnector", e.getMessage(), e);
    }
    return false;
  }

  /**
   * Stores c only when no Context has been kept yet. The battery methods, requestPinReminder and
   * reportLocation still overwrite it.
   */
  public void setContext(Context c) {
    if (this.context == null) {
      this.context = c;
    }
  }

}
