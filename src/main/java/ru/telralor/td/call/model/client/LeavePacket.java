/*
 * Immutable packet for the client.call.leave event, carrying a jid, a uid and a reason string,
 * which the constructor stores without any checks.
 */
package ru.telralor.td.call.model.client;

import com.squareup.moshi.Json;

public class LeavePacket extends BaseClientPacket {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "uid")
	public final String uid;
	@Json(name = "reason")
	public final String reason;

	public LeavePacket(String jid, String uid, String reason) {
		this.jid = jid;
		this.uid = uid;
		this.reason = reason;
	}

	@Override
	public String getEventName() {
		return "client.call.leave";
	}
}
