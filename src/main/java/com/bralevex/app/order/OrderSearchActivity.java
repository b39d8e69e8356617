/*
 * Presents a search screen whose toolbar serves as the action bar and carries a custom text search
 * bar. After setup the search field takes focus and the soft keyboard is shown shortly after.
 * Pressing the keyboard's search action goes through onEditorAction to onSearchClicked, which
 * hides the keyboard when the field holds text.
 */
package com.bralevex.app.order;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

public class OrderSearchActivity extends BaseActivity {

    private EditText searchEdit;
    private ListView resultList;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_search);

        Toast.makeText(this, "该功能开发中...", Toast.LENGTH_SHORT).show();

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The same inset is applied at both the start and the end of the toolbar content.
        int insert = getResources().getDimensionPixelSize(R.dimen.search_bar_content_inset);
        toolbar.setContentInsetsRelative(insert, insert);

        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setCustomView(R.layout.layout_text_search_bar);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.searching));

        // The edit sits in the custom search bar set on the action bar above, which lives inside
        // the toolbar, so it can only be found after setCustomView.
        searchEdit = (EditText)toolbar.findViewById(R.id.search_edit);
        searchEdit.setHint(R.string.input_to_search_order);
        searchEdit.requestFocus();
        searchEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // Deferred by 200 ms so the keyboard request runs after onCreate has returned and the
        // focused edit is in the window.
        searchEdit.postDelayed(() -> showKeyboard(), 200);

        resultList = (ListView)findViewById(R.id.list_view);
    }

    /**
     * Consumes only the search action; returning false for any other action lets the edit handle
     * it as usual.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onSearchClicked(v);
            return true;
        }

        return false;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onSearchClicked(View view) {
        String searchContent = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(searchContent)) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // Uses the focused view's window token to close the keyboard; an empty field leaves
            // the keyboard open.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
