/*
 * Abstract outgoing HTTP request whose subclasses supply the body, host, method and URL.
 */
package ru.telralor.td.call.model.client.http;

public abstract class BaseHTTPPacket {

    abstract public String getBody();
    abstract public String getHost();
    abstract public String getMethod();
    abstract public String getURL();
}
