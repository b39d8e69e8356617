/*
 * Order list screen: it inflates its layout, enables the up button, and exposes the top TabLayout
 * through getTabBar so callers can fill it in. The getter returns null until onCreate has run
 * initViews.
 */
package com.bralevex.app.order;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class OrderListActivity extends BaseActivity {

    private TabLayout tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initViews();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabBar = (TabLayout) findViewById(R.id.top_tab_bar);
    }

    public TabLayout getTabBar() {
        return tabBar;
    }
}
