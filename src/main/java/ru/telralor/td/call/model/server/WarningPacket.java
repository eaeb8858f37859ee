/*
 * Plain holder for a warning message and the object it concerns. Unlike the other packets, it has
 * no @Json mapping.
 */
package ru.telralor.td.call.model.server;

public class WarningPacket {

    public final String message;
    /**
     * Typed as Object, so toString prints it through that object's own toString.
     */
    public final Object orig;

    public WarningPacket(String message, Object orig) {
        this.message = message;
        this.orig = orig;
    }

    @Override
    public String toString() {
        return "WarningPacket{" +
                "message='" + message + '\'' +
                ", orig=" + orig +
                '}';
    }
}
