/*
 * Plain data holder for one cultural point of interest read from the articles service. Its public
 * fields are set once by the constructor and read directly by CultureItemAdapter.
 */
package com.eltania.tsquare.imobile.poi;

public class Culture {
	public int id;
	public double latitude;
	public double longitude;
	/**
	 * Stays 0.0 when the service sends no distance, which makes the row hide its label; other
	 * values are divided by 1000 for display.
	 */
	public double distance;
	public String name;
	public String catagory;
	public String description;
	public String thumbnail;
	public String url;
	
	public Culture(
			int id,
			double latitude,
			double longitude,
			double distance,
			String name, 
			String catagory, 
			String description,
			String thumbnail,
			String url) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
		this.catagory = catagory;
		this.description = description;
		this.thumbnail = thumbnail;
		this.url = url;
    }
}
