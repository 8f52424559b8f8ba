/*
 * Stand-in for the Zopim chat SDK's pre-chat form settings, which no registry serves: not the real
 * library; the stand-in chat screen asks for nothing before chatting.
 */
package com.zopim.android.sdk.prechat;

public class PreChatForm {

    public enum Field {
        REQUIRED
    }

    private final Field mName;
    private final Field mEmail;
    private final Field mMessage;

    private PreChatForm(Builder builder) {
        mName = builder.mName;
        mEmail = builder.mEmail;
        mMessage = builder.mMessage;
    }

    public static class Builder {

        private Field mName;
        private Field mEmail;
        private Field mMessage;

        public Builder name(Field field) {
            mName = field;
            return this;
        }

        public Builder email(Field field) {
            mEmail = field;
            return this;
        }

        public Builder message(Field field) {
            mMessage = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
