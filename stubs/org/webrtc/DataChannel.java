package org.webrtc;

/**
 * Stand-in for WebRTC's data channel; the app opens none.
 */
public class DataChannel {
}
