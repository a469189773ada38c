/*
 * Holds one fuel station from the station feed: its number, position, thumbnail address, name,
 * type, description and date, plus its distance in kilometres from the user, which is 0 when the
 * user's position is unknown.
 */
package com.eltania.tsquare.imobile.poi;

public class Gasoline {
	public int no;
	public double latitude;
	public double longitude;
	public double distance;
	public String thumbnail;
	public String name;
	public String type;
	public String description;
	public String datetime;

	public Gasoline(int no, double latitude, double longitude, double distance,
			String thumbnail, String name, String type, String description, String datetime) {
		this.no = no;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.thumbnail = thumbnail;
		this.name = name;
		this.type = type;
		this.description = description;
		this.datetime = datetime;
	}
}
