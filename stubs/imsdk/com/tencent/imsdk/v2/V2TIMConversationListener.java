// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

import java.util.List;

public interface V2TIMConversationListener {
    void onNewConversation(List<V2TIMConversation> conversationList);
    void onConversationChanged(List<V2TIMConversation> conversationList);
}
