/*
 * Static entry that sends a JSON request with its serial through the PhoneService held in
 * Constants.
 */
package com.vv.common;

public class SendTool {

	/**
	 * Sends the json through the link when PhoneService is bound; otherwise nothing is sent.
	 */
	public static void send(String json, int serial) {
		if (Constants.phoneService != null) {
			Constants.phoneService.itfSend(json, serial, null);
		}
	}
}
