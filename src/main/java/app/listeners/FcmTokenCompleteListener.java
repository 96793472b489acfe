/*
 * Handles the finished Firebase instance ID token request: a failure is logged and dropped, while
 * a success stores the token in the session and then starts the registerDevice service.
 */
package app.listeners;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;
import com.lorvalor.tiss_safaris.services.registerDevice;

public class FcmTokenCompleteListener implements OnCompleteListener<InstanceIdResult> {
    public final MainActivity activity;

    public FcmTokenCompleteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.d("FCM", String.valueOf(task.getException()));
            return;
        }

        // The token is saved before the service is started, so it is already in the session when
        // registration begins.
        BradWill.session.saveFcmToken(task.getResult().getToken());

        Intent intent = new Intent(activity, registerDevice.class);
        activity.startService(intent);
    }
}
