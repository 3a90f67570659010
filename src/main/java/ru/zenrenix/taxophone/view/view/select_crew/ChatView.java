/*
 * Keeps the current order's messages and redraws every row from that list on each change. While
 * visible, a timer asks OrderManager for the messages every few seconds, and each answer replaces
 * the whole list. Reloads that come while hidden count the new driver messages as unread. Sending
 * a text or a location goes through OrderManager and reloads on success. The listener must be set
 * before the view is shown or its buttons are tapped, and release stops every request and the
 * timer.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;
import ru.zenrenix.taxophone.view.view.models.MarkersDisplayType;

/**
 * The chat with the order's driver: the messages from the server, a text or the client's location
 * to send. It loads new messages every few seconds while shown; driver messages that came while
 * it was hidden count as unread.
 */
public class ChatView extends FrameLayout {

    public interface Listener {
        void hideChat();

        void openMapPicker(MarkersDisplayType displayType);

        void onChatOpened();

        void setAdjustResize();

        void setAdjustPan();

        boolean onRequestError(Throwable e);
    }

    public enum WorkMode {
        STATE
    }

    /**
     * Seconds between loads while the chat is shown; the first load runs at once.
     */
    private static final long UPDATE_SECONDS = 3;

    private Listener listener;
    private WorkMode workMode;
    private DisplayState displayState = DisplayState.HIDDEN;
    private Crew crew;
    private Order order;
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Driver messages that came while hidden. It is reset when the chat is shown or the order
     * changes.
     */
    private int unreadCount;
    private boolean internetAvailable = true;
    /**
     * The timer of the current showing, kept apart so that hiding can stop it alone.
     */
    private Disposable updates;
    /**
     * Holds every request and the timer; once disposed by release, anything added later is
     * disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final TextView title;
    private final LinearLayout messagesList;
    private final EditText input;
    private final Button sendButton;

    public ChatView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_chat, this, true);
        title = findViewById(R.id.chat_title);
        messagesList = findViewById(R.id.chat_messages);
        input = findViewById(R.id.chat_input);
        sendButton = findViewById(R.id.chat_send);
        findViewById(R.id.chat_close).setOnClickListener(v -> listener.hideChat());
        findViewById(R.id.chat_my_location).setOnClickListener(v -> listener.openMapPicker(MarkersDisplayType.CHAT));
        findViewById(R.id.chat_driver_location)
                .setOnClickListener(v -> listener.openMapPicker(MarkersDisplayType.DRIVER_LOCATION));
        sendButton.setOnClickListener(v -> sendText());
        // The keyboard resizes the chat while the message is typed, so the field stays above it.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.setAdjustResize();
            } else {
                listener.setAdjustPan();
            }
        });
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /** Shown, its messages count as read and are kept up to date until it is hidden. */
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        // Any earlier timer stops first, so showing twice never runs two timers and hiding stops
        // the loads.
        if (updates != null) {
            updates.dispose();
            updates = null;
        }
        if (displayState == DisplayState.VISIBLE) {
            // The count is zeroed before the listener hears that the chat opened.
            unreadCount = 0;
            listener.onChatOpened();
            // interval(0, ...) ticks at once, then every UPDATE_SECONDS. onBackpressureDrop drops
            // ticks the main thread cannot take yet, so they do not pile up.
            updates = Flowable.interval(0, UPDATE_SECONDS, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> reload());
            // Also kept in the composite, so release stops it even if the chat is never hidden.
            disposables.add(updates);
        }
    }

    public void setCrewInfo(Crew crew) {
        this.crew = crew;
    }

    /** Another order starts its chat from the beginning. */
    public void setCreatedOrder(Order order) {
        // The list resets when either order is null or the ids differ. For example, no order
        // followed by order 5 resets it, while order 5 followed by order 5 keeps it.
        if (order == null || this.order == null || order.getId() != this.order.getId()) {
            messages = new ArrayList<>();
            unreadCount = 0;
        }
        this.order = order;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
        // Sending is off while offline; reload also returns early then, so no loads happen.
        sendButton.setEnabled(available);
    }

    /** Loads the messages that came since the last load. */
    public void reload() {
        // The timer keeps ticking without an order or a connection, but no request is made.
        if (order == null || !internetAvailable) {
            return;
        }
        // Each load is its own request. retry resubscribes as long as the listener's
        // onRequestError returns true, and an error it declines goes to the error reporter.
        disposables.add(OrderManager.getInstance().loadChatMessages()
                .subscribeOn(Schedulers.io())
                .retry(e -> listener.onRequestError(e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, ErrorReporter.getInstance()::report));
    }

    /** Sends the location picked on the map as a message. */
    public void addClientLocation(Location location) {
        if (location != null) {
            send(OrderManager.getInstance().sendChatLocation(location));
        }
    }

    public void release() {
        // After this, any new request is disposed as soon as it is added.
        disposables.dispose();
    }

    public void render() {
        // The title is the crew's car, or empty when no crew is set.
        title.setText(crew != null ? crew.getCar() : null);
        messagesList.removeAllViews();
        for (ChatMessage message : messages) {
            TextView text = new TextView(getContext());
            // A message without text is a location and is shown by its coordinates.
            text.setText(message.getText() != null ? message.getText() : getContext().getString(
                    R.string.chat_location,
                    CrewsPanelView.formatAddress(message.getLatitude(), message.getLongitude())));
            // Driver messages sit at the start, the client's at the end.
            text.setGravity(message.getFromDriver() ? Gravity.START : Gravity.END);
            text.setBackgroundResource(message.getFromDriver() ? R.color.chat_driver_message : R.color.panel_background);
            messagesList.addView(text);
        }
    }

    private void onMessagesLoaded(List<ChatMessage> loaded) {
        if (displayState != DisplayState.VISIBLE) {
            // Only entries past the old list's length count as new. With 4 old and 6 loaded,
            // indexes 4 and 5 are checked and each driver message among them adds one. If fewer
            // are loaded, say 3, subList(3, 3) is empty and nothing counts.
            for (ChatMessage message : loaded.subList(Math.min(messages.size(), loaded.size()), loaded.size())) {
                if (message.getFromDriver()) {
                    unreadCount++;
                }
            }
        }
        // The loaded list replaces the old one whole, whether the chat is shown or hidden.
        messages = loaded;
        render();
    }

    private void sendText() {
        // Trimming keeps a message of only spaces from being sent. The field is cleared when the
        // request starts, not when it succeeds.
        String text = input.getText().toString().trim();
        if (!text.isEmpty()) {
            input.setText(null);
            send(OrderManager.getInstance().sendChatMessage(text));
        }
    }

    private void send(Completable request) {
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::reload, e -> {
                    ErrorReporter.getInstance().report(e);
                    Toast.makeText(getContext(), R.string.chat_send_error, Toast.LENGTH_SHORT).show();
                }));
    }
}
