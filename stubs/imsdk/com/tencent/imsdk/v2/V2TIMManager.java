// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGOUT = 3;
    static final int ERR_USER_SIG_INVALID = 70001;
    /** Shared with the backend stand-in, which issues the userSig as this HMAC of the user ID. */
    private static final String SIG_KEY = "belvaza-im-stand-in";

    private static V2TIMManager instance = new V2TIMManager();
    private final V2TIMConversationManager conversationManager = new V2TIMConversationManager();
    private final V2TIMMessageManager messageManager = new V2TIMMessageManager();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    private String loginUser;

    public static V2TIMManager getInstance() { return instance; }
    public static V2TIMConversationManager getConversationManager() { return instance.conversationManager; }
    public static V2TIMMessageManager getMessageManager() { return instance.messageManager; }

    public int getLoginStatus() { return loginUser != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT; }
    public String getLoginUser() { return loginUser; }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (userID == null || userID.isEmpty() || !sig(userID).equals(userSig)) {
            callback.onError(ERR_USER_SIG_INVALID, "userSig invalid");
            return;
        }
        loginUser = userID;
        callback.onSuccess();
    }

    private static String sig(String userID) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIG_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(userID.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    V2TIMUserFullInfo profile(String userID) {
        return profiles.computeIfAbsent(userID, id -> {
            V2TIMUserFullInfo info = new V2TIMUserFullInfo();
            info.userID = id;
            return info;
        });
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        List<V2TIMUserFullInfo> infos = new ArrayList<>();
        for (String id : userIDList) infos.add(profile(id));
        callback.onSuccess(infos);
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        V2TIMUserFullInfo self = profile(loginUser);
        if (info.nickName != null) self.nickName = info.nickName;
        if (info.faceUrl != null) self.faceUrl = info.faceUrl;
        callback.onSuccess();
    }

    /** Stores the message with both sides: for the receiver it counts as unread. */
    public void sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        V2TIMMessage msg = messageManager.createTextMessage(text);
        msg.stamp(loginUser);
        conversationManager.add(loginUser, userID, msg);
        conversationManager.add(userID, loginUser, msg);
        callback.onSuccess(msg);
    }
}
