// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMConversationManager {
    private final Map<String, Map<String, V2TIMConversation>> conversationsByUser = new HashMap<>();
    private final List<V2TIMConversationListener> listeners = new ArrayList<>();

    public void addConversationListener(V2TIMConversationListener listener) { listeners.add(listener); }
    public void removeConversationListener(V2TIMConversationListener listener) { listeners.remove(listener); }

    /** The signed-in user's conversations, newest first, from index nextSeq. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        List<V2TIMConversation> list = new ArrayList<>(conversations(me).values());
        list.sort((a, b) -> Long.compare(b.getLastMessage().seq, a.getLastMessage().seq));
        int from = (int) Math.min(nextSeq, list.size());
        callback.onSuccess(new V2TIMConversationResult(list.subList(from, Math.min(list.size(), from + count))));
    }

    V2TIMConversation find(String owner, String peer) { return conversations(owner).get(peer); }

    private Map<String, V2TIMConversation> conversations(String owner) {
        return conversationsByUser.computeIfAbsent(owner, k -> new HashMap<>());
    }

    /** Adds a message to owner's conversation with peer and tells the listeners. */
    void add(String owner, String peer, V2TIMMessage msg) {
        V2TIMConversation conv = find(owner, peer);
        boolean isNew = conv == null;
        if (isNew) conversations(owner).put(peer, conv = new V2TIMConversation(peer));
        conv.messages.add(msg);
        if (!owner.equals(msg.sender)) conv.unreadCount++;
        notifyListeners(owner, conv, isNew);
    }

    void notifyListeners(String owner, V2TIMConversation conv, boolean isNew) {
        if (!owner.equals(V2TIMManager.getInstance().getLoginUser())) return;
        List<V2TIMConversation> changed = Collections.singletonList(conv);
        for (V2TIMConversationListener l : new ArrayList<>(listeners)) {
            if (isNew) l.onNewConversation(changed); else l.onConversationChanged(changed);
        }
    }
}
