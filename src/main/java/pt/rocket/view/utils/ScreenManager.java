/*
 * Opens fragment screens inside a BaseActivity through a chained Builder obtained from newScreen.
 * The builder collects the fragment type, arguments, parent drawer type, stack-reset target and
 * flags. show() then either reuses an existing single-instance fragment by popping back to its
 * tag, or instantiates a new one and hands it to the shared FragmentController for a transaction
 * into the main container. Static state records the type of the last shown screen, which
 * getCurrentFragment matches against, and a single deferred builder that showDefered runs once and
 * then clears. Static helpers also sync the navigation drawer selection, build a breadcrumb of
 * fragment class names and produce time-salted MD5 tags.
 */
package pt.rocket.view.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.akquinet.android.androlog.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.FragmentController;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.NavigationDrawerFragment;
import pt.rocket.view.fragments.drawers.OptionalDrawerFragment;

public class ScreenManager {

    /**
     * Controller obtained once at class load and used for the back-stack pops, entry checks and
     * transitions below.
     */
    private static final FragmentController FRAGMENT_CONTROLLER = FragmentController.getInstance();
    /**
     * Type of the screen last shown or brought back by a Builder; getCurrentFragment compares live
     * fragments against it, and it is not updated for screens changed without going through
     * show().
     */
    private static FragmentType sCurrentFragmentType;
    /**
     * Holds the builder stored by defer(); only one slot exists, so a later defer() replaces an
     * earlier builder that was never shown.
     */
    private static Builder<?> mDeferedBuilder;

    /**
     * Nothing is displayed until show(), or defer() followed by showDefered(), is called on the
     * returned builder.
     */
    public static Builder newScreen(FragmentType screenTypeClass) {
        return new Builder(screenTypeClass);
    }

    /**
     * Builds and prepares an instance without any transaction: it takes the same reflection path
     * as show(), so the arguments pass through prepareFragment and the unique ID is read, but
     * nothing is added to the activity.
     */
    public static <T extends BaseFragment> T createFragment(final FragmentType screenTypeClass, Bundle arguments) {
        Builder<T> builder = new Builder<T>(screenTypeClass).setParameters(arguments);
        return builder.createFragment();
    }

    /**
     * Both pop helpers pass the type's string form as the tag and differ only in the boolean given
     * to popAllEntriesUntil.
     */
    public static void popBackStackUntilTag(BaseActivity activity, FragmentType fragmentType){
        FRAGMENT_CONTROLLER.popAllEntriesUntil(activity, fragmentType.toString(), false);

    }

    public static void popBackStackToFragment(BaseActivity activity, FragmentType fragmentType){
        FRAGMENT_CONTROLLER.popAllEntriesUntil(activity, fragmentType.toString(),true);
    }

    /**
     * Collects the options for one screen; setters return the builder so calls chain, and show()
     * applies them in a fixed order: parent type into the arguments, stack reset, then reuse or
     * create.
     */
    public static class Builder<T extends BaseFragment> {
        private final FragmentType mScreenFragmentType;
        private final Class<T> mFragmentClass;
        private Bundle mFragmentArguments;
        private FragmentType mParentFragmentType;
        private FragmentType mResetStackToFragment;

        /**
         * Appended to the type's string to form the transaction tag; it stays empty unless
         * setUniqueID() is called, and it is overwritten with the created fragment's own
         * getUniqueID().
         */
        private String mUniqueID = "";
        private boolean mAddToBackstack = false;
        private boolean mIsSingleInstance = false;


        @SuppressWarnings("unchecked")
        public Builder(FragmentType screenTypeFragment) {
            mScreenFragmentType = screenTypeFragment;
            // The class comes from the FragmentType; the cast is unchecked, so a T that does not
            // match that class only fails where the result is used.
            mFragmentClass = (Class<T>) screenTypeFragment.getFragmentClass();
        }

        public Builder setParent(FragmentType parentFragment) {
            mParentFragmentType = parentFragment;
            return this;
        }

        public Builder setParameters(Bundle arguments) {
            mFragmentArguments = arguments;
            return this;
        }

        /**
         * Hashes the class's simple name together with the current time, so calls made in
         * different milliseconds give different IDs; createFragment later replaces this value with
         * the fragment's getUniqueID().
         */
        public Builder setUniqueID() {
            mUniqueID = generateUniqueMD5(mFragmentClass.getSimpleName());
            return this;
        }

        public Builder addToBackstack() {
            mAddToBackstack = true;
            return this;
        }

        public Builder setIsSingleInstance(boolean singlefragment) {
            mIsSingleInstance = singlefragment;
            return this;
        }
        
        /**
         * Sets the marker that resetStackToFragment turns into a full back-stack pop when no entry
         * is tagged with it.
         */
        public Builder clearBackstack(){
            mResetStackToFragment = FragmentType.CLEAR_BACKSTACK;
            return this;
        }
        
        public Builder resetStackTo(FragmentType resetToFragment){
            mResetStackToFragment = resetToFragment;
            return this;
        }

        /**
         * Stores this builder in the static slot without showing anything; showDefered(activity)
         * later calls show() on it.
         */
        public void defer() {
            mDeferedBuilder = Builder.this;
        }

        public T show(BaseActivity parentActivity) {
            T fragment = null;

            if (mFragmentClass != null) {

                // The parent type is attached only when arguments were set; with null arguments
                // the parent still reaches the drawer selection below but never reaches the
                // fragment.
                if (mParentFragmentType != null && mFragmentArguments != null) {
                    mFragmentArguments.putSerializable("NavDrawerFragment", mParentFragmentType);
                }
                
                // The stack reset runs before the single-instance check, so hasEntry sees the
                // stack as it is after any reset.
                resetStackToFragment(parentActivity);

                // With an existing entry, this pops back to it and reuses the fragment found under
                // the plain type string; a fragment added with a non-empty unique suffix has a
                // different tag and is not found by this lookup.
                if (mIsSingleInstance && FRAGMENT_CONTROLLER.hasEntry(mScreenFragmentType.toString())) {
                    sCurrentFragmentType = mScreenFragmentType;
                    popBackStackUntilTag(parentActivity, mScreenFragmentType);
                    fragment = (T) parentActivity.getSupportFragmentManager().findFragmentByTag(mScreenFragmentType.toString());

                    if (fragment != null) {
                        setDrawerSelectedFragment(fragment);
                        // The reused fragment re-runs prepareFragment with the new arguments, but
                        // setArguments is not called, so the result is kept only in this builder.
                        mFragmentArguments = fragment.prepareFragment(this.mFragmentArguments);
                    }

                } else {
                    fragment = createFragment();

                    if (fragment != null) {
                        sCurrentFragmentType = mScreenFragmentType;
                        setDrawerSelectedFragment(parentActivity, mScreenFragmentType, mParentFragmentType);

                        //Start fragment transition
                        Log.d("ScreenManager", "Show fragment ->" + mFragmentClass.getSimpleName());
                        // The tag is the type's string followed by the unique ID: for a type
                        // string X and ID ab it is Xab, and an empty ID leaves the plain type
                        // string that single-instance lookups use.
                        fragmentManagerTransition(parentActivity, fragment, mScreenFragmentType + mUniqueID, mAddToBackstack);
                    }
                }
            }

            Log.d("ScreenManager", "Show fragment -> end show()");
            return fragment;
        }
        
        /**
         * Follows the same flow as show(activity), except that the instance comes from the given
         * fragment builder and is then initialized.
         */
        public T show(BaseActivity parentActivity, BaseFragment.Builder<T> fragmentBuilder) {
            T fragment = null;
            
            if (mFragmentClass != null) {
                
                if (mParentFragmentType != null && mFragmentArguments != null) {
                    mFragmentArguments.putSerializable("NavDrawerFragment", mParentFragmentType);
                }
                
                resetStackToFragment(parentActivity);
                
                if (mIsSingleInstance && FRAGMENT_CONTROLLER.hasEntry(mScreenFragmentType.toString())) {
                    sCurrentFragmentType = mScreenFragmentType;
                    popBackStackUntilTag(parentActivity, mScreenFragmentType);
                    fragment = (T) parentActivity.getSupportFragmentManager().findFragmentByTag(mScreenFragmentType.toString());
                    
                    if (fragment != null) {
                        setDrawerSelectedFragment(fragment);
                        mFragmentArguments = fragment.prepareFragment(this.mFragmentArguments);
                    }
                    
                } else {
                    fragment = createFragment(fragmentBuilder);
                    
                    if (fragment != null) {
                        sCurrentFragmentType = mScreenFragmentType;
                        setDrawerSelectedFragment(parentActivity, mScreenFragmentType, mParentFragmentType);
                        
                        //Start fragment transition
                        Log.d("ScreenManager", "Show fragment ->" + mFragmentClass
                                .getSimpleName());
                        fragmentManagerTransition(parentActivity, fragment, mScreenFragmentType + mUniqueID, mAddToBackstack);
                    }
                }
            }

            return fragment;
        }
        

        /**
         * Needs a public no-argument constructor; any reflection failure is printed and yields
         * null, which show() treats as nothing to display.
         */
        private T createFragment() {
            T fragment = null;
            Log.d("ScreenManager", "Create fragment instance ->" + mFragmentClass.getSimpleName());

            try {
                fragment = mFragmentClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            Log.d("ScreenManager", "Prepare fragment ->" + mFragmentClass.getSimpleName());
            if (fragment != null) {
                // prepareFragment may return a different Bundle; that returned Bundle is what gets
                // attached and remembered.
                mFragmentArguments = fragment.prepareFragment(mFragmentArguments);

                mUniqueID = fragment.getUniqueID();

                try {
                    // Fragment.setArguments throws IllegalStateException once the fragment's state
                    // is saved; the failure is printed and the instance is still returned.
                    fragment.setArguments(null);
                    fragment.setArguments(mFragmentArguments);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }

            return fragment;
        }
        
        @SuppressWarnings("unchecked")
        private T createFragment(BaseFragment.Builder fragmentBuilder) {
            T fragment = null;
            Log.d("ScreenManager", "Create fragment instance ->" + mFragmentClass.getSimpleName());
            
            try {
                // Any exception from the external builder is printed and yields null.
                fragment = (T) fragmentBuilder.build(mFragmentArguments, mFragmentClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Log.d("ScreenManager", "Prepare fragment ->" + mFragmentClass.getSimpleName());
            if (fragment != null) {
                mFragmentArguments = fragment.prepareFragment(mFragmentArguments);
                
                // Only this path calls initalizeFragment(), after prepareFragment and before the
                // unique ID is read.
                fragment.initalizeFragment();
                
                mUniqueID = fragment.getUniqueID();
                
                try {
                    fragment.setArguments(null);
                    fragment.setArguments(mFragmentArguments);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                
            }
            
            return fragment;
        }
        
        /**
         * When an entry tagged with the target exists, this pops synchronously down to it;
         * otherwise only the CLEAR_BACKSTACK marker pops the whole stack, and any other absent
         * target leaves the stack as it is.
         */
        private void resetStackToFragment(BaseActivity fragmentActivity){
            if(mResetStackToFragment != null ){
                if(FragmentController.getInstance().hasEntry(mResetStackToFragment.toString())) {
                    FRAGMENT_CONTROLLER.popAllEntriesSynchronizedUntil(fragmentActivity, mResetStackToFragment.toString(), false);
                }else if(FragmentType.CLEAR_BACKSTACK == mResetStackToFragment) {
                    FRAGMENT_CONTROLLER.popAllBackStack(fragmentActivity);
                }
            }
        }
        
    }

    /**
     * Every transaction here targets the main fragment container, and afterwards the activity's
     * content container is shown.
     */
    private static void fragmentManagerTransition(BaseActivity parentActivity, Fragment newFragment, String tag, boolean addToBackStack) {
        FRAGMENT_CONTROLLER.startTransition(parentActivity, R.id.main_fragment_container, newFragment, tag, addToBackStack);

        parentActivity.showContentContainer();
        Log.d("ScreenManager", "Show fragment -> fragmentManagerTransition()");
    }

    /**
     * Uses the fragment's own activity and type and passes a null drawer type.
     */
    public static void setDrawerSelectedFragment(BaseFragment fragment) {
        setDrawerSelectedFragment(fragment, null);
    }

    public static void setDrawerSelectedFragment(BaseFragment fragment, FragmentType drawerFragment) {
        if (fragment != null) {
            setDrawerSelectedFragment(fragment.getBaseActivity(), fragment.getFragmentType(), drawerFragment);
        }
    }

    private static void setDrawerSelectedFragment(BaseActivity activity, FragmentType fragmentType, FragmentType drawerFragment) {
        // Drawer selection is skipped without error when no fragment is registered under the
        // drawer id.
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.setSelectedItem(fragmentType, drawerFragment);
        }
    }

    /**
     * Returns the hex MD5 of the name plus current epoch millis, or an empty string if MD5 or
     * UTF-8 is unavailable; each byte is appended as the hex of its unsigned value, so byte -1
     * becomes 255 and prints ff.
     */
    public static String generateUniqueMD5(String name) {
        String digest = "";

        try {
            String toEncrypt = name + Calendar.getInstance().getTimeInMillis();

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digestBytes = md.digest(toEncrypt.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();
            for (byte b : digestBytes) {
                int byteAsInt = b & 0xFF;
                hexString.append(Integer.toHexString(byteAsInt));
            }

            digest = hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    /**
     * Looks up by the plain type string only, so fragments tagged with a unique suffix are not
     * found.
     */
    public static BaseFragment find(BaseActivity activity, FragmentType fragmentType) {
        if (null != activity.getSupportFragmentManager()) {
            return (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(fragmentType.toString());
        }
        return null;
    }

    /**
     * Scans the manager's list from the end and stops at the first BaseFragment whose type equals
     * sCurrentFragmentType, skipping null entries.
     */
    public static BaseFragment getCurrentFragment(BaseActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        boolean found = false;
        Fragment fragment = null;

        for (int i = fragments.size() - 1; i >= 0 && !found; i--) {
            fragment = fragments.get(i);

            if (fragment != null && fragment instanceof BaseFragment) {
                // The flag both stops the loop and decides the result, since fragment still holds
                // the last entry checked even when nothing matched.
                found = ((BaseFragment) fragment).getFragmentType() == sCurrentFragmentType;
            }
        }

        return found ? (BaseFragment) fragment : null;
    }
    
    public static String getBreadCrumb(BaseActivity activity) {
        // The capacity of twice the fragment count is only a starting size; the builder grows as
        // names are appended.
        StringBuilder breadCrumb = new StringBuilder(activity.getSupportFragmentManager().getFragments().size() << 1 );
        
        // Joins the class names of non-drawer fragments in list order: classes A then B give A>B.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if(fragment != null && !(fragment instanceof NavigationDrawerFragment) && !(fragment instanceof OptionalDrawerFragment)){
                breadCrumb.append(fragment.getClass().getSimpleName());
                breadCrumb.append(">");
            }
        }
        
        int lastCharIndex = breadCrumb.length();

        // Drops the trailing separator when anything was appended; with no qualifying fragments
        // the result is empty.
        if(0 < lastCharIndex)
            breadCrumb.deleteCharAt(lastCharIndex-1);
        
        Log.w("ScreenManager", "-----> " + breadCrumb);
        
        return breadCrumb.toString();
    }

    /**
     * Runs the deferred builder at most once: the slot is cleared after show(), so a second call
     * returns null until defer() is used again.
     */
    public static BaseFragment showDefered(BaseActivity activity) {
        BaseFragment fragment = null;

        if (mDeferedBuilder != null) {
            fragment = mDeferedBuilder.show(activity);
            mDeferedBuilder = null;
        }

        return fragment;
    }
}
