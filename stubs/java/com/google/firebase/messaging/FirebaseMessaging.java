// Stand-in for Firebase Cloud Messaging (a push service that needs the maker's Firebase project):
// only the members the app calls; no push ever arrives.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<Void> subscribeToTopic(String topic) {
        // The task is already complete and no topic is subscribed, unlike Firebase, which contacts
        // its server.
        return Tasks.forResult(null);
    }
}
