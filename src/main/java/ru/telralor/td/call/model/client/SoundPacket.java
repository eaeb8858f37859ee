/*
 * Immutable packet for the client.call.sound event, carrying a jid, a uid and a muted flag that is
 * always written because it is a primitive.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class SoundPacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "uid")
	public final String uid;
	@Json(name = "muted")
	public final boolean muted;

	public SoundPacket(String jid, String uid, boolean muted) {
		this.jid = jid;
		this.uid = uid;
		this.muted = muted;
	}

	@Override
	public String getEventName() {
		return "client.call.sound";
	}
}
