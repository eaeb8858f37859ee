package org.webrtc;

/**
 * Stand-in for WebRTC's RTP receiver; no media arrives here.
 */
public class RtpReceiver {
}
