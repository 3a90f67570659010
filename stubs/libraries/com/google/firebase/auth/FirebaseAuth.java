package com.google.firebase.auth;

import android.net.Uri;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Firebase Authentication's email-link sign-in (com.google.firebase:firebase-auth, which no registry
 * serves). It "mails" a one-time sign-in link to the address: the link is kept here, readable by runs and tests as
 * the mailbox, and it is a sign-in link only while it is the last one sent to that address.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, String> sentLinks = new HashMap<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || !settings.canHandleCodeInApp())
            return Tasks.forException(new IllegalArgumentException("Can't send a sign-in link to " + email));

        String link = Uri.parse(settings.getUrl()).buildUpon()
                .appendQueryParameter("oobCode", UUID.randomUUID().toString())
                .appendQueryParameter("email", email)
                .build()
                .toString();
        sentLinks.put(email, link);
        return Tasks.forResult(null);
    }

    public synchronized boolean isSignInWithEmailLink(String link) {
        return link != null && sentLinks.containsValue(link);
    }

    /** The mailbox: the last sign-in link sent to this address, or null. */
    public synchronized String getSentLink(String email) {
        return sentLinks.get(email);
    }
}
