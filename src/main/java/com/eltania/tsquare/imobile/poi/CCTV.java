/*
 * Holds one traffic camera from getCCTVs: id is its JSON key, coordinates are in degrees, and
 * distance is kilometres from the user, or 0 when unknown.
 */
package com.eltania.tsquare.imobile.poi;

public class CCTV {

    public String id;
    public String name;
    public String thumbnail;
    public String list;
	public double latitude;
	public double longitude;
	public double distance;
    
    public CCTV(String id, String name, String thumbnail, String list, double latitude, double longitude, double distance)
    {
    	this.id = id;
    	this.name = name;
    	this.thumbnail = thumbnail;
    	this.list = list;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.distance = distance;

    }
}
