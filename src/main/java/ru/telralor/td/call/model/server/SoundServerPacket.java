package ru.telralor.td.call.model.server;

import i.g.a.e;

/**
 * Carries the muted flag for chat jid.
 */
public class SoundServerPacket {

    @e(name = "jid")
    public final String jid;
    @e(name = "muted")
    public final boolean muted;

    public SoundServerPacket(String jid, boolean muted) {
        this.jid = jid;
        this.muted = muted;
    }

    @Override
    public String toString() {
        return "SoundServerPacket{" +
                "jid='" + jid + '\'' +
                ", muted='" + muted + '\'' +
                '}';
    }

}
