package ru.zenrenix.taxophone.core.account;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

/** The signed-in client's session; each change of it is an update, on which the order screen follows its order anew. */
public class AccountSession {

    private static AccountSession instance;

    private final PublishProcessor<Boolean> updates = PublishProcessor.create();

    public static synchronized AccountSession getInstance() {
        if (instance == null)
            instance = new AccountSession();
        return instance;
    }

    public Flowable<Boolean> getUpdates() {
        return updates.onBackpressureLatest();
    }
}
