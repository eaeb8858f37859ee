/*
 * Base for client packets, each returning a fixed event name alongside its Moshi-named fields.
 */
package ru.telralor.td.call.model.client;

public abstract class BaseClientPacket {

	public abstract String getEventName();
}
