/*
 * Stand-in for the OkLog interceptor, which no registry serves: not the real library; it keeps its
 * settings and lets each request proceed unchanged, logging and sending nothing.
 */
package com.github.simonpercic.oklog3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class OkLogInterceptor implements Interceptor {

    private final String mBaseUrl;
    private final boolean mShortenInfoUrl;
    private final boolean mAllLogData;

    private OkLogInterceptor(Builder builder) {
        mBaseUrl = builder.mBaseUrl;
        mShortenInfoUrl = builder.mShortenInfoUrl;
        mAllLogData = builder.mAllLogData;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public static class Builder {

        private String mBaseUrl;
        private boolean mShortenInfoUrl = true;
        private boolean mAllLogData;

        public Builder setBaseUrl(String url) {
            mBaseUrl = url;
            return this;
        }

        public Builder shortenInfoUrl(boolean shorten) {
            mShortenInfoUrl = shorten;
            return this;
        }

        public Builder withAllLogData() {
            mAllLogData = true;
            return this;
        }

        public OkLogInterceptor build() {
            return new OkLogInterceptor(this);
        }
    }
}
