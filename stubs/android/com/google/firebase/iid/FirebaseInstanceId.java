// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid).
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Hands out a push token, made once per process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * @return a task that completes later, on the main thread, with the token
     */
    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final String value = token();
                source.setResult(new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return value;
                    }
                });
            }
        });
        return source.getTask();
    }

    private synchronized String token() {
        if (token == null) {
            // The token is 32 random hex digits that last only for this process, unlike the real
            // service, which obtains its token from Firebase.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
