/*
 * Holds one notification message as two display strings: date and payload.
 */
package com.eltania.tsquare.imobile.message;

public class Message {
	
    public String date;
    public String payload;
    
    public Message(String date,String payload)
    {
    	this.date = date;
    	this.payload = payload;
    }
}
