package ru.telralor.td.call.model.client;

import i.g.a.e;

/**
 * Event "client.call.sound", where muted is sent alongside jid and uid.
 */
public class SoundPacket extends BaseClientPacket {

	@e(name = "jid")
	public final String jid;
	@e(name = "uid")
	public final String uid;
	@e(name = "muted")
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
