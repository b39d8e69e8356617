// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The input row: a voice/keyboard toggle, the text field (or, in voice mode, the record button
 * that the caller hands in), and an attachments button. Text is sent with the keyboard's send
 * action, which the caller handles on getInputEditText().
 */
public class MessageInput extends LinearLayout {

    private ImageButton voiceButton;
    private FrameLayout inputContainer;
    private EditText inputEditText;
    private ImageButton attachmentButton;
    private View voiceRecordButton;
    private boolean voiceMode;
    private AttachmentsListener attachmentsListener;
    private VoiceListener voiceListener;

    public MessageInput(Context context) {
        super(context);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub ignores attrs and defStyleAttr, while ChatKit's MessageInput styles itself
        // from these XML attributes.
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        voiceButton = new ImageButton(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setContentDescription("voice");
        voiceButton.setOnClickListener(v -> setVoiceMode(!voiceMode));
        addView(voiceButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inputContainer = new FrameLayout(context);
        addView(inputContainer, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        inputEditText = new EditText(context);
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEditText.setMaxLines(4);
        inputContainer.addView(inputEditText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The attachments button is always added and shown here, while ChatKit shows it only when
        // the showAttachmentButton attribute is set.
        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setContentDescription("attachments");
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        addView(attachmentButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setVoiceListener(VoiceListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    /**
     * The button shown in place of the text field while in voice mode.
     */
    public void setVoiceRecordButton(View voiceRecordButton) {
        if (this.voiceRecordButton != null) {
            inputContainer.removeView(this.voiceRecordButton);
        }
        this.voiceRecordButton = voiceRecordButton;
        if (voiceRecordButton != null) {
            inputContainer.addView(voiceRecordButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        updateMode();
    }

    private void setVoiceMode(boolean voiceMode) {
        this.voiceMode = voiceMode;
        updateMode();
        if (voiceListener != null) {
            voiceListener.onVoiceModeChanged(voiceMode);
        }
    }

    private void updateMode() {
        voiceButton.setImageResource(voiceMode ? android.R.drawable.ic_menu_edit : android.R.drawable.ic_btn_speak_now);
        voiceButton.setContentDescription(voiceMode ? "keyboard" : "voice");
        inputEditText.setVisibility(voiceMode && voiceRecordButton != null ? GONE : VISIBLE);
        if (voiceRecordButton != null) {
            voiceRecordButton.setVisibility(voiceMode ? VISIBLE : GONE);
        }
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    /** voice: true when switched to voice input, false when back to the keyboard */
    public interface VoiceListener {
        void onVoiceModeChanged(boolean voice);
    }
}
