// Stand-in for the push SDK's Dispatcher2, which no registry serves: only its Consumer, the callback a dispatch
// hands each listener to.
package com.ad4screen.sdk.utils;

public final class Dispatcher2
{
    private Dispatcher2()
    {
    }

    public interface Consumer<T>
    {
        void accept(T listener);
    }
}
