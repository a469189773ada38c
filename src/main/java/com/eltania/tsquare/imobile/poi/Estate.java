/*
 * Plain data holder for one estate: its marker position, its distance from the user in kilometres
 * (0 when unknown), its display name and the GeoPoints from its Coordinate array.
 */
package com.eltania.tsquare.imobile.poi;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Estate {
	public int id;
	public double latitude;
	public double longitude;
	public double distance;
	public String name;
	public ArrayList<GeoPoint> coordinate;
	
	public Estate(
			int id,
			double latitude,
			double longitude,
			double distance,
			String name, 
			ArrayList<GeoPoint> coordinate) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
		this.coordinate = coordinate;
    }
}
