// Stand-in for Firebase Instance ID (not served by any registry here): the device's push token.
// There is no push server here, so there is no token unless the host sets one.
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
