/*
 * Second step of a region picker. It lists only the cities whose parent code matches the province
 * already stored in the "new_region" argument. On a tap it writes the city into that Region and
 * opens AreaSelectionFragment on top, passing both Region arguments along. The city list is parsed
 * from a bundled JSON asset on a single background thread and handed back to the RecyclerView on
 * the UI thread. Back, by key or by the home button, removes this fragment and shows the one
 * tagged ProvinceSelectionFragment.TAG again.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bralevex.app.R;
import com.bralevex.app.widget.BackKeyFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectionFragment extends BackKeyFragment implements RegionAdapter.OnRegionSelectedListener {
    public static final String TAG = "a";

    private RecyclerView regionList;
    private RegionAdapter adapter;

    /**
     * One worker thread runs loadRegions; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Region selectedRegion;
    private Region newRegion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Arguments must be present and hold "new_region", because loadRegions and
        // onRegionSelected read its fields without a null check; "selected_region" may be absent.
        selectedRegion = args.getParcelable("selected_region");
        newRegion = args.getParcelable("new_region");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_selection, null);
        regionList = view.findViewById(R.id.region_list);
        regionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is given the previously chosen city, or null, as worked out by
        // bindKeyListener from the two regions.
        adapter = new RegionAdapter(getContext(), bindKeyListener());
        adapter.setOnRegionSelectedListener(this);
        regionList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadRegions posts to regionList and adapter, so it must start only after the view method
        // onCreateView has set them.
        executor.execute(this::loadRegions);
    }

    private void loadRegions() {
        InputStream is = null;
        try {
            is = getActivity().getAssets().open("region/cities.json");
            // The whole asset is read into one buffer sized by available() and decoded with the
            // platform default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer);
            JSONArray cities = new JSONArray(json);
            List<RegionItem> regions = new ArrayList<>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                RegionItem item = new RegionItem();
                item.code = city.optString("code");
                item.name = city.optString("name");
                item.parentCode = city.optString("parent_code");
                // optString returns "" for a missing key, so an entry without parent_code never
                // matches a non-empty province code.
                if (item.parentCode.equals(newRegion.provinceCode)) {
                    regions.add(item);
                }
            }
            // The list is built off the main thread, so it is handed to the adapter through a post
            // on the RecyclerView's UI thread.
            regionList.post(() -> showRegions(regions));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showRegions(List<RegionItem> regions) {
        adapter.setRegions(regions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackKey();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRegionSelected(RegionItem item) {
        Log.i(TAG, item + " selected");
        // newRegion is changed in place, and this same object is handed to the area step.
        newRegion.cityName = item.name;
        newRegion.cityCode = item.code;

        AreaSelectionFragment fragment = new AreaSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("selected_region", selectedRegion);
        args.putParcelable("new_region", newRegion);
        fragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // This fragment is hidden rather than removed, so it stays in the manager with its loaded
        // list.
        transaction.hide(this);
        transaction.add(R.id.fragment_container, fragment, AreaSelectionFragment.TAG);
        transaction.commit();
    }

    @Override
    protected boolean onBackKey() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.remove(this);
        // A fragment tagged ProvinceSelectionFragment.TAG must already be in the manager for
        // show() to have a target.
        transaction.show(getActivity().getSupportFragmentManager().findFragmentByTag(ProvinceSelectionFragment.TAG));
        transaction.commit();
        return true;
    }

    /**
     * Returns an item built from selectedRegion's city code, city name and province code, only
     * when both regions exist and their province codes are equal; otherwise it returns null.
     */
    private RegionItem bindKeyListener() {
        if (selectedRegion != null && newRegion != null) {
            if (selectedRegion.provinceCode.equals(newRegion.provinceCode)) {
                return new RegionItem(selectedRegion.cityCode, selectedRegion.cityName, selectedRegion.provinceCode);
            }
        }

        return null;
    }
}
