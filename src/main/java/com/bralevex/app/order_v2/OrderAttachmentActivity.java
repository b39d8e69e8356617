/*
 * Shows a chat-style list of order attachments (text, image, audio and video) and lets the user
 * add new ones from a text input, a panel of attachment options, the camera, a video recorder and
 * a hold-to-record voice button. Intent extras choose the mode: with a positive order id the list
 * is loaded from the server and new entries are submitted at order or step level; otherwise
 * entries stay in the adapter, and when the order id is 0 the list is returned to the caller from
 * finish(). Media entries take two network calls that share one loading dialog: uploadAttachment()
 * sends the file and swaps its local path for the returned URL, then a submit method records it.
 * Permission and activity results are matched by request codes 0, 1, 2 and 100, and a
 * weak-referenced handler ticks the recording indicator.
 */
package com.bralevex.app.order_v2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.stfalcon.chatkit.messages.MessageInput;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.MoreInputAdapter;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.utils.UriPathUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.order_v2.OrderAttachment;
import com.bralevex.app.webservice.order_v2.OrderStepAttachment;
import com.bralevex.app.webservice.order_v2.SubmitOrderAttachmentBody;
import com.bralevex.app.webservice.order_v2.SubmitOrderStepAttachmentBody;
import com.bralevex.app.webservice.order_v2.UploadAttachmentValue;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.KeyboardLayout;
import com.bralevex.app.widget.LoadingDialog;
import com.bralevex.app.widget.VideoRecorderActivity;
import com.bralevex.app.message.model.ChatUser2;

import audio.recorder.widget.AudioRecordButton;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements KeyboardListener so the measured keyboard height can size the options panel that is
 * shown in the keyboard's place.
 */
public class OrderAttachmentActivity extends BaseActivity implements KeyboardLayout.KeyboardListener {
    public static final String TAG = "OrderAttachmentActivity";

    /**
     * Shared by the upload, load and submit calls; the submit methods show it only if it is not
     * already showing, so one media send keeps a single dialog across both calls.
     */
    private LoadingDialog loadingDialog;
    /**
     * Defaults to 0 when the extra is absent. A positive value means the list is backed by the
     * server; 0 means entries are kept locally and handed back in finish().
     */
    private long orderId;
    /**
     * -1 (the default) selects order level; 0 or more selects step level, and only when orderId is
     * positive.
     */
    private int stepId;
    /**
     * Defaults to true; false hides the whole input area so the list is read-only.
     */
    private boolean editable;
    private ListView attachmentListView;
    private OrderAttachmentAdapter attachmentAdapter;
    private KeyboardLayout keyboardLayout;
    private MessageInput messageInput;
    private GridView moreGrid;
    /**
     * Last keyboard height reported by KeyboardLayout, copied onto the options grid. It starts at
     * 0 until the keyboard has been shown once.
     */
    private int panelHeight;
    /**
     * Target of the current camera capture. It is saved in onSaveInstanceState and restored in
     * onCreate so the camera result can still find the file if the activity was recreated.
     */
    private Uri photoUri;
    /**
     * Absolute path of the recording in progress; set when recording starts and reset to null by
     * both the finish and the cancel callbacks.
     */
    private String audioFilePath;
    /**
     * Created lazily the first time voice input is switched on, then reused.
     */
    private AudioRecordButton voiceRecordButton;
    private VoiceMessageHelper audioRecorder;
    /**
     * Wall-clock milliseconds at recording start, used to compute the duration in seconds.
     */
    private long recordStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_attachment);
        // Must run first: initViews() reads editable and orderId, and the loaders below
        // need the dialog and adapter it creates.
        readExtras();
        initViews();
        // Restored after initViews() so an in-flight camera capture survives recreation of the
        // activity.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        // At most one loader runs. With a non-positive order id nothing is loaded and the list
        // passed in the intent stays as shown.
        if (isOrderLevel()) {
            loadOrderAttachments(orderId);
        } else if (isOrderStepLevel()) {
            loadOrderStepAttachments(orderId, stepId);
        }
    }

    /**
     * With no extras the activity runs in local mode at order level and is editable.
     */
    private void readExtras() {
        orderId = getIntent().getLongExtra("order_id", 0L);
        stepId = getIntent().getIntExtra("step_id", -1);
        editable = getIntent().getBooleanExtra("editable", true);
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        loadingDialog = LoadingDialog.createLoadingDialog(this);

        attachmentListView = findViewById(R.id.attachment_list);

        View header = new View(this);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        attachmentListView.addHeaderView(header);
        View footer = new View(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        attachmentListView.addFooterView(footer);

        audioRecorder = new VoiceMessageHelper(this);
        attachmentAdapter = new OrderAttachmentAdapter(this, audioRecorder, false);
        attachmentListView.setAdapter(attachmentAdapter);
        // This list is shown at once; in the server modes it is replaced when the load call
        // answers.
        ArrayList<OrderAttachmentAdapter.Attachment> attachments = getIntent().getParcelableArrayListExtra("attachment_list");
        attachmentAdapter.setAttachments(attachments);

        View inputContainerView = findViewById(R.id.input_container);
        // The input is hidden when not editable, or for a server-backed order when the session
        // role is 0. In that case messageInput, moreGrid and keyboardLayout stay null, so only the
        // handlers wired in the else branch may use them without a null check.
        if (!editable ||(orderId>0L&&AccountSession.INSTANCE.getRole()==0)){
            inputContainerView.setVisibility(View.GONE);
        }else {
            messageInput = findViewById(R.id.input);
            messageInput.setAttachmentsListener(this::toggleMorePanel);
            messageInput.getInputEditText().requestFocus();
            messageInput.getInputEditText().setOnClickListener(this::onInputEditClicked);
            messageInput.getInputEditText().setOnEditorActionListener(this::onEditorAction);
            messageInput.setVoiceListener(this::toggleVoiceInput);
            moreGrid = findViewById(R.id.more);
            // The option ids reported by this adapter are handled in onAttachmentOptionSelected().
            moreGrid.setAdapter(new MoreInputAdapter(this, 3, this::onAttachmentOptionSelected));
            keyboardLayout = findViewById(R.id.keyboard_layout);
            keyboardLayout.setKeyboardListener(this);
        }
    }

    /**
     * Tapping the text field closes the options panel 200 ms later, not at once.
     */
    private void onInputEditClicked(View v) {
        messageInput.postDelayed(this::hideMorePanel, 200L);
    }

    /**
     * Clears the selected flag as well as hiding the grid, and restores ADJUST_RESIZE so the
     * keyboard resizes the layout again.
     */
    private void hideMorePanel() {
        moreGrid.setSelected(false);
        moreGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Handles only the keyboard's send action. It consumes the action even when the text is empty,
     * in which case nothing is sent. The field is cleared as soon as sending begins, not after the
     * server replies.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            String textMessage = messageInput.getInputEditText().getText().toString();
            if (!TextUtils.isEmpty(textMessage)) {
                sendTextMessage(textMessage);
                messageInput.getInputEditText().setText("");
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (moreGrid != null && moreGrid.isSelected()) {
                    moreGrid.setSelected(false);
                    moreGrid.setVisibility(View.GONE);
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes an open options panel instead of leaving; otherwise the default handling
        // applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (moreGrid != null && moreGrid.isSelected()) {
                moreGrid.setSelected(false);
                moreGrid.setVisibility(View.GONE);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // The capture is located by the last path segment of photoUri and then
                    // registered as a media file; the resulting path is what gets uploaded.
                    String path = ImageUtils.scanMediaFile(this, photoUri.getLastPathSegment());
                    Log.i(TAG, "[take photo] " + path);
                    sendImageMessage(path);
                    break;
                case 1:
                    Uri uri = data.getData();
                    path = UriPathUtils.getPath(this, uri);
                    Log.i(TAG, "[select file] " + path);
                    break;
                case 2:
                    String videoPath = data.getStringExtra("video_path");
                    Log.i(TAG, "[record video] " + videoPath);
                    sendVideoMessage(videoPath);
                    break;
                case 100:
                    ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                    // Each picked image is uploaded separately, so each starts its own upload and
                    // submit chain.
                    for (Image image : images) {
                        Log.i(TAG, "[pick image] " + image.getPath());
                        sendImageMessage(image.getPath());
                    }

                    break;
            }
        } else if (requestCode == 0) {
            File file = new File(AppDirectories.IMAGE_DIR, photoUri.getLastPathSegment());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result indexes follow the array built in takePhoto(): [0] is CAMERA and [1]
        // is WRITE_EXTERNAL_STORAGE.
        if (grantResults.length == 0) {
            return;
        }
        // Once both permissions are granted the capture starts right away, without the user
        // picking the option again.
        if (requestCode == 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    AppDirectories.INSTANCE.ensureDirectories();
                    photoUri = ImageUtils.captureImage(this, 0);
                } else {
                    Toast.makeText(this, R.string.external_storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.grant_record_audio_permission_tip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        audioRecorder.release();
    }

    @Override
    public void finish() {
        if (orderId == 0L) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("attachment_list", attachmentAdapter.getAttachments());
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible, int keyboardHeight) {
        if (visible) {
            if (keyboardHeight != panelHeight) {
                panelHeight = keyboardHeight;
                moreGrid.getLayoutParams().height = panelHeight;
            }

            if (moreGrid.isSelected()) {
                moreGrid.setVisibility(View.GONE);
                moreGrid.setSelected(false);
            }
        }
    }

    /**
     * Id 0 opens the image picker (result code 100), 1 starts a camera capture (code 0) and 2
     * opens the video recorder (code 2); other ids are ignored.
     */
    private void onAttachmentOptionSelected(int optionId) {
        switch (optionId) {
            case 0:
                ImageUtils.openMultiImagePicker(this);
                break;
            case 1:
                takePhoto();
                break;
            case 2:
                Intent intent = new Intent(this, VideoRecorderActivity.class);
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the selected flag first, and the branches then read the new value. With the keyboard
     * up, opening shows the panel and hides the keyboard, and closing hides both. With the
     * keyboard down, opening just shows the panel, while closing brings the keyboard up and hides
     * the panel 200 ms later. ADJUST_NOTHING is set whenever the panel is shown, so hiding the
     * keyboard does not resize the layout.
     */
    private void toggleMorePanel() {
        moreGrid.setSelected(!moreGrid.isSelected());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboardLayout.isKeyboardVisible()) {
            if (moreGrid.isSelected()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                moreGrid.setVisibility(View.VISIBLE);

                imm.hideSoftInputFromWindow(messageInput.getInputEditText().getApplicationWindowToken(), 0);
            } else {
                moreGrid.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(messageInput.getInputEditText().getApplicationWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else if (moreGrid.isSelected()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            moreGrid.setVisibility(View.VISIBLE);
        } else {
            imm.showSoftInput(messageInput.getInputEditText(), 0);
            messageInput.postDelayed(this::hideMorePanelAfterKeyboard, 200L);
        }
    }

    /**
     * Unlike hideMorePanel(), this leaves the selected flag alone, because toggleMorePanel() has
     * already cleared it.
     */
    private void hideMorePanelAfterKeyboard() {
        moreGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Starts a camera capture. Request code 0 links the permission result and the activity result
     * back to this flow.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppDirectories.INSTANCE.ensureDirectories();
            photoUri = ImageUtils.captureImage(this, 0);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * The file goes in the app's external "audio" directory and is named after the current
     * millisecond, with no extension. The first tick is posted after 100 ms; after that
     * RecordingTickHandler repeats every 500 ms until the finish or cancel callback removes
     * message 0.
     */
    private void startAudioRecording() {
        voiceRecordButton.onRecordingStart();

        File fileDir = getExternalFilesDir("audio");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File audioFile = new File(fileDir, String.valueOf(System.currentTimeMillis()));
        audioFilePath = audioFile.getAbsolutePath();
        audioRecorder.startRecording(audioFilePath);
        recordStartTime = System.currentTimeMillis();

        timerHandler.sendEmptyMessageDelayed(0, 100L);
    }

    /**
     * true switches to voice input: it creates and attaches the record button on first use, closes
     * the options panel if it is visible and hides the keyboard. false returns to text: it focuses
     * the field, shows the keyboard and likewise closes the panel.
     */
    private void toggleVoiceInput(boolean checked) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (checked) {
            if (voiceRecordButton == null) {
                voiceRecordButton = new AudioRecordButton(this);
                voiceRecordButton.setGravity(Gravity.CENTER);
                voiceRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                voiceRecordButton.setAudioRecordingCallback(audioRecordingCallback);

                messageInput.setVoiceRecordButton(voiceRecordButton);
            }

            if (moreGrid.getVisibility() == View.VISIBLE) {
                moreGrid.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            imm.hideSoftInputFromWindow(messageInput.getInputEditText().getApplicationWindowToken(), 0);
        } else {
            messageInput.getInputEditText().requestFocus();
            imm.showSoftInput(messageInput.getInputEditText(), 0);

            if (moreGrid.getVisibility() == View.VISIBLE) {
                moreGrid.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /**
     * Type 0 is text. Text skips the upload step: in the server modes it is submitted directly,
     * and in local mode it is added to the list and scrolled to at once. The sender is the cached
     * contact for the current session uid.
     */
    private void sendTextMessage(String text) {
        OrderAttachmentAdapter.Attachment attachment = new OrderAttachmentAdapter.Attachment();
        attachment.type = 0;
        attachment.text = text;
        attachment.createdAt = System.currentTimeMillis();
        attachment.user = ContactCache.INSTANCE.getContact(AccountSession.INSTANCE.getUid());

        if (isOrderLevel()) {
            submitOrderAttachment(orderId, attachment);
        } else if (isOrderStepLevel()) {
            submitOrderStepAttachment(orderId, stepId, attachment);
        } else {
            attachmentAdapter.addAttachment(attachment);
            attachmentListView.setSelection(attachmentAdapter.getCount() - 1);
        }
    }

    /**
     * Type 1. The url holds the local path until uploadAttachment() replaces it with the server
     * URL. Every image, picked or captured, is sent as image/jpeg.
     */
    private void sendImageMessage(String imagePath) {
        OrderAttachmentAdapter.Attachment attachment = new OrderAttachmentAdapter.Attachment();
        attachment.type = 1;
        attachment.url = imagePath;
        attachment.user = ContactCache.INSTANCE.getContact(AccountSession.INSTANCE.getUid());
        uploadAttachment(attachment, "image/jpeg");
    }

    /**
     * Type 2. The duration in whole seconds is stored as text, for example "5" for a five-second
     * clip.
     */
    private void sendAudioMessage(String audioPath, long duration) {
        OrderAttachmentAdapter.Attachment attachment = new OrderAttachmentAdapter.Attachment();
        attachment.type = 2;
        attachment.text = String.valueOf(duration);
        attachment.url = audioPath;
        attachment.user = ContactCache.INSTANCE.getContact(AccountSession.INSTANCE.getUid());
        uploadAttachment(attachment, "audio/mp4");
    }

    /**
     * Type 3. The path comes from the recorder activity's "video_path" extra.
     */
    private void sendVideoMessage(String videoPath) {
        OrderAttachmentAdapter.Attachment attachment = new OrderAttachmentAdapter.Attachment();
        attachment.type = 3;
        attachment.url = videoPath;
        attachment.user = ContactCache.INSTANCE.getContact(AccountSession.INSTANCE.getUid());
        uploadAttachment(attachment, "video/mp4");
    }

    /**
     * On success the local path in attachment.url is replaced by the server URL, and createdAt is
     * set to the time the upload completed. In the server modes the dialog stays up for the submit
     * call, which dismisses it; in local mode it is dismissed here and the entry is appended. On
     * any failure the entry is dropped and a toast is shown.
     */
    private void uploadAttachment(OrderAttachmentAdapter.Attachment attachment, String mimeType) {
        loadingDialog.setMessage(getString(R.string.wait_for_uploading));
        loadingDialog.show();

        Call<BaseResponse<UploadAttachmentValue>> call = ApiClient.INSTANCE.getOrderV2Api()
                .uploadAttachment(UriPathUtils.createFilePart(attachment.url, mimeType));
        call.enqueue(new Callback<BaseResponse<UploadAttachmentValue>>() {
            @Override
            public void onResponse(Call<BaseResponse<UploadAttachmentValue>> call, Response<BaseResponse<UploadAttachmentValue>> response) {
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
                    loadingDialog.dismiss();
                    Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                } else {
                    attachment.url = response.body().value.url;
                    attachment.createdAt = System.currentTimeMillis();
                    if (isOrderLevel()) {
                        submitOrderAttachment(orderId, attachment);
                    } else if (isOrderStepLevel()) {
                        submitOrderStepAttachment(orderId, stepId, attachment);
                    } else {
                        loadingDialog.dismiss();
                        attachmentAdapter.addAttachment(attachment);
                        attachmentListView.setSelection(attachmentAdapter.getCount() - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UploadAttachmentValue>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * A successful reply replaces the whole adapter list. Errors are only logged, with no toast,
     * so the list from the intent stays visible.
     */
    private void loadOrderAttachments(long orderId) {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        Call<BaseResponse<List<OrderAttachment>>> call = ApiClient.INSTANCE.getOrderV2Api().getOrderAttachments(orderId);
        call.enqueue(new Callback<BaseResponse<List<OrderAttachment>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<OrderAttachment>>> call, Response<BaseResponse<List<OrderAttachment>>> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    ArrayList<OrderAttachmentAdapter.Attachment> uiAttachments = convertOrderAttachments(response.body().value);
                    attachmentAdapter.setAttachments(uiAttachments);
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<OrderAttachment>>> call, Throwable t) {
                loadingDialog.dismiss();

                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Same flow as loadOrderAttachments(), but for one step of the order and converted with
     * convertOrderStepAttachments().
     */
    private void loadOrderStepAttachments(long orderId, int orderStep) {
        loadingDialog.setMessage(getString(R.string.wait_for_a_moment));
        loadingDialog.show();

        Call<BaseResponse<List<OrderStepAttachment>>> call = ApiClient.INSTANCE.getOrderV2Api()
                .getOrderStepAttachments(orderId, orderStep);
        call.enqueue(new Callback<BaseResponse<List<OrderStepAttachment>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<OrderStepAttachment>>> call, Response<BaseResponse<List<OrderStepAttachment>>> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    ArrayList<OrderAttachmentAdapter.Attachment> uiAttachments = convertOrderStepAttachments(response.body().value);
                    attachmentAdapter.setAttachments(uiAttachments);
                } else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<OrderStepAttachment>>> call, Throwable t) {
                loadingDialog.dismiss();

                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Reached either directly for text or from a finished upload, when the dialog is already
     * showing. Null text or url is sent as an empty string. The local attachment object is
     * appended only after the server confirms, and its id is not filled in from the reply.
     */
    private void submitOrderAttachment(long orderId, OrderAttachmentAdapter.Attachment uiAttachment) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.wait_for_uploading));
            loadingDialog.show();
        }

        SubmitOrderAttachmentBody body = new SubmitOrderAttachmentBody();
        body.orderId = orderId;
        body.orderAttachmentContentType = uiAttachment.type;
        body.orderAttachmentContent = !TextUtils.isEmpty(uiAttachment.text) ? uiAttachment.text : "";
        body.orderAttachmentUrl = !TextUtils.isEmpty(uiAttachment.url) ? uiAttachment.url : "";

        Call<BaseResponse<OrderAttachment>> call = ApiClient.INSTANCE.getOrderV2Api().submitOrderAttachment(body);
        call.enqueue(new Callback<BaseResponse<OrderAttachment>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderAttachment>> call, Response<BaseResponse<OrderAttachment>> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    attachmentAdapter.addAttachment(uiAttachment);
                    attachmentListView.setSelection(attachmentAdapter.getCount() - 1);
                } else {
                    Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderAttachment>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Same as submitOrderAttachment(), with the step number added to the body.
     */
    private void submitOrderStepAttachment(long orderId, int orderStep, OrderAttachmentAdapter.Attachment uiAttachment) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.wait_for_uploading));
            loadingDialog.show();
        }

        SubmitOrderStepAttachmentBody body = new SubmitOrderStepAttachmentBody();
        body.orderId = orderId;
        body.orderStep = orderStep;
        body.orderStepAttachmentContentType = uiAttachment.type;
        body.orderStepAttachmentContent = !TextUtils.isEmpty(uiAttachment.text) ? uiAttachment.text : "";
        body.orderStepAttachmentUrl = !TextUtils.isEmpty(uiAttachment.url) ? uiAttachment.url : "";

        Call<BaseResponse<OrderStepAttachment>> call = ApiClient.INSTANCE.getOrderV2Api().submitOrderStepAttachment(body);
        call.enqueue(new Callback<BaseResponse<OrderStepAttachment>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderStepAttachment>> call, Response<BaseResponse<OrderStepAttachment>> response) {
                loadingDialog.dismiss();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    attachmentAdapter.addAttachment(uiAttachment);
                    attachmentListView.setSelection(attachmentAdapter.getCount() - 1);
                } else {
                    Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderStepAttachment>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OrderAttachmentActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Returns null rather than an empty list when the input is null or empty, and setAttachments()
     * receives that null. The display name falls back to the account when the name is empty; with
     * no user info the sender is the cached contact for uid 0.
     */
    private ArrayList<OrderAttachmentAdapter.Attachment> convertOrderAttachments(List<OrderAttachment> attachments) {
        ArrayList<OrderAttachmentAdapter.Attachment> uiAttachments = null;
        if (attachments != null && attachments.size() > 0) {
            uiAttachments = new ArrayList<>();
            for (OrderAttachment attachment : attachments) {
                OrderAttachmentAdapter.Attachment uiAttachment = new OrderAttachmentAdapter.Attachment();
                uiAttachment.id = attachment.orderAttachmentId;
                uiAttachment.type = attachment.orderAttachmentContentType;
                uiAttachment.text = attachment.orderAttachmentContent;
                uiAttachment.url = attachment.orderAttachmentUrl;
                uiAttachment.createdAt = attachment.orderAttachmentCreateTime;
                if (attachment.orderAttachmentUserInfo != null) {
                    uiAttachment.user = new ChatUser2(String.valueOf(attachment.orderAttachmentUserInfo.uid),
                            !TextUtils.isEmpty(attachment.orderAttachmentUserInfo.name) ? attachment.orderAttachmentUserInfo.name : attachment.orderAttachmentUserInfo.account,
                            attachment.orderAttachmentUserInfo.avatar);
                } else {
                    uiAttachment.user = ContactCache.INSTANCE.getContact(0L);
                }

                uiAttachments.add(uiAttachment);
            }
        }
        return uiAttachments;
    }

    /**
     * Same mapping as convertOrderAttachments(), for step attachments.
     */
    private ArrayList<OrderAttachmentAdapter.Attachment> convertOrderStepAttachments(List<OrderStepAttachment> orderStepAttachments) {
        ArrayList<OrderAttachmentAdapter.Attachment> uiAttachments = null;
        if (orderStepAttachments != null && orderStepAttachments.size() > 0) {
            uiAttachments = new ArrayList<>();
            for (OrderStepAttachment stepAttachment : orderStepAttachments) {
                OrderAttachmentAdapter.Attachment uiAttachment = new OrderAttachmentAdapter.Attachment();
                uiAttachment.id = stepAttachment.stepAttachmentId;
                uiAttachment.type = stepAttachment.stepAttachmentContentType;
                uiAttachment.text = stepAttachment.stepAttachmentContent;
                uiAttachment.url = stepAttachment.stepAttachmentUrl;
                uiAttachment.createdAt = stepAttachment.stepAttachmentCreateTime;
                if (stepAttachment.stepAttachmentUserInfo != null) {
                    uiAttachment.user = new ChatUser2(String.valueOf(stepAttachment.stepAttachmentUserInfo.uid),
                            !TextUtils.isEmpty(stepAttachment.stepAttachmentUserInfo.name) ? stepAttachment.stepAttachmentUserInfo.name : stepAttachment.stepAttachmentUserInfo.account,
                            stepAttachment.stepAttachmentUserInfo.avatar);
                } else {
                    uiAttachment.user = ContactCache.INSTANCE.getContact(0L);
                }

                uiAttachments.add(uiAttachment);
            }
        }
        return uiAttachments;
    }

    /**
     * Examples: order 42 with step -1 is order level, 42 with step 3 is step level, and order 0 is
     * neither for any step. A positive order with a step below -1 also matches neither, so it
     * behaves like local mode, except that finish() returns no result.
     */
    private boolean isOrderLevel() {
        return orderId > 0 && stepId == -1;
    }

    private boolean isOrderStepLevel() {
        return orderId > 0 && stepId >= 0;
    }

    /**
     * Called by RecordingTickHandler on each tick while recording.
     */
    private void refreshRecordingIndicator() {
        voiceRecordButton.onRecordingTick();
    }

    /**
     * Callbacks from the hold-to-record button. Recording starts only when RECORD_AUDIO is already
     * granted; otherwise permission is requested with code 1 and nothing is recorded.
     */
    private AudioRecordButton.AudioRecordingCallback audioRecordingCallback = new AudioRecordButton.AudioRecordingCallback() {
        @Override
        public void onRecordStart() {
            if (ContextCompat.checkSelfPermission(OrderAttachmentActivity.this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                startAudioRecording();
            } else {
                ActivityCompat.requestPermissions(OrderAttachmentActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }

        @Override
        public void onRecordFinish() {
            // Stops the ticks before anything else, so the indicator stops even if no recording
            // was running.
            timerHandler.removeMessages(0);

            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecording();

                File audioFile = new File(audioFilePath);
                if (audioFile.exists()) {
                    // Rounds to the nearest second: 1,499 ms gives 1 and the file is deleted as
                    // too short, while 1,500 ms gives 2 and the clip is sent.
                    long duration = (long) Math.round((System.currentTimeMillis() - recordStartTime) / 1000.0);
                    if (duration < 2L) {
                        Toast.makeText(OrderAttachmentActivity.this, R.string.recorder_too_short, Toast.LENGTH_SHORT).show();
                        audioFile.delete();
                    } else {
                        sendAudioMessage(audioFilePath, duration);
                    }
                }
            }

            audioFilePath = null;
        }

        @Override
        public void onRecordCancel() {
            // Stops the recording and deletes the file without sending anything.
            timerHandler.removeMessages(0);

            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecording();

                File audioFile = new File(audioFilePath);
                if (audioFile.exists()) {
                    audioFile.delete();
                }
            }

            audioFilePath = null;
        }
    };

    /**
     * Created together with the activity, so its messages run on the thread that created the
     * activity.
     */
    private RecordingTickHandler timerHandler = new RecordingTickHandler(this);

    // Refreshes the recording indicator periodically while audio is being recorded.
    private static class RecordingTickHandler extends Handler {
        /**
         * A weak reference, so delayed messages still queued do not keep a destroyed activity in
         * memory.
         */
        private WeakReference<OrderAttachmentActivity> activityRef;

        public RecordingTickHandler(OrderAttachmentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderAttachmentActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.refreshRecordingIndicator();
                        activity.timerHandler.sendEmptyMessageDelayed(0, 500L);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
