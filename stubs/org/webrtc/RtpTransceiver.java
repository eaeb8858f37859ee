package org.webrtc;

/**
 * Stand-in for WebRTC's RTP transceiver; no media arrives here.
 */
public class RtpTransceiver {
}
