package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.buzz", where jid is the only field.
 */
public class BuzzPacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;

	public BuzzPacket(String jid) {
		this.jid = jid;
	}

	@Override
	public String getEventName() {
		return "client.call.buzz";
	}
}
