package com.evlerio.reader.domain.social.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Hands arriving messages (from a push or a poll) to the managers that handle their types. Each
 * handler gets the messages it is the handler of, with their JSON by id, and reports back when it
 * has processed them.
 */
public class DkMessageLooper {

    public interface MessageHandlerCallback {
        void notifyNewMessagesProcessed(boolean succeeded);
    }

    public interface MessageHandler {
        boolean isHandlerOf(DkMessage message);

        void notifyNewMessagesArrived(ArrayList<DkMessage> messages, HashMap<String, JSONObject> idToJsonMap, MessageHandlerCallback callback);
    }

    private final List<MessageHandler> mHandlers = new LinkedList<>();

    public DkMessageLooper() {
    }

    public synchronized void addMessageHandler(MessageHandler handler) {
        if (handler != null && !mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public synchronized void removeMessageHandler(MessageHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Parses the messages (ones that fail to parse are dropped) and gives each handler its own;
     * the callback hears once every handler has reported, succeeded only if all did.
     */
    public void dispatchMessages(List<JSONObject> jsonMessages, final MessageHandlerCallback callback) {
        final ArrayList<DkMessage> messages = new ArrayList<>();
        final HashMap<String, JSONObject> idToJson = new HashMap<>();
        for (JSONObject json : jsonMessages) {
            try {
                DkMessage message = DkMessageUtils.createMessageFromJson(json);
                if (message != null) {
                    messages.add(message);
                    idToJson.put(message.mMessageId, json);
                }
            } catch (JSONException e) {
                // a message that does not parse is dropped
            }
        }
        List<MessageHandler> handlers;
        synchronized (this) {
            handlers = new ArrayList<>(mHandlers);
        }
        final List<MessageHandler> targets = new ArrayList<>();
        final List<ArrayList<DkMessage>> batches = new ArrayList<>();
        for (MessageHandler handler : handlers) {
            ArrayList<DkMessage> own = new ArrayList<>();
            for (DkMessage message : messages) {
                if (handler.isHandlerOf(message)) {
                    own.add(message);
                }
            }
            if (!own.isEmpty()) {
                targets.add(handler);
                batches.add(own);
            }
        }
        if (targets.isEmpty()) {
            if (callback != null) {
                callback.notifyNewMessagesProcessed(true);
            }
            return;
        }
        final int[] counts = new int[2];
        for (int i = 0; i < targets.size(); i++) {
            targets.get(i).notifyNewMessagesArrived(batches.get(i), idToJson, new MessageHandlerCallback() {
                @Override
                public void notifyNewMessagesProcessed(boolean succeeded) {
                    synchronized (counts) {
                        counts[0]++;
                        if (succeeded) {
                            counts[1]++;
                        }
                        if (counts[0] == targets.size() && callback != null) {
                            callback.notifyNewMessagesProcessed(counts[1] == targets.size());
                        }
                    }
                }
            });
        }
    }
}
