/*
 * Immutable packet for the client.call.trickle event, carrying a jid and a candidate string. Its
 * sdpMid and sdpMLineIndex are written to JSON as sdp_mid and sdp_mline_index. The index is a
 * primitive int, so it is always present in the JSON.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class TricklePacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "candidate")
	public final String candidate;
	@Json(name = "sdp_mid")
	public final String sdpMid;
	@Json(name = "sdp_mline_index")
	public final int sdpMLineIndex;

	public TricklePacket(String jid, String candidate, String sdpMid, int sdpMLineIndex) {
		this.jid = jid;
		this.candidate = candidate;
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
	}

	@Override
	public String getEventName() {
		return "client.call.trickle";
	}
}
