package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.buzzcancel". Unlike BuzzPacket, it carries both jid and uid.
 */
public class BuzzCancelPacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;
	@e(name = "uid")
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
