/*
 * Hosts the region picker, which starts from a ProvinceSelectionFragment. That fragment is given
 * an empty argument bundle and added to fragment_container when the activity is created.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class RegionSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_region_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new ProvinceSelectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Tagging the fragment with ProvinceSelectionFragment.TAG lets it be found later through
        // findFragmentByTag.
        fragmentTransaction.add(R.id.fragment_container, fragment, ProvinceSelectionFragment.TAG);
        fragmentTransaction.commit();
    }

}
