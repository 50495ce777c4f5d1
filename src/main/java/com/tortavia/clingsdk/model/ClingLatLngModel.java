/*
 * Plain latitude and longitude pair; the no-argument constructor leaves both at 0.0.
 */
package com.tortavia.clingsdk.model;

public class ClingLatLngModel {
  public double latitude;
  public double longitude;

  public ClingLatLngModel() {
  }

  public ClingLatLngModel(double aLatitude, double aLongitude) {
    latitude = aLatitude;
    longitude = aLongitude;
  }
}
