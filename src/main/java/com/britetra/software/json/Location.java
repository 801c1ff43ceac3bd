package com.britetra.software.json;

/**
 * The position in a location report.
 */
public class Location {
  /**
   * The field names become the JSON keys "latitude" and "longitude". There are no setters, so both
   * are fixed once built.
   */
  private double latitude;
  private double longitude;

  public Location(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
