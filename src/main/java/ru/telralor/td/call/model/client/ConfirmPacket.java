/*
 * Packet for the client.confirm event, whose id field is written to JSON under the name
 * confirm_id.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class ConfirmPacket extends BaseClientPacket {

	@Json(name = "confirm_id")
	public final String id;

	public ConfirmPacket(String id) {
		this.id = id;
	}

	@Override
	public String getEventName() {
		return "client.confirm";
	}
}
