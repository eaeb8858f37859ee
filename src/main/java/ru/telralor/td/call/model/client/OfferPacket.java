/*
 * Immutable packet for the client.call.offer event, carrying a jid, a mute flag, an sdp string and
 * a trickle flag. The two flags are primitives, so both are always written and default to false.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class OfferPacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "muted")
	public final boolean muted;
	@Json(name = "sdp")
	public final String sdp;
	@Json(name = "trickle")
	public final boolean trickle;

	public OfferPacket(String jid, boolean muted, String sdp, boolean trickle) {
		this.jid = jid;
		this.muted = muted;
		this.sdp = sdp;
		this.trickle = trickle;
	}

	@Override
	public String getEventName() {
		return "client.call.offer";
	}
}
