// Stand-in for Firebase Performance's URL instrumentation, which is not served as a plain jar:
// it hands back the connection it is given, unmeasured.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
