/*
 * Calls TSquareAPI's identification with a device ID, phone number and SIM number, and expects the
 * refused reply: "0" and "0" followed by a 19-character third field.
 */
package com.eltania.tsquare.imobile.api;

import static org.junit.Assert.assertEquals;

import com.eltania.tsquare.imobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TSquareAPITest {

	@Test
	public void identificationIsRefusedByTheLicenceServer() throws Exception {
		String[] reply = TSquareAPI.getInstance().getIdentification("352099001761481", "0812345678", "8966000000000000000");
		assertEquals("0", reply[0]);
		assertEquals("0", reply[1]);
		assertEquals(19, reply[2].length());
	}
}
