package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result.
 */
public interface InstanceIdResult {
    String getToken();
}
