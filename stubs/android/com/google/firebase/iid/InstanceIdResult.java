// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid).
package com.google.firebase.iid;

/**
 * The instance id answer: the push token.
 */
public interface InstanceIdResult {

    String getToken();
}
