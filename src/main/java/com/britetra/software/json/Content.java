/*
 * Holds a location report. Gson writes each field under its own name. batteryLevel is a fraction,
 * so a battery at 85 gives 0.85.
 */
package com.britetra.software.json;

/**
 * The location report that BackendConnector.reportLocation sends, turned into JSON by Gson.
 */
public class Content {
  private Location location;
  private Double batteryLevel;
  private String batteryStatus;
  private String id;
  private String name;

  public void setLocation(Location location) {
    this.location = location;
  }

  public void setBatteryLevel(Double batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  public void setBatteryStatus(String batteryStatus) {
    this.batteryStatus = batteryStatus;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }
}
