/*
 * Callbacks receiving the message whose bubble, resend icon or avatar was tapped.
 */
package com.bralevex.app.message.holder;

import com.bralevex.app.message.model.Message2;

public interface MessageActionListener {
    void onBubbleClicked(Message2 message);

    void onResendClicked(Message2 message);

    void onAvatarClicked(Message2 message);
}
