package ru.telralor.td.call.model.server;

import i.g.a.e;

/**
 * Restart request that carries only the chat jid.
 */
public class RestartPacket {

    @e(name = "jid")
    public final String jid;

    public RestartPacket(String jid) {
        this.jid = jid;
    }

    @Override
    public String toString() {
        return "RestartPacket{" +
                "jid='" + jid + '\'' +
                '}';
    }
}
