// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversation {
    final String userID;
    final List<V2TIMMessage> messages = new ArrayList<>();
    int unreadCount;

    V2TIMConversation(String userID) { this.userID = userID; }

    public String getUserID() { return userID; }
    public String getShowName() { return V2TIMManager.getInstance().profile(userID).getNickName(); }
    public V2TIMMessage getLastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
    public int getUnreadCount() { return unreadCount; }
}
