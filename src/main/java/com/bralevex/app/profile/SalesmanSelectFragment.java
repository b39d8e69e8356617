/*
 * Shows a searchable list of contact rows whose role column is 1 and lets the user pick one, in
 * one of two modes set by the "type" argument. Each keystroke is debounced through a handler,
 * which restarts a cursor loader with a LIKE filter on name or account. Loaded cursors are swapped
 * into a cursor adapter that marks the row whose uid equals its selected id. In mode 0 a tap
 * pushes a CustomerSelectionFragment for that uid; in the other mode a tap only moves the mark,
 * and the menu's complete action sends the change to the server for the customer given in the
 * arguments.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;

public class SalesmanSelectFragment extends android.support.v4.app.Fragment {
	public static final String TAG = "j";
	private EditText searchEdit;
	private ListView listView;
	private SalesmanCursorAdapter adapter;
	/**
	 * Set to 0 in mode 0 and 1 otherwise, and used for every init, restart and destroy call, so
	 * the two modes never share a loader in the activity's loader manager.
	 */
	private int loaderId;
	/**
	 * 0 means pick a row and go on to the customer list; any other value means change mode, with a
	 * complete menu item.
	 */
	private int selectionType;
	/**
	 * Stays -1 when the argument is missing; submitSalesmanChange does nothing unless this is
	 * positive.
	 */
	private long selectedCustomerId;
	private LoadingDialog loadingDialog;

	/**
	 * 查询人脉的回调
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		// With no search text (null args or an empty string) the query is just role=1. Otherwise
		// the text is wrapped in % wildcards and bound twice, so "li" matches rows whose name or
		// account contains "li". Rows are sorted by role ascending.
		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String searchText = null;
			String selection;
			String[] selectionArgs = null;
			if(args != null && args.containsKey("search_text")) {
				// 搜索关键字
				searchText = args.getString("search_text");
			}

			if(TextUtils.isEmpty(searchText)) {
				selection = "role=1";
			} else {
				selectionArgs = new String[] { "%" + searchText + "%", "%" + searchText + "%" };
				selection = "role=1 and (name like ? or account like ?)";
			}

			return new android.support.v4.content.CursorLoader(getContext(), ContactTable.CONTACT_URI, null, selection,
					selectionArgs, "role ASC");
		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
			// swapCursor hands back the cursor the adapter held before, which nothing else uses
			// now, so it is closed here; on the first load it is null.
			Cursor oldCursor = adapter.swapCursor(data);
			if(oldCursor != null) {
				oldCursor.close();
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

		}
	};

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Dropping the pending message before posting a new one means only the last change
			// within 300 ms runs a search, so typing "abc" quickly gives one query for "abc".
			searchHandler.removeMessages(0);

			Message message = new Message();
			message.what = 0;
			// toString takes a snapshot, since the CharSequence passed in can change before the
			// delayed message runs.
			message.obj = s.toString();
			searchHandler.sendMessageDelayed(message, 300);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private SearchHandler searchHandler = new SearchHandler(this);

	/**
	 * Static, and holding the fragment only weakly, so queued messages don't keep it alive; once
	 * the fragment is collected, a late message is ignored.
	 */
	private static class SearchHandler extends Handler {
		private WeakReference<SalesmanSelectFragment> fragmentRef;

		public SearchHandler(SalesmanSelectFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SalesmanSelectFragment fragment = fragmentRef.get();
			if(fragment != null) {
				if(msg.what == 0) {
					fragment.search((String) (msg.obj));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// -1 marks no row, because the adapter compares it with real uids.
		long selectedId = -1;
		if(getArguments() != null) {
			selectionType = getArguments().getInt("type", 0);
			selectedId = getArguments().getLong("selected_salesman", -1);
			selectedCustomerId = getArguments().getLong("selected_customer", -1);
		}

		// The mode decides the title, whether the complete menu appears, and which loader id is
		// used.
		if(selectionType == 0) {
			getActivity().setTitle(R.string.select_salesman);
			loaderId = 0;
		} else {
			getActivity().setTitle(R.string.change_salesman);
			setHasOptionsMenu(true);
			loaderId = 1;
		}

		View view = inflater.inflate(R.layout.activity_contacts, container, false);
		searchEdit = (EditText) view.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(searchWatcher);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener((parent, view1, position, id) -> onSalesmanItemClick(parent, view1, position, id));

		// Starts with no cursor; the loader's first result arrives through onLoadFinished.
		adapter = new SalesmanCursorAdapter(getContext(), null, true);
		adapter.setSelectedId(selectedId);
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadingDialog = LoadingDialog.createLoadingDialog(getContext());
		loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
		// Null args run the unfiltered role=1 query; initLoader reuses a live loader with the same
		// id instead of starting a new one.
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, loaderCallbacks);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loader and any pending search, then detaches and closes the adapter's current
		// cursor.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);
		searchHandler.removeMessages(0);
		Cursor cursor = adapter.swapCursor(null);
		if(cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_complete, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_complete) {
			submitSalesmanChange();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The title is otherwise set only in onCreateView, and this fragment is hidden rather than
		// recreated while the customer list is on top, so it is set again when shown.
		super.onHiddenChanged(hidden);
		if(!hidden) {
			if(selectionType == 0) {
				getActivity().setTitle(R.string.select_salesman);
			} else {
				getActivity().setTitle(R.string.change_salesman);
			}
		}
	}

	private void search(String searchText) {
		Bundle args;
		// Empty text restarts the loader with null args, which brings back the full unfiltered
		// list.
		if(!TextUtils.isEmpty(searchText)) {
			args = new Bundle();
			args.putString("search_text", searchText);
			getActivity().getSupportLoaderManager().restartLoader(loaderId, args, loaderCallbacks);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(loaderId, null, loaderCallbacks);
		}
	}

	/**
	 * 切换业务员
	 */
	private void submitSalesmanChange() {
		// Both ids must be positive; with the -1 defaults the tap does nothing and shows nothing.
		if(adapter.getSelectedId() > 0 && selectedCustomerId > 0) {
			loadingDialog.show();
			ApiClient.INSTANCE.getUserApi().changeSalesman(selectedCustomerId, adapter.getSelectedId()).enqueue(new Callback<BaseResponse>() {
				@Override
				public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
					loadingDialog.dismiss();
					// A null context means the fragment was detached while the request ran, so
					// after closing the dialog no UI work is done.
					if(getContext() == null) {
						return;
					}
					// Success needs an HTTP success code, a body, and the body's own success flag.
					if(response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
						Toast.makeText(getContext(), R.string.change_salesman_succeeded, Toast.LENGTH_SHORT).show();
						// Tells the customer list, if it is in the fragment manager, to reload so
						// it shows the new owner, then leaves this screen.
						android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(CustomerSelectionFragment.TAG);
						if(fragment != null) {
							((CustomerSelectionFragment) fragment).markForReload();
						}

						getActivity().onBackPressed();
					} else {
						Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
						Logger.common(LogFormatter.responseToString(response));
					}
				}

				@Override
				public void onFailure(Call<BaseResponse> call, Throwable t) {
					loadingDialog.dismiss();
					if(getContext() != null) {
						Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
					}
					Logger.common(LogFormatter.stackTraceToString(t));
				}
			});
		}
	}

	private void onSalesmanItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The uid comes from the tag that bindView sets, not from the id argument.
		long salesmanUid = (Long) view.getTag();
		if(selectionType == 0) {
			android.support.v4.app.Fragment fragment = new CustomerSelectionFragment();
			Bundle bundle = new Bundle();
			bundle.putLong("salesman_uid", salesmanUid);
			bundle.putString("salesman_name", ((TextView) view.findViewById(R.id.name)).getText().toString());
			fragment.setArguments(bundle);
			// Hiding instead of replacing keeps this fragment's view and loader alive, and the
			// back stack entry brings it back on back.
			getActivity().getSupportFragmentManager().beginTransaction().hide(this).add(R.id.content, fragment, CustomerSelectionFragment.TAG)
				.addToBackStack(CustomerSelectionFragment.TAG).commit();
		} else {
			// 转让客户，选择这个业务员
			adapter.setSelectedId(salesmanUid);
		}
	}

	/**
	 * Binds each row's avatar, display name and selection mark, and stores the row's uid in the
	 * view's tag for the click handler.
	 */
	private static class SalesmanCursorAdapter extends android.support.v4.widget.CursorAdapter {
		private long selectedId = -1;

		public SalesmanCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_change_salesman, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
			TextView name = (TextView) view.findViewById(R.id.name);
			ImageView selectedImage = (ImageView) view.findViewById(R.id.selected_image);

			avatar.setImageURI(cursor.getString(cursor.getColumnIndex("avatar")));

			String nick = cursor.getString(cursor.getColumnIndex("name"));
			String account = cursor.getString(cursor.getColumnIndex("account"));
			// An empty name falls back to the account.
			if(!TextUtils.isEmpty(nick)) {
				name.setText(nick);
			} else {
				name.setText(account);
			}

			long uid = cursor.getLong(cursor.getColumnIndex("uid"));
			if(uid == selectedId) {
				selectedImage.setVisibility(View.VISIBLE);
			} else {
				selectedImage.setVisibility(View.GONE);
			}
			// Read back by onSalesmanItemClick as a Long.
			view.setTag(Long.valueOf(uid));
		}

		public void setSelectedId(long selectedId) {
			this.selectedId = selectedId;
			// Rebinding the visible rows makes the mark move to the new uid at once.
			notifyDataSetChanged();
		}

		public long getSelectedId() {
			return selectedId;
		}
	}
}
