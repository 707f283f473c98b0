package push;

import android.content.Context;
import android.os.Bundle;

/** Receives each push that the notification hub delivers to this app. */
public abstract class PushHandler {
    public abstract void onReceive(Context context, Bundle bundle);
}
