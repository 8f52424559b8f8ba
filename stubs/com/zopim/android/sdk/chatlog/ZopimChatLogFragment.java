/*
 * Stand-in for the Zopim chat SDK's chat log screen, which no registry serves: not the real
 * library; the same in-memory chat screen, resumed.
 */
package com.zopim.android.sdk.chatlog;

import com.zopim.android.sdk.prechat.ZopimChatFragment;

public class ZopimChatLogFragment extends ZopimChatFragment {
}
