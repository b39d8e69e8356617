/*
 * Hosts a SalesmanSelectFragment, created with a type argument of 0, in the content container. Up
 * and back both go through popFragmentOrFinish, which removes the fragment named by the top back
 * stack entry or finishes the activity when the stack is empty.
 */
package com.bralevex.app.profile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;

public class ChangeSalesmanActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_salesman);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		android.support.v4.app.Fragment fragment = new SalesmanSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		fragment.setArguments(bundle);
		// The first fragment is added without addToBackStack, so it is not counted in the back
		// stack, and back with nothing stacked finishes the activity.
		getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			popFragmentOrFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up and always consumed here, so every back press goes through
		// popFragmentOrFinish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popFragmentOrFinish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Removes the top fragment of the back stack, or finishes when the stack is empty
	private void popFragmentOrFinish() {
		int stackCount = getSupportFragmentManager().getBackStackEntryCount();
		if (stackCount == 0)
			finish();
		else {
			// The entry name is used as a fragment tag, so each stacked fragment must have been
			// added under the same tag as its back stack entry name.
			String tag = getSupportFragmentManager().getBackStackEntryAt(stackCount - 1).getName();
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(tag)).commit();
			getSupportFragmentManager().popBackStack();
		}
	}
}
