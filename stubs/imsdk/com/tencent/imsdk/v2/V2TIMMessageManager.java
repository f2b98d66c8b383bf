// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageManager {
    public V2TIMMessage createTextMessage(String text) { return new V2TIMMessage(new V2TIMTextElem(text)); }

    /** Stores the message in the signed-in user's conversation with userID, as sent by sender. */
    public void insertC2CMessageToLocalStorage(V2TIMMessage msg, String userID, String sender,
                                               V2TIMValueCallback<V2TIMMessage> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        msg.stamp(sender);
        V2TIMManager.getConversationManager().add(me, userID, msg);
        callback.onSuccess(msg);
    }

    /** Up to count messages with userID older than lastMsg (all when null), newest first. */
    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg,
                                         V2TIMValueCallback<List<V2TIMMessage>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        V2TIMConversation conv = V2TIMManager.getConversationManager().find(me, userID);
        List<V2TIMMessage> result = new ArrayList<>();
        for (int i = conv == null ? -1 : conv.messages.size() - 1; i >= 0 && result.size() < count; i--) {
            V2TIMMessage m = conv.messages.get(i);
            if (lastMsg == null || m.seq < lastMsg.seq) result.add(m);
        }
        callback.onSuccess(result);
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        V2TIMConversation conv = V2TIMManager.getConversationManager().find(me, userID);
        if (conv != null && conv.unreadCount > 0) {
            conv.unreadCount = 0;
            V2TIMManager.getConversationManager().notifyListeners(me, conv, false);
        }
        callback.onSuccess();
    }
}
