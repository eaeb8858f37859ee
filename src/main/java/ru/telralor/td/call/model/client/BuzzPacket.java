/*
 * Immutable packet for the client.call.buzz event, carrying only a jid under the name jid.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class BuzzPacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;

	public BuzzPacket(String jid) {
		this.jid = jid;
	}

	@Override
	public String getEventName() {
		return "client.call.buzz";
	}
}
