/*
 * Shows the admin variant of the order list: it loads the v2 order list layout, turns on the Up
 * arrow, which closes the screen, and switches each attached fragment into admin mode through
 * setAdmin(true). The top tab bar is looked up once in onCreate and handed out through getTabBar.
 */
package com.bralevex.app.order_v2;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class AdminOrderListActivity extends BaseActivity {
    private TabLayout tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_v2);
        initViews();
    }

    private void initViews() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabBar = (TabLayout) findViewById(R.id.top_tab_bar);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        ((OrderListFragment) fragment).setAdmin(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public TabLayout getTabBar() {
        return tabBar;
    }
}
