package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.leave", carrying jid, uid and a reason string.
 */
public class LeavePacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;
	@e(name = "uid")
	public final String uid;
	@e(name = "reason")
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
