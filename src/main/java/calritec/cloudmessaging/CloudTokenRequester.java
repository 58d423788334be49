/*
 * Asks Firebase Instance ID for the current instance token without blocking. On success, the token
 * is converted to bytes with Utils.stringToByteArray and passed to the static native setPushId. A
 * failed task is only logged as a warning, and setPushId is not called.
 */
package calritec.cloudmessaging;

import android.content.Context;

import com.zenrevo.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import calritec.MyLog;

public class CloudTokenRequester {

    public static void requestToken(final Context context) {
        MyLog.d("CloudTokenRequester.requestToken()");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // getResult would throw on a failed task, so the failure check must come
                        // before reading the token.
                        if (!task.isSuccessful()) {
                            MyLog.w("getInstanceId failed " + task.getException());
                            return;
                        }

                        MyLog.d("Have a token");
                        setPushId(Utils.stringToByteArray(task.getResult().getToken()));
                    }
                });
    }

    /**
     * Receives the token bytes from the completion callback.
     */
    public static native void setPushId(final byte[] pushId);
}
