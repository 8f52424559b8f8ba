package com.ad4screen.sdk.callbacks;

import android.os.Bundle;

import com.ad4screen.sdk.utils.Dispatcher2;

/**
 * Container around {@link Bundle} related callbacks.
 * Contains :
 *  - BundleHandler
 *  - BundleConsumerAdapter
 *  - BundleConsumer
 *  - BundleHandlerAdapter
 **/
public final class BundleCallbacks
{
    /**
     * Callback that handles a bundle payload.
     **/
    public interface BundleHandler
    {
        /**
         * Function code to be executed when a bundle is sent.
         * @param bundle the bundle used for management information.
         **/
        void handle(Bundle bundle);
    }

    /**
     * Adapter sending a bundle to a {@link BundleConsumer}.
     **/
    public static final class BundleConsumerAdapter implements Dispatcher2.Consumer<BundleConsumer>
    {
        /**
         * The bundle to send to the callback.
         **/
        private Bundle bundle;

        /**
         * Constructor of the BundleConsumerAdapter.
         * @param bundle represent the bundle that will be send.
         **/
        public BundleConsumerAdapter(Bundle bundle)
        {
            // The bundle is stored as given and handed to every consumer this adapter is applied
            // to.
            this.bundle = bundle;
        }

        /**
         * Adapts a stored bundle to the Dispatcher2 consumer shape, so one dispatch delivers the
         * same bundle to each registered BundleConsumer.
         */
        @Override
        public final void accept(BundleConsumer consumer)
        {
            // A null consumer is not checked here and would throw.
            consumer.accept(bundle);
        }
    }

    /**
     * Callback that handles a bundle payload.
     **/
    public interface BundleConsumer
    {
        /**
         * Function code to be executed when a bundle is sent.
         * @param bundle the bundle used for management information.
         **/
        void accept(Bundle bundle);
    }

    /**
     * Class Bundle adapter for BundleHandler.
     **/
    public static final class BundleHandlerAdapter implements Dispatcher2.Consumer<BundleHandler>
    {
        /**
         * The bundle to send to the callback.
         **/
        private Bundle bundle;

        /**
         * Constructor of the BundleHandlerAdapteur.
         * @param bundle represent the bundle that will be send.
         **/
        public BundleHandlerAdapter(Bundle bundle)
        {
            this.bundle = bundle;
        }

        /**
         * Same role as BundleConsumerAdapter, but calls handle on BundleHandler listeners.
         */
        @Override
        public final void accept(BundleHandler handler)
        {
            // The same bundle instance goes to every handler, so changes one handler makes are
            // seen by the next.
            handler.handle(bundle);
        }
    }

}
