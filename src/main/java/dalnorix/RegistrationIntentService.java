/*
 * Runs on the IntentService worker thread to request the Firebase Messaging token, and hands the
 * token to native code through WrapJNI once the task completes.
 */
package dalnorix;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.hpgames.shinomas.ShinoMas;

public class RegistrationIntentService extends IntentService {
    protected static final String TAG = "RegIntentService";
    public RegistrationIntentService(){
        super(TAG);
    }
    @Override
    public final void onHandleIntent( final Intent intent ) {
        PreferenceManager.getDefaultSharedPreferences( this );
        // The listener is tied to spActivity.ms_spActivity, so the Tasks API runs it on the main
        // thread and drops it when that activity stops; onHandleIntent returns before the listener
        // fires.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( spActivity.ms_spActivity, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete( Task<String> task ) {
                        // If the token request fails, nothing is passed to native code.
                        if( !task.isSuccessful() )return;
                        final String token = task.getResult();
                        // The same token is passed as both arguments.
                        WrapJNI.setPushNotificationInfo(token, token);
                    }
                } );
		ShinoMas.pushEnabled.booleanValue();
    }
}
