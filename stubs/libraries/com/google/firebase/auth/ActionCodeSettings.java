/*
 * Setters fill the builder and build copies both values; unlike Firebase, getUrl and
 * canHandleCodeInApp are package-private here.
 */
package com.google.firebase.auth;

/** Stands in for Firebase Authentication's ActionCodeSettings (com.google.firebase:firebase-auth, which no registry serves). */
public class ActionCodeSettings {

    private final String url;
    private final boolean handleCodeInApp;

    private ActionCodeSettings(Builder builder) {
        url = builder.url;
        handleCodeInApp = builder.handleCodeInApp;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getUrl() {
        return url;
    }

    boolean canHandleCodeInApp() {
        return handleCodeInApp;
    }

    public static class Builder {

        private String url;
        private boolean handleCodeInApp;

        /** Where the link in the mail leads. */
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean status) {
            handleCodeInApp = status;
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(this);
        }
    }
}
