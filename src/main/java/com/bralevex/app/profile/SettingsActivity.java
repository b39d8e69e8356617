/*
 * Settings screen. It shows the cache size and lets the user clear the cache, choose the language,
 * send feedback by email, open the about and change-password screens, and log in or out. Order
 * admins also get a block of shortcuts to order-management screens. The cache size is computed on
 * an AsyncTask when the screen opens and again after each clear. A clear is refused with a toast
 * while that size task is still running. One LoadingDialog serves both the logout request and the
 * cache clear. onDestroy cancels any unfinished task and dismisses the dialog.
 */
package com.bralevex.app.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.VenusApp;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactsActivity;
import com.bralevex.app.order_v2.AdminOrderListActivity;
import com.bralevex.app.order_v2.SalesmenRelationshipActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;

public class SettingsActivity extends BaseActivity {
    public static final String TAG = "SettingsActivity";

    private LoadingDialog progressDialog;
    private TextView cacheSizeText;
    /**
     * Both tasks are kept as fields so cleanCache and onDestroy can check their status.
     */
    private AsyncTask<Void, Void, Long> cacheSizeTask;
    private AsyncTask<Void, Void, Void> cleanCacheTask;

    private TextView languageText;
    /**
     * Index into R.array.languages, stored under the "language" preference key, with 0 as the
     * default.
     */
    private int languageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        initViews();
        loadCacheSize();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Click listeners for the admin block are attached only here; for other users the block is
        // hidden and has no listeners.
        if (AccountSession.INSTANCE.isOrderAdmin()) {
            findViewById(R.id.admin_options_container).setVisibility(View.VISIBLE);
            findViewById(R.id.permissions).setOnClickListener(this::openContacts);
            findViewById(R.id.all_orders).setOnClickListener(this::openAllOrders);
            findViewById(R.id.set_salesmen_relationship).setOnClickListener(this::openSalesmenRelationship);
            findViewById(R.id.change_salesman).setOnClickListener(this::openChangeSalesman);
            findViewById(R.id.reset_user_password).setOnClickListener(this::openResetPassword);

        } else {
            findViewById(R.id.admin_options_container).setVisibility(View.GONE);
        }

        progressDialog = LoadingDialog.createLoadingDialog(this);
        cacheSizeText = findViewById(R.id.cache_size_text);
        languageText = findViewById(R.id.language);

        SharedPreferences preferences = SettingsUtils.getSettings(this);
        languageIndex = preferences.getInt("language", 0);
        // The stored index is used directly as an array position, so it must lie within
        // R.array.languages.
        languageText.setText(getResources().getStringArray(R.array.languages)[languageIndex]);

        // With no account the button reads "login", and logout() then calls VenusApp's logout
        // without asking first.
        if (!AccountSession.INSTANCE.hasAccount()) {
            TextView logoutText = findViewById(R.id.logout_btn);
            logoutText.setText(R.string.login);
        }
    }

    private void openContacts(View view) {
        Intent i = new Intent(this, ContactsActivity.class);
        i.putExtra("type", 2);
        i.putExtra("TYPE_ACTION", 1);
        startActivity(i);
    }

    private void openAllOrders(View view) {
        Intent i = new Intent(this, AdminOrderListActivity.class);
        startActivity(i);
    }

    private void openSalesmenRelationship(View view) {
        Intent i = new Intent(this, SalesmenRelationshipActivity.class);
        i.putExtra("type", 0);
        startActivity(i);
    }

    private void openChangeSalesman(View view) {
        Intent i = new Intent(this, ChangeSalesmanActivity.class);
        startActivity(i);
    }

    private void openResetPassword(View view) {
        Intent i = new Intent(this, AdminResetPasswordActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The size task is cancelled with interrupt. calculateSize checks isCancelled between
        // files, so the walk stops early.
        if (cacheSizeTask != null && cacheSizeTask.getStatus() != AsyncTask.Status.FINISHED) {
            cacheSizeTask.cancel(true);
        }
        // The clear task is cancelled without interrupt, so deletion keeps running, but
        // onPostExecute is skipped for a cancelled AsyncTask and does not touch the destroyed
        // activity.
        if (cleanCacheTask != null && cleanCacheTask.getStatus() != AsyncTask.Status.FINISHED) {
            cleanCacheTask.cancel(false);
        }
        progressDialog.dismiss();
    }

    public void cleanCache(View view) {
        // The size task must have finished before a clear is offered, so the two tasks never walk
        // the cache at the same time.
        if (cacheSizeTask != null && cacheSizeTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, R.string.wait_for_calculating_cache_size, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.clean_cache)
                    .setMessage(R.string.clear_cache_confirm)
                    .setNegativeButton(R.string.alert_cancel, null)
                    .setPositiveButton(R.string.alert_confirm, this::onCleanCacheConfirmed)
                    .show();
        }
    }

    /**
     * Confirm button of the clear-cache dialog; deleteCacheContents is what deletes the cache
     * contents.
     */
    private void onCleanCacheConfirmed(DialogInterface dialog, int which) {
        deleteCacheContents();
    }

    public void setLanguage(View view) {
        // The current choice is preselected in the single-choice list.
        int index = languageIndex;
        new AlertDialog.Builder(this)
                .setTitle(R.string.language)
                .setSingleChoiceItems(R.array.languages, index, this::onLanguageSelected)
                .show();
    }

    private void onLanguageSelected(DialogInterface dialog, int which) {
        // commit() writes the preference synchronously, so the new index is saved before the
        // process is killed below; an asynchronous apply() could be lost.
        SettingsUtils.getSettingsEditor(this).putInt("language", which).commit();
        languageText.setText(getResources().getStringArray(R.array.languages)[which]);
        languageIndex = which;
        dialog.dismiss();

        // Restart the app so the new language takes effect
        Intent intent = new Intent(this, MainActivity.class);
        // The task stack is cleared and the process killed, so MainActivity starts in a fresh
        // process that reads the new "language" value as its contexts are attached.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    public void feedback(View view) {
        if (AccountSession.INSTANCE.hasAccount()) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes an array of recipient addresses; here it holds only the salesman's
            // address.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{AccountSession.INSTANCE.getSalesmanMail()});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i, getString(R.string.choose_email_client)));
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.need_login)
                    .setNegativeButton(R.string.alert_no, null)
                    .setPositiveButton(R.string.alert_yes, SettingsActivity::onLoginRequiredConfirmed)
                    .show();
        }
    }

    /**
     * Static because it uses no activity state. "Yes" on the login prompt calls the app's logout.
     */
    private static void onLoginRequiredConfirmed(DialogInterface dialog, int which) {
        VenusApp.getInstance().logout();
    }

    public void showAboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void logout(View view) {
        if (AccountSession.INSTANCE.hasAccount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logout_confirm)
                    .setNegativeButton(R.string.alert_cancel, null)
                    .setPositiveButton(R.string.alert_confirm, this::onLogoutConfirmed);
            builder.show();
        } else {
            VenusApp.getInstance().logout();
        }
    }

    /**
     * Local logout happens only when the HTTP call succeeds and the body also reports success.
     * Every other outcome shows a toast and logs the response or the exception. The progress
     * dialog is dismissed on every callback path.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        progressDialog.setMessage(getString(R.string.wait_for_a_moment));
        progressDialog.show();
        ApiClient.INSTANCE.getUserApi().logout().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        VenusApp.getInstance().logout();
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(SettingsActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Sums file lengths depth-first. A missing path or a cancelled task counts as 0, and a plain
     * file counts as its length. For example, a folder holding files of 100 and 200 bytes gives
     * 300. After a cancel the sum covers only what was walked.
     */
    private long calculateSize(File path, AsyncTask task) {
        if (!path.exists() || task.isCancelled()) {
            return 0L;
        }

        if (!path.isDirectory()) {
            return path.length();
        }

        long size = 0;
        for (File child : path.listFiles()) {
            if (task.isCancelled()) {
                break;
            }
            size += calculateSize(child, task);
        }
        return size;
    }

    private void loadCacheSize() {
        cacheSizeTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                File cacheDir = getCacheDir();
                return calculateSize(cacheDir, this);
            }

            @Override
            protected void onPostExecute(Long size) {
                // Picks a unit by size. For example, 1,536,000 bytes gives 1500 KB; that is not
                // below 1024, so it shows 1500/1024 ≈ "1.5MB". String.format uses the default
                // locale, so the decimal separator can vary.
                double kb = size / 1024.0;
                double mb = kb / 1024;
                if (Double.compare(kb, 1024) < 0) {
                    cacheSizeText.setText(String.format("%.1fKB", kb));
                } else if (Double.compare(mb, 1024) < 0) {
                    cacheSizeText.setText(String.format("%.1fMB", mb));
                } else {
                    double gb = mb / 1024;
                    cacheSizeText.setText(String.format("%.1fGB", gb));
                }
            }
        };
        cacheSizeTask.execute();
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty folder. It
     * stops and returns false at the first failure. The root test uses reference identity, and
     * children are always new File objects, so only the exact object passed as rootFile can be
     * kept.
     */
    private boolean deleteRecursive(File fromFile, File rootFile, boolean willDeleteMyself) {
        if (fromFile.isDirectory()) {
            String[] children = fromFile.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fromFile, children[i]), rootFile, willDeleteMyself);
                if (!success) {
                    return false;
                }
            }
        }

        // Keep the root directory itself unless asked to delete it
        if (fromFile == rootFile && !willDeleteMyself) {
            return true;
        } else {
            return fromFile.delete();
        }
    }

    private void deleteCacheContents() {
        progressDialog.setMessage(getString(R.string.wait_for_clearing_cache));
        progressDialog.show();
        cleanCacheTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                File cacheDir = getCacheDir();
                // The same File instance is passed as both fromFile and rootFile so the identity
                // check keeps the cache folder itself. A failed delete only stops the walk early.
                deleteRecursive(cacheDir, cacheDir, false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                Toast.makeText(SettingsActivity.this, R.string.clear_cache_finished, Toast.LENGTH_SHORT).show();
                // The size is recomputed so the label shows what is left after the clear.
                loadCacheSize();
            }
        };
        cleanCacheTask.execute();
    }

    public void changePassword(View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }
}
