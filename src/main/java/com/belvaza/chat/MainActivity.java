package com.belvaza.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity {

    private final TextView[] tabs = new TextView[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.tabcontent);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 底部标签栏
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(Color.parseColor("#F7F7F7"));
        String[] names = {"消息", "朋友圈"};
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            tabs[i] = new TextView(this);
            tabs[i].setText(names[i]);
            tabs[i].setTextSize(14);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(v -> showTab(idx));
            tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));

        setContentView(root);
        if (savedInstanceState == null) showTab(0);
    }

    private void showTab(int idx) {
        Fragment page = idx == 0 ? new ConversationListFragment() : new MomentsFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.tabcontent, page).commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == idx);
            tabs[i].setTextColor(Color.parseColor(i == idx ? "#07C160" : "#1A1A1A"));
        }
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
