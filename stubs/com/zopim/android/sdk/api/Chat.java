/*
 * Stand-in for the Zopim chat SDK's chat handle, which no registry serves: not the real library.
 */
package com.zopim.android.sdk.api;

public interface Chat {
}
