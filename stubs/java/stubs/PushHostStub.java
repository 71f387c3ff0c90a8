/*
 * Stands in for Firebase's push servers and Google Play services on the phone, which can't be had
 * here. It does the host's part and no more: it issues a registration token, stores it where
 * FirebaseMessaging keeps the token it got (so getToken() answers from it without a network call)
 * and hands it to the app's messaging service through onNewToken; and it delivers data messages to
 * that service's onMessageReceived. FirebaseApp and FirebaseMessaging themselves stay the real ones.
 */
package stubs;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public final class PushHostStub {
    /** FirebaseMessaging's token store: preferences file and key, as firebase-messaging reads them. */
    private static final String STORE = "com.google.android.gms.appid";

    private PushHostStub() {}

    /**
     * Issues a new token for this app, stores it as FirebaseMessaging would (in the preferences of
     * the context FirebaseApp was started with) and tells the service.
     */
    public static String newToken(FirebaseMessagingService service) throws Exception {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        String token = UUID.randomUUID().toString().replace("-", "") + ":APA91b";
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        @SuppressWarnings("deprecation")
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        String entry = new JSONObject().put("token", token).put("appVersion", String.valueOf(version))
                .put("timestamp", System.currentTimeMillis()).toString();
        app.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString("|T|" + sender + "|*", entry).commit();
        service.onNewToken(token);
        return token;
    }

    /** Delivers one data message, as a push from the servers reaches the service. */
    public static void deliver(FirebaseMessagingService service, Map<String, String> data) {
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        service.onMessageReceived(new RemoteMessage.Builder(sender + "@fcm.googleapis.com")
                .setMessageId(UUID.randomUUID().toString()).setData(data).build());
    }
}
