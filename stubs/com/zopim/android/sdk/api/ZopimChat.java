/*
 * Stand-in for the Zopim chat SDK's set-up calls, which no registry serves: not the real library;
 * keeps the account key, visitor and session settings in memory and connects to nothing.
 */
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public class ZopimChat {

    private static String sAccountKey;
    private static VisitorInfo sVisitorInfo;

    public static DefaultConfig init(String accountKey) {
        sAccountKey = accountKey;
        return new DefaultConfig();
    }

    public static void setVisitorInfo(VisitorInfo visitorInfo) {
        sVisitorInfo = visitorInfo;
    }

    public static class DefaultConfig {
        public void build() {
        }
    }

    public static class SessionConfig {

        private PreChatForm mPreChatForm;
        private String mDepartment;

        public SessionConfig preChatForm_2(PreChatForm preChatForm) {
            mPreChatForm = preChatForm;
            return this;
        }

        public SessionConfig department(String department) {
            mDepartment = department;
            return this;
        }
    }
}
