/*
 * Immutable packet for the client.call.buzzcancel event, carrying a jid and a uid under those same
 * JSON names.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class BuzzCancelPacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "uid")
	public final String uid;

	public BuzzCancelPacket(final String jid, final String uid) {
		this.jid = jid;
		this.uid = uid;
	}

	@Override
	public String getEventName() {
		return "client.call.buzzcancel";
	}
}
