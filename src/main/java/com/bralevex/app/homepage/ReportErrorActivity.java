/*
 * Lets the user report wrong details of a feed item (title, composition, technique, size, a reason
 * and a comment) and send them to the feed API. On open it reads a Feed from the "feed" extra and
 * fetches any report already stored for it, filling the form when that report has a reason.
 * Submitting needs a reason and a confirmation; if the server's body answers with code 302, the
 * user may send the same data again as an update. A successful submit or update closes the screen
 * and posts an ErrorStatusChangedEvent for the feed on the default bus, and the loading dialog
 * covers each server call.
 */
package com.bralevex.app.homepage;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.webservice.feed.FeedError;
import com.bralevex.app.webservice.feed.FeedErrorResponseValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.PopupSelectionView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportErrorActivity extends BaseActivity {

    /**
     * Its displayed text is what gets sent as the reason, whether it came from the popup or from a
     * report loaded from the server.
     */
    private TextView reasonText;
    private PopupSelectionView reasonSelector;
    private EditText titleEdit, compositionEdit, techniqueEdit, sizeEdit, commentEdit;

    /**
     * Becomes true once a reason is picked or loaded; submit refuses to go on while it is false.
     */
    private boolean reasonSelected;

    /**
     * May be null when the intent has no "feed" extra; then the code label stays unset and no
     * existing report is fetched.
     */
    private Feed feed;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_error);
        // Must run first: it creates loadingDialog, reads the feed and binds the fields that
        // loadExistingReport fills.
        initViews();
        loadExistingReport();
    }

    private void initViews() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = LoadingDialog.createLoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        feed = getIntent().getParcelableExtra("feed");

        if (feed != null)
            ((TextView) findViewById(R.id.feed_code)).setText(feed.code);

        reasonText = (TextView) findViewById(R.id.error_reason);
        reasonSelector = (PopupSelectionView) findViewById(R.id.down_arrow);
        // The popup's choices come from R.array.error_reason, and a pick is copied into reasonText
        // by onReasonSelected.
        reasonSelector.setItems(getResources().getStringArray(R.array.error_reason));
        reasonSelector.setOnMenuItemClickListener(this::onReasonSelected);

        titleEdit = (EditText) findViewById(R.id.feed_title);
        techniqueEdit = (EditText) findViewById(R.id.feed_technique);
        compositionEdit = (EditText) findViewById(R.id.feed_composition);
        sizeEdit = (EditText) findViewById(R.id.feed_size);
        commentEdit = (EditText) findViewById(R.id.comment);

        commentEdit.postDelayed(this::focusTitle, 200);
    }

    private boolean onReasonSelected(MenuItem item) {
        reasonSelected = true;
        reasonText.setText(item.getTitle());
        // Returning true marks the menu click as handled.
        return true;
    }

    private void focusTitle() {
        titleEdit.requestFocus();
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

    public void selectErrorReason(View view) {
        reasonSelector.collapse();
    }

    public void submit(View view) {
        // A reason is the only required input; all text fields may be left empty.
        if (!reasonSelected) {
            Toast.makeText(this, R.string.choose_error_reason, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancel simply closes the dialog; only the confirm button sends the report.
        new AlertDialog.Builder(this).setTitle(R.string.tip)
                .setMessage(R.string.error_report_submit_tip)
                .setNegativeButton(R.string.alert_cancel, null)
                .setPositiveButton(R.string.alert_confirm, (dialog, which) -> {
                    submitReport();
                }).create().show();
    }

    private void submitReport() {
        loadingDialog.show();

        // Every field is copied as typed, empty strings included, and the same object is reused if
        // the server asks for an update instead.
        FeedError feedError = new FeedError();
        feedError.itemId = feed.fid;
        feedError.itemCode = feed.code;
        feedError.itemTitle = titleEdit.getText().toString();
        feedError.itemComposition = compositionEdit.getText().toString();
        feedError.itemTechnique = techniqueEdit.getText().toString();
        feedError.itemSize = sizeEdit.getText().toString();
        feedError.reason = reasonText.getText().toString();
        feedError.comment = commentEdit.getText().toString();

        // The call runs asynchronously; every branch of both callbacks closes the loading dialog
        // first.
        ApiClient.INSTANCE.getFeedApi().submitFeedError(feedError).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // A successful HTTP status is not enough: the body must also report success.
                    if (response.body() != null && response.body().isSuccessful()) {
                        finish();
                        // The event carries the feed id and true, telling listeners that this feed
                        // now has an error report.
                        BusType.DEFAULT.getBus().post(new ErrorStatusChangedEvent(feed.fid, true));
                        Toast.makeText(ReportErrorActivity.this, R.string.submit_error_report_successfully, Toast.LENGTH_SHORT).show();
                    } else if (response.body() != null && response.body().code == 302) {
                        // A report already exists; offer to update it instead
                        new AlertDialog.Builder(ReportErrorActivity.this).setTitle(R.string.tip)
                                .setMessage(R.string.error_report_exist_tip)
                                .setNegativeButton(R.string.alert_no, null)
                                .setPositiveButton(R.string.alert_yes, (dialog, which) -> updateReport(feedError)).create().show();
                    } else {
                        // A body that is missing or reports another failure code is logged and
                        // shown as a generic failure.
                        Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    // Non-success HTTP statuses are logged and shown the same way.
                    Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Same flow as submitReport, minus the 302 branch, sending the FeedError built there to the
     * update endpoint.
     */
    private void updateReport(FeedError feedError) {
        loadingDialog.show();
        ApiClient.INSTANCE.getFeedApi().updateFeedError(feedError).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().isSuccessful()) {
                        finish();
                        BusType.DEFAULT.getBus().post(new ErrorStatusChangedEvent(feed.fid, true));
                        Toast.makeText(ReportErrorActivity.this, R.string.update_error_report_successfully, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.responseToString(response));
                    }
                } else {
                    Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(ReportErrorActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Fills the form only when the server returns a report with a non-empty reason; any other
     * answer, including no stored report, is just logged and leaves the form blank.
     */
    private void loadExistingReport() {
        if (feed != null) {
            loadingDialog.show();
            ApiClient.INSTANCE.getFeedApi().getFeedError(feed.fid).enqueue(new Callback<BaseResponse<FeedErrorResponseValue>>() {
                @Override
                public void onResponse(Call<BaseResponse<FeedErrorResponseValue>> call, Response<BaseResponse<FeedErrorResponseValue>> response) {
                    loadingDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccessful() &&
                            response.body().value != null && !TextUtils.isEmpty(response.body().value.reason)) {
                        // Counts as a chosen reason, so the user can resubmit without picking one
                        // again.
                        reasonSelected = true;

                        reasonText.setText(response.body().value.reason);

                        titleEdit.setText(response.body().value.itemTitle);
                        // Each field's cursor is moved to the end of the loaded text so typing
                        // continues after it.
                        titleEdit.setSelection(titleEdit.getText().length());

                        compositionEdit.setText(response.body().value.itemComposition);
                        compositionEdit.setSelection(compositionEdit.getText().length());

                        techniqueEdit.setText(response.body().value.itemTechnique);
                        techniqueEdit.setSelection(techniqueEdit.getText().length());

                        sizeEdit.setText(response.body().value.itemSize);
                        sizeEdit.setSelection(sizeEdit.getText().length());

                        commentEdit.setText(response.body().value.comment);
                        commentEdit.setSelection(commentEdit.getText().length());
                    } else {
                        Logger.common(LogFormatter.responseToString(response));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<FeedErrorResponseValue>> call, Throwable t) {
                    // On a network failure the form stays empty and can still be filled in and
                    // submitted.
                    loadingDialog.dismiss();
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
        }
    }

}
