/*
 * Starts RegistrationIntentService each time a new messaging token is issued; the token itself is
 * not put into the intent.
 */
package dalnorix;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    public MyFirebaseInstanceIDService() {
    }

    @Override
    public void onNewToken(String token) {

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
