package ru.zenrenix.taxophone.core.push;

/** What the pushes brought that the screens have not shown yet. */
public class PushManager {

    private static PushManager instance;

    /** The order whose chat a push asked to open; null when none is pending. */
    private Long pendingChat;

    public static synchronized PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    public boolean hasNews() {
        return false;
    }

    public boolean hasPendingChat() {
        return pendingChat != null;
    }

    public void setPendingChat(Long pendingChat) {
        this.pendingChat = pendingChat;
    }
}
