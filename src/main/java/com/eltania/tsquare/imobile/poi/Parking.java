/*
 * Holds one parking site as parsed from the server: its position, capacity, text fields and a
 * thumbnail reference, plus its distance in kilometres from the user, computed at parse time.
 */
package com.eltania.tsquare.imobile.poi;

public class Parking {

    public int id;
    public int parking_lot;
    public double latitude;
    public double longitude;
    public double distance;

    public String address;
    public String details;
    public String name;
    public String operation_hour;
    public String parking_fee;
    public String remark;
    public String thumbnail;


    /**
     * Copies every argument as given; a distance of 0 is what ParkingItemAdapter stores when no
     * user position is known.
     */
    public Parking(int id,int parking_lot,double latitude,double longitude,double distance,
                  String address,String details,String name,String operation_hour,
                  String parking_fee,String remark,String thumbnail){
        this.id = id;
        this.parking_lot = parking_lot;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.address = address;
        this.details = details;
        this.name = name;
        this.operation_hour = operation_hour;
        this.parking_fee = parking_fee;
        this.remark = remark;
        this.thumbnail = thumbnail;
    }
}
