package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.trickle". sdpMid and sdpMLineIndex are annotated as "sdp_mid" and
 * "sdp_mline_index", and the index is an int.
 */
public class TricklePacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;
	@e(name = "candidate")
	public final String candidate;
	@e(name = "sdp_mid")
	public final String sdpMid;
	@e(name = "sdp_mline_index")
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
