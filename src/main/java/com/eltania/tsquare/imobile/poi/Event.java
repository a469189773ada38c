/*
 * Holds one event as parsed from the event feed: its number, position, text and date, plus its
 * distance in kilometres from the user, which is 0 when the user's position is unknown.
 */
package com.eltania.tsquare.imobile.poi;

public class Event {
	public int id;
	public double latitude;
	public double longitude;
	public double distance;
	public String name;
	public String description;
	public String datetime;

	public Event(int id, double latitude, double longitude, double distance,
			String name, String description, String datetime) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
		this.description = description;
		this.datetime = datetime;
	}
}
