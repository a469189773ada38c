package com.eltania.tsquare.imobile.poi;

/**
 * A road intersection. The id is its index in the intersections array. The distance is in km from
 * the user, and 0 means no position was known.
 */
public class Junction {
	public int id;
	public double latitude;
	public double longitude;
	public double distance;

	//Name_th 	String 	Thai Name of the junction
	//Name_en 	String 	Name of the junction in English
	//Latitude 	Number 	Latitude of the junction
	//Longitude 	Number 	Longitude of the junction
	public String name;

	public Junction(int id, double latitude, double longitude, double distance,
			String name) {
		super();
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
	}
}
