/*
 * Drives the first, province step of a region picker. A single-thread executor reads every entry
 * of a bundled province JSON asset and posts them to a RegionAdapter on the UI thread. The
 * province of the region passed as "selected_region" is pinned to the top. Tapping a province
 * stores its name and code in newRegion, hides this fragment, and adds RegionSelectionFragment
 * under its tag with "new_region" in its arguments. The toolbar home item finishes the host
 * activity.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bralevex.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceSelectionFragment extends Fragment implements RegionAdapter.OnRegionSelectedListener {
    public static final String TAG = "e";

    /**
     * One background thread reads the asset, and onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private RecyclerView regionList;
    private RegionAdapter adapter;
    /**
     * The region chosen before the picker opened, or null; it only decides which row is pinned.
     */
    private Region selectedRegion;
    /**
     * Starts empty; this step fills only the province fields before handing it to the next
     * fragment.
     */
    private Region newRegion = new Region();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments() must be non-null here, so the arguments have to be set before the
        // fragment is created.
        selectedRegion = getArguments().getParcelable("selected_region");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_region_selection, null);
        regionList = (RecyclerView) rootView.findViewById(R.id.region_list);
        regionList.setLayoutManager(new LinearLayoutManager(getContext()));
        RegionItem selectedRegionItem = null;
        if (selectedRegion != null) {
            // The pinned item carries the province code and name; RegionAdapter.setRegions moves
            // the entry with that code to the front.
            selectedRegionItem = new RegionItem(selectedRegion.provinceCode, selectedRegion.provinceName);
        }
        adapter = new RegionAdapter(getContext(), selectedRegionItem);
        adapter.setOnRegionSelectedListener(this);
        regionList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assets are read through getActivity(), which is available once the activity is created.
        executor.execute(() -> loadProvinces());
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void loadProvinces() {
        InputStream openStream = null;
        try {
            openStream = getActivity().getAssets().open("region/provinces.json");

            byte[] jsonBytes = new byte[openStream.available()];
            openStream.read(jsonBytes);
            // The bytes are decoded with the platform default charset.
            String json = new String(jsonBytes);

            JSONArray regions = new JSONArray(json);
            List<RegionItem> regionItems = new ArrayList<>();
            for (int i = 0; i < regions.length(); i++) {
                JSONObject jsonObject = regions.getJSONObject(i);
                RegionItem item = new RegionItem();
                // Unlike the county step, nothing is filtered here; every entry in the asset
                // becomes a row.
                item.code = jsonObject.optString("code");
                item.name = jsonObject.optString("name");

                regionItems.add(item);
            }

            // The adapter must be changed on the UI thread, so the list is posted to the
            // RecyclerView's message queue.
            regionList.post(() -> showProvinces(regionItems));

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

    private void showProvinces(List<RegionItem> regionItems) {
        adapter.setRegions(regionItems);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // At this first step, up closes the whole picker, and no result is set here.
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRegionSelected(RegionItem regionItem) {
        Log.i(TAG, regionItem + " selected");

        // Only the province is known at this point; the later fragments fill in city and county.
        newRegion.provinceName = regionItem.name;
        newRegion.provinceCode = regionItem.code;
        RegionSelectionFragment districtFragment = new RegionSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("new_region", newRegion);
        districtFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // This fragment is hidden rather than removed, so it stays in the fragment manager while
        // the next step is on screen.
        fragmentTransaction.hide(this);
        fragmentTransaction.add(R.id.fragment_container, districtFragment, RegionSelectionFragment.TAG);
        fragmentTransaction.commit();
    }
}
