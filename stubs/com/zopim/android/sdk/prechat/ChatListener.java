/*
 * Stand-in for the Zopim chat SDK's listener, which no registry serves: not the real library; the
 * stand-in chat screen calls onChatEnded when the visitor ends the chat.
 */
package com.zopim.android.sdk.prechat;

import com.zopim.android.sdk.api.Chat;

public interface ChatListener {

    void onChatLoaded(Chat chat);

    void onChatInitialized();

    void onChatEnded();
}
