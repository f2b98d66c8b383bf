// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    private static long lastSeq;
    final V2TIMTextElem textElem;
    String sender;
    long timestamp, seq;

    V2TIMMessage(V2TIMTextElem textElem) { this.textElem = textElem; }

    /** Stamps the message as stored now: the time in seconds, and a sequence for ordering within a second. */
    void stamp(String sender) {
        this.sender = sender;
        timestamp = System.currentTimeMillis() / 1000;
        seq = ++lastSeq;
    }

    public V2TIMTextElem getTextElem() { return textElem; }
    /** Only text messages are made here. */
    public V2TIMCustomElem getCustomElem() { return null; }
    public V2TIMImageElem getImageElem() { return null; }
    public long getTimestamp() { return timestamp; }
    public String getSender() { return sender; }
    public boolean isSelf() { return sender != null && sender.equals(V2TIMManager.getInstance().getLoginUser()); }
}
