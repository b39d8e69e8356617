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
		h().a(true);

		android.support.v4.app.f fragment = new SalesmanSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		fragment.b(bundle);
		f().a().a(R.id.content, fragment).b();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			checkLogin();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up and always consumed here, so every back press goes through
		// checkLogin.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkLogin();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Removes the top fragment of the back stack, or finishes when the stack is empty
	private void checkLogin() {
		int stackCount = f().d();
		if (stackCount == 0)
			finish();
		else {
			// stackCount - 1 is the topmost entry; with one entry on the stack its index is 0.
			String tag = f().a(stackCount - 1).f();
			f().a().a(f().a(tag)).b();
			f().b();
		}
	}
}
