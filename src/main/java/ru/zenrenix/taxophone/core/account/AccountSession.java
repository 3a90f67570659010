package ru.zenrenix.taxophone.core.account;

import io.reactivex.Flowable;

/**
 * The signed-in client's session; each change of it is an update, on which the order screen follows its order anew.
 * Nothing changes the session while the order screen runs, so no update comes.
 */
public class AccountSession {

    private static AccountSession instance;

    public static synchronized AccountSession getInstance() {
        if (instance == null)
            instance = new AccountSession();
        return instance;
    }

    public Flowable<Boolean> getUpdates() {
        return Flowable.never();
    }
}
