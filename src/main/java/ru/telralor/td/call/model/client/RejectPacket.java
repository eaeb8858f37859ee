package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.reject", carrying the same jid and uid pair as BuzzCancelPacket.
 */
public class RejectPacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;
	@e(name = "uid")
	public final String uid;

	public RejectPacket(String jid, String uid) {
		this.jid = jid;
		this.uid = uid;
	}

	@Override
	public String getEventName() {
		return "client.call.reject";
	}
}
