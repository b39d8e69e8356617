/*
 * Drives the county step of a region picker. The picker starts from a region passed in the
 * arguments whose province and city are already chosen. A single-thread executor reads a bundled
 * JSON asset, keeps the entries whose parent_code equals that city code, and posts them to the
 * RegionAdapter on the UI thread. Tapping an entry fills the county fields and returns the region
 * to the host activity as RESULT_OK under "new_region", then finishes the activity. The toolbar
 * home item runs onBackKey, which removes this fragment and shows the fragment tagged
 * RegionSelectionFragment.TAG again.
 */
package com.bralevex.app.profile;

import android.app.Activity;
import android.content.Intent;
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

public class AreaSelectionFragment extends BackKeyFragment implements RegionAdapter.OnRegionSelectedListener {
    public static final String TAG = "c";

    /**
     * One background thread runs the asset load off the main thread, and onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the province and city picked in earlier steps; onRegionSelected adds the county to it
     * and returns it.
     */
    private Region newRegion;
    /**
     * The region the user had before opening the picker, or null; it only decides which row is
     * pinned at the top.
     */
    private Region selectedRegion;
    private RecyclerView regionList;
    private RegionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments() must be non-null here, so the fragment has to be given its arguments
        // before it is created.
        selectedRegion = getArguments().getParcelable("selected_region");
        newRegion = getArguments().getParcelable("new_region");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_region_selection, null);

        regionList = (RecyclerView) rootView.findViewById(R.id.region_list);
        regionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // bindKeyListener yields the old county only when it belongs to the same province and
        // city, so the adapter pins a row only when that row can be in this list.
        adapter = new RegionAdapter(getContext(), bindKeyListener());
        adapter.setOnRegionSelectedListener(this);
        regionList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load needs getActivity() for the assets, which is available once the activity is
        // created.
        executor.execute(() -> loadAreas());
    }

    private void loadAreas() {
        InputStream openStream = null;
        try {
            openStream = getActivity().getAssets().open("region/areas.json");

            byte[] jsonBytes = new byte[openStream.available()];
            openStream.read(jsonBytes);
            // The bytes are decoded with the platform default charset.
            String json = new String(jsonBytes);

            JSONArray regions = new JSONArray(json);
            List<RegionItem> regionItems = new ArrayList<>();
            for (int i = 0; i < regions.length(); i++) {
                JSONObject jsonObject = regions.getJSONObject(i);
                RegionItem item = new RegionItem();
                item.code = jsonObject.optString("code");
                item.name = jsonObject.optString("name");
                // optString gives "" for a missing key, so an entry without parent_code never
                // matches a non-empty city code.
                item.parentCode = jsonObject.optString("parent_code");

                // Example: if cityCode is "0101", only entries with parent_code "0101" are kept. A
                // null cityCode matches nothing, and the list stays empty.
                if (item.parentCode.equals(newRegion.cityCode)) {
                    regionItems.add(item);
                }
            }

            // The adapter must be changed on the UI thread, so the list is handed over through the
            // RecyclerView's message queue.
            regionList.post(() -> showAreas(regionItems));

        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (JSONException exception) {
            exception.printStackTrace();
        } finally {
            if (openStream != null) {
                try {
                    openStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private void showAreas(List<RegionItem> regionItems) {
        adapter.setRegions(regionItems);
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but lets a load that is already running finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button is handled the same way as going back.
        if (id == android.R.id.home) {
            onBackKey();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean onBackKey() {

        // This fragment is removed rather than popped, and the hidden city fragment is shown again
        // by its tag. Returning true marks the back event as handled.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        fragmentTransaction.remove(this);

        fragmentTransaction.show(getActivity().getSupportFragmentManager().findFragmentByTag(RegionSelectionFragment.TAG));
        fragmentTransaction.commit();

        return true;
    }

    @Override
    public void onRegionSelected(RegionItem regionItem) {
        Log.i(TAG, regionItem + " selected");

        // Only the county fields are set here. Province and city fields are kept as they arrived
        // under "new_region".
        newRegion.countyName = regionItem.name;
        // The activity that started the picker receives this object under "new_region" in its
        // result intent.
        newRegion.countyCode = regionItem.code;
        // return the new region to the calling activity
        Intent data = new Intent();
        data.putExtra("new_region", newRegion);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Returns the old county as an item carrying its city code, only when both regions exist and
     * their province and city codes match. Otherwise it returns null, so no row is pinned.
     * Example: the old region has province P1 and city C1. A new region P1/C1 pins the old county,
     * while P1/C2 returns null.
     */
    private RegionItem bindKeyListener() {
        // Selected region and new region are the same
        if (selectedRegion != null && newRegion != null
                && selectedRegion.provinceCode.equals(newRegion.provinceCode)
                && selectedRegion.cityCode.equals(newRegion.cityCode)) {
            return new RegionItem(selectedRegion.countyCode
                    , selectedRegion.countyName
                    , selectedRegion.cityCode);
        }

        return null;
    }
}
