package com.eltania.tsquare.imobile.poi;

/**
 * One restaurant from the Wongnai feed. rate is its review score out of 5; distance is in metres
 * from the user, or 0 when no user position was known.
 */
public class Wongnai {

	public String name;
	public String catagory;
	public double latitude;
	public double longitude;
	public double rate;
	public double distance;
	public String url;
	public String thumbnail;

	public Wongnai(String name, String catagory, double latitude, double longitude, double rate,
			double distance, String url, String thumbnail) {
		this.name = name;
		this.catagory = catagory;
		this.latitude = latitude;
		this.longitude = longitude;
		this.rate = rate;
		this.distance = distance;
		this.url = url;
		this.thumbnail = thumbnail;
	}
}
