/*
 * Builds a conversation list screen in code: a title bar with canvas-drawn icons sits above a
 * ListView, and tapping a row opens ChatActivity for that row's peer. loadConversations asks the
 * IM SDK for up to 100 conversations and rebuilds dataList from them. ensureCustomerService then
 * puts a customer-service row on top when no conversation with csId exists, and requests user
 * profiles for avatars. Avatar images are downloaded on a four-thread pool into avatarCache, keyed
 * by peer ID, and ConvAdapter reads that cache each time it binds a row. A background config
 * request can replace csId and the welcome text and then triggers another reload, alongside
 * reloads on view creation, onStart, onResume and every SDK conversation callback.
 */
package com.belvaza.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationListFragment extends Fragment {

    private ListView listView;
    private ConvAdapter adapter;
    /**
     * Backing list for the adapter. It is cleared and refilled on each successful load, and gets a
     * customer-service row at index 0 when needed; the click handler indexes it by list position.
     */
    private List<ConvItem> dataList = new ArrayList<>();

    private static final String CONFIG_API   = "https://config.example/api.php";
    // 硬编码兜底值：服务端无法访问时使用
    private static final String CS_ID_DEFAULT = "10000001";

    /**
     * Shared by the config fetch and avatar downloads. It is shut down in onDestroy, after which
     * loadBitmap queues nothing.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Decoded avatars keyed by peer ID rather than URL, so a new face URL for the same peer
     * overwrites the old image. It is synchronized because pool threads write it while getView
     * reads it on the UI thread, and it is never cleared on reload.
     */
    private Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<>());
    // 动态请求中的值，成功则覆盖静态值，失败时保持静态值
    private volatile String csId      = CS_ID_DEFAULT;
    /**
     * Subtitle of an inserted customer-service row. A successful config response replaces it with
     * the first non-blank entry of push_messages.
     */
    private volatile String csFirstMsg = "有问题欢迎联系客服";
    /**
     * Held so onDestroyView can unregister the same instance that onCreateView registered.
     */
    private V2TIMConversationListener conversationListener;

    /**
     * Row model holding preformatted strings. faceUrl is recorded, but rows draw their image from
     * avatarCache.
     */
    static class ConvItem {
        String peerId, title, subtitle, time, faceUrl;
        long unreadCount;
    }

    /**
     * Builds the view tree without XML, registers the SDK listener, then starts the config fetch
     * and a first load; onStart and onResume each load again right after.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 根容器
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#EDEDED"));

        // ── 自定义标题栏 ────────────────────────────────
        LinearLayout titleBar = new LinearLayout(getContext());
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setBackgroundColor(Color.parseColor("#EDEDED"));
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(0, 0, dp(6), 0);

        // 左侧占位（平衡右侧图标）
        View leftSpacer = new View(getContext());
        // Fixed-width spacer that offsets the two icons on the right, so the weighted title stays
        // near the horizontal center.
        leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(dp(80), 1));
        titleBar.addView(leftSpacer);

        // 居中标题
        TextView tvTitle = new TextView(getContext());
        tvTitle.setText("落落");
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(Color.parseColor("#1A1A1A"));
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all width not taken by the spacer and icons.
        titleBar.addView(tvTitle, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 右侧：搜索图标（用位图模拟放大镜）
        ImageView ivSearch = new ImageView(getContext());
        // Drawn at 24dp inside a 28dp view, leaving a small border around the magnifier.
        ivSearch.setImageBitmap(makeSearchIcon(dp(24), Color.parseColor("#333333")));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(dp(28), dp(28));
        searchLp.setMargins(0, 0, dp(6), 0);
        ivSearch.setLayoutParams(searchLp);
        titleBar.addView(ivSearch);

        // 右侧：加号（圆角方框样式）
        ImageView ivPlus = new ImageView(getContext());
        ivPlus.setImageBitmap(makePlusCircleIcon(dp(28), Color.parseColor("#333333")));
        ivPlus.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        titleBar.addView(ivPlus);

        root.addView(titleBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        // ── 对话列表 ─────────────────────────────────────
        listView = new ListView(getContext());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.WHITE);
        adapter = new ConvAdapter();
        listView.setAdapter(adapter);
        // pos maps straight into dataList because the ListView has no header rows; position 0 may
        // be the inserted customer-service row, which opens a chat with csId.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            ConvItem item = dataList.get(pos);
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("peer", item.peerId);
            startActivity(intent);
        });
        // Height 0 with weight 1 lets the list fill everything below the 50dp title bar.
        root.addView(listView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Any new or changed conversation triggers a full reload. The lists passed in are not
        // used. onDestroyView removes the listener.
        V2TIMManager.getConversationManager().addConversationListener(
            conversationListener = new V2TIMConversationListener() {
                @Override
                public void onNewConversation(List<V2TIMConversation> list) {
                    loadConversations();
                }
                @Override
                public void onConversationChanged(List<V2TIMConversation> list) {
                    loadConversations();
                }
            });
        // The config fetch is asynchronous, so the first load runs with the default csId and
        // welcome text; a successful config response triggers a second load with the new values.
        fetchRemoteConfig();
        loadConversations();
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        loadConversations();
    }
    @Override public void onStart() {
        super.onStart();
        loadConversations();
    }
    @Override public void onDestroyView() {
        // Paired with the registration in onCreateView, so each view lifetime adds and removes one
        // listener.
        V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
        super.onDestroyView();
    }
    @Override public void onDestroy() {
        // shutdown lets queued downloads finish but rejects new tasks, which is why loadBitmap
        // checks isShutdown first.
        executor.shutdown();
        super.onDestroy();
    }

    private void fetchRemoteConfig() {
        executor.execute(() -> {
            try {
                URL url = new URL(CONFIG_API);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                InputStream is = c.getInputStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // response body as one token.
                String body = new Scanner(is).useDelimiter("\\A").next();
                is.close();
                c.disconnect();
                JSONObject j = new JSONObject(body);
                // Only code 0 is accepted; a missing code reads as -1 and is ignored. For example,
                // code 0 with cs_id " 123 " and push_messages ["hi"] sets csId to "123" and
                // csFirstMsg to "hi", while a blank cs_id keeps the current value. Network or JSON
                // errors are swallowed and leave the values unchanged.
                if (j.optInt("code", -1) == 0) {
                    String newId = j.optString("cs_id", "").trim();
                    if (!newId.isEmpty()) csId = newId;   // 覆盖静态兜底值
                    JSONArray arr = j.optJSONArray("push_messages");
                    if (arr != null && arr.length() > 0) {
                        String msg = arr.optString(0, "").trim();
                        if (!msg.isEmpty()) csFirstMsg = msg;
                    }
                    // getActivity is null once the fragment is detached, in which case the reload
                    // is skipped.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(this::loadConversations);
                }
            } catch (Exception ignore) {}
        });
    }

    /**
     * Requests from offset 0 with a count of 100, and errors leave the current rows untouched. On
     * success dataList is cleared before the null check, so a null result leaves it empty and
     * skips the customer-service step.
     */
    private void loadConversations() {
        // 从头拉取最多 100 条会话
        V2TIMManager.getConversationManager().getConversationList(0, 100,
            new V2TIMValueCallback<V2TIMConversationResult>() {
                @Override
                public void onError(int code, String msg) {}
                @Override
                public void onSuccess(V2TIMConversationResult result) {
                    dataList.clear();
                    List<V2TIMConversation> list = result.getConversationList();
                    if (list == null) return;
                    List<String> peerIds = new ArrayList<>();
                    for (V2TIMConversation conv : list) {
                        ConvItem item = new ConvItem();
                        item.peerId      = conv.getUserID();
                        item.title       = conv.getShowName();
                        // Falls back to the peer ID when the SDK has no display name.
                        if (item.title == null || item.title.isEmpty())
                            item.title = item.peerId;
                        item.subtitle    = buildSubtitle(conv.getLastMessage());
                        item.unreadCount = conv.getUnreadCount();
                        item.time        = buildTime(conv.getLastMessage());
                        dataList.add(item);
                        peerIds.add(item.peerId);
                    }
                    // The refresh is posted to the UI thread. ensureCustomerService then runs on
                    // the callback thread and may prepend a row and post another refresh.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
                    ensureCustomerService(peerIds);
                }
            });
    }

    /**
     * Either the SDK already holds a conversation with csId, in which case only avatars load, or a
     * synthetic row is prepended. The stored unread count applies only when the saved peer equals
     * the current csId. For example, saved peer "A" with unread 2 shows badge 2 when csId is "A",
     * and 0 after csId changes to "B". Without an activity the count stays at the default 0.
     */
    private void ensureCustomerService(List<String> existingPeerIds) {
        // 已有客服会话则只刷新头像，不重复插入
        if (existingPeerIds.contains(csId)) {
            loadAvatars(existingPeerIds);
            return;
        }
        // 从 SharedPreferences 读取客服欢迎消息的未读数
        ConvItem cs = new ConvItem();
        cs.peerId  = csId;
        cs.title   = "客服";
        cs.subtitle = csFirstMsg;
        cs.time    = "";
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "belvaza_prefs", Context.MODE_PRIVATE);
            String spPeer = prefs.getString("cs_welcome_peer", "");
            cs.unreadCount = spPeer.equals(csId) ? prefs.getInt("cs_welcome_unread", 0) : 0;
        }
        dataList.add(0, cs);
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        // 把客服 ID 也加入头像拉取列表
        List<String> allIds = new ArrayList<>(existingPeerIds);
        allIds.add(0, csId);
        loadAvatars(allIds);
    }

    /**
     * Precedence is a text element, then custom JSON whose type is "image", then an image element,
     * else an empty string. Custom data that is not JSON, or has another type, falls through to
     * the later checks. The bytes are decoded with the platform default charset.
     */
    private String buildSubtitle(V2TIMMessage msg) {
        if (msg == null) return "";
        if (msg.getTextElem() != null)
            return msg.getTextElem().getText();
        // 自定义消息
        if (msg.getCustomElem() != null
                && msg.getCustomElem().getData() != null) {
            try {
                String raw = new String(msg.getCustomElem().getData());
                JSONObject j = new JSONObject(raw);
                if ("image".equals(j.optString("type")))
                    return "[图片]";
            } catch (Exception ignore) {}
        }
        if (msg.getImageElem() != null) return "[图片]";
        return "";
    }

    /**
     * The SDK timestamp is in seconds, hence the factor of 1000. A message from the same calendar
     * day shows as HH:mm; one under 7 days old in the same year shows a weekday; anything else
     * shows month and day.
     */
    private String buildTime(V2TIMMessage msg) {
        if (msg == null) return "";
        long ts = msg.getTimestamp();
        if (ts <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar t   = Calendar.getInstance();
        t.setTimeInMillis(ts * 1000L);
        if (now.get(Calendar.YEAR) == t.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == t.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == t.get(Calendar.DAY_OF_MONTH)) {
            return String.format("%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
        }
        // Elapsed milliseconds are truncated to whole days. A message 35 hours old gives 1, and
        // one 6.9 days old gives 6 and still shows a weekday.
        long diffDays = (now.getTimeInMillis() - t.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
        // A message under 7 days old but from the previous year falls through to the month-day
        // form.
        if (diffDays < 7 && now.get(Calendar.YEAR) == t.get(Calendar.YEAR)) {
            String[] d = {"日","一","二","三","四","五","六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
            // array starting at 日.
            return "周" + d[t.get(Calendar.DAY_OF_WEEK) - 1];
        }
        // Calendar.MONTH is zero-based, hence the +1.
        return (t.get(Calendar.MONTH) + 1) + "月" + t.get(Calendar.DAY_OF_MONTH) + "日";
    }

    /**
     * Sends one batch profile request. For each profile with a non-empty face URL, every row with
     * that peer ID records the URL and queues a download; the cached bitmap is replaced when the
     * download finishes. Errors are ignored.
     */
    private void loadAvatars(List<String> peerIds) {
        if (peerIds.isEmpty()) return;
        V2TIMManager.getInstance().getUsersInfo(peerIds,
            new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
                @Override
                public void onError(int code, String msg) {}
                @Override
                public void onSuccess(List<V2TIMUserFullInfo> infos) {
                    if (infos == null) return;
                    for (V2TIMUserFullInfo info : infos) {
                        if (info.getFaceUrl() != null && !info.getFaceUrl().isEmpty()) {
                            for (ConvItem item : dataList) {
                                if (item.peerId != null && item.peerId.equals(info.getUserID())) {
                                    item.faceUrl = info.getFaceUrl();
                                    loadBitmap(info.getFaceUrl(), item.peerId);
                                }
                            }
                        }
                    }
                }
            });
    }

    private void loadBitmap(String urlStr, String peerId) {
        // Avoids RejectedExecutionException from execute after onDestroy has shut the pool down.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream is = conn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                // decodeStream yields null for undecodable data, in which case nothing is cached
                // and the placeholder stays.
                if (bmp != null) {
                    avatarCache.put(peerId, bmp);
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
                }
            } catch (Exception ignore) {}
        });
    }

    /**
     * Reads dataList directly and uses the position as the item ID.
     */
    class ConvAdapter extends BaseAdapter {

        @Override public int getCount() { return dataList.size(); }
        @Override public Object getItem(int i) { return dataList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled rows keep their old contents, so every view below is set on each bind,
            // including badge visibility and the placeholder image.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_conversation, parent, false);
            }
            ConvItem item = dataList.get(pos);
            ImageView avatar = convertView.findViewById(R.id.avatar);
            TextView  title  = convertView.findViewById(R.id.title);
            TextView  sub    = convertView.findViewById(R.id.subtitle);
            TextView  time   = convertView.findViewById(R.id.time);
            TextView  badge  = convertView.findViewById(R.id.badge);

            title.setText(item.title);
            sub.setText(item.subtitle != null ? item.subtitle : "");
            time.setText(item.time != null ? item.time : "");

            // 头像圆角
            android.graphics.drawable.GradientDrawable avBg =
                new android.graphics.drawable.GradientDrawable();
            avBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            avBg.setCornerRadius(dp(6));
            avatar.setBackground(avBg);
            avatar.setClipToOutline(true);

            Bitmap cached = avatarCache.get(item.peerId);
            if (cached != null) {
                avatar.setImageBitmap(cached);
            } else {
                avatar.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            // A count of 150 shows "99+", 5 shows "5", and 0 or less hides the badge.
            if (item.unreadCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(item.unreadCount > 99 ? "99+" : String.valueOf(item.unreadCount));
            } else {
                badge.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    // ── DP 转换工具 ──────────────────────────────────────
    private int dp(int dp) {
        // Scales by screen density and truncates: at density 2.75, dp(6) is 16.5, which becomes
        // 16. It needs the fragment attached because it reads getResources.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // ── 标题栏图标：放大镜（Canvas 绘制）──
    private Bitmap makeSearchIcon(int sz, int color) {
        Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sz / 8f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // 圆圈
        float r  = sz * 0.30f;
        float cx = sz * 0.38f, cy = sz * 0.38f;
        c.drawCircle(cx, cy, r, p);
        // 手柄
        p.setStrokeWidth(sz / 7f);
        float angle = (float) (Math.PI * 3 / 4); // 135°
        // The handle starts on the ring at 135°; canvas y grows downward, so a positive sine moves
        // that point below the center.
        float hx = cx + r * (float) Math.cos(angle);
        float hy = cy + r * (float) Math.sin(angle);
        c.drawLine(hx, hy, sz * 0.88f, sz * 0.88f, p);
        return bmp;
    }

    // ── 标题栏图标：圆角方框 + 加号 ──────────────────────
    private Bitmap makePlusCircleIcon(int sz, int color) {
        Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        float sw = sz / 9f;
        p.setStrokeWidth(sw);
        p.setStrokeCap(Paint.Cap.ROUND);
        // 圆角方框
        float margin = sw * 0.5f;
        RectF rect = new RectF(margin, margin, sz - margin, sz - margin);
        c.drawRoundRect(rect, sz * 0.18f, sz * 0.18f, p);
        // 加号
        float cx = sz * 0.5f, cy = sz * 0.5f;
        float arm = sz * 0.26f;
        c.drawLine(cx, cy - arm, cx, cy + arm, p);
        c.drawLine(cx - arm, cy, cx + arm, cy, p);
        return bmp;
    }
}
