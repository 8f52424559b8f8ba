/*
 * Keeps the app's screen back stack. Every screen shown through startTransition replaces the
 * container's content in a fragment transaction that is put on the FragmentManager back stack
 * under the screen's tag; this class keeps the same entries (tag and transaction id) in order, so
 * it can answer hasEntry and pop back to a tag. Entries removed with removeAllEntriesWithTag stay
 * in the FragmentManager, but back presses and pops skip over them, because popping always goes to
 * the transaction of the entry that is now on top. A screen shown without addToBackStack is left
 * as soon as the next screen is shown, so back never returns to it. Back on the last entry
 * finishes the activity.
 */
package pt.rocket.view.fragments;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import de.akquinet.android.androlog.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.activities.MainFragmentActivity;

public class FragmentController {

    private static final String TAG = FragmentController.class.getSimpleName();

    private static final FragmentController INSTANCE = new FragmentController();

    /**
     * One shown screen: its tag, the id of its back stack transaction, and whether back may return
     * to it.
     */
    private static class Entry {
        final String tag;
        final int id;
        final boolean keep;

        Entry(String tag, int id, boolean keep) {
            this.tag = tag;
            this.id = id;
            this.keep = keep;
        }
    }

    /**
     * Oldest first.
     */
    private final LinkedList<Entry> mEntries = new LinkedList<>();

    private FragmentController() {
    }

    public static FragmentController getInstance() {
        return INSTANCE;
    }

    /**
     * Starts an empty back stack (a new main activity).
     */
    public void init() {
        mEntries.clear();
    }

    public boolean hasEntry(String tag) {
        for (Entry entry : mEntries) {
            if (entry.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the fragment in the container. With addToBackStack false, the screen is left out of
     * the history once another screen is shown.
     */
    public void startTransition(BaseActivity activity, int containerId, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager manager = activity.getSupportFragmentManager();
        if (!mEntries.isEmpty() && !mEntries.getLast().keep) {
            manager.popBackStack(mEntries.removeLast().id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        int id = manager.beginTransaction().replace(containerId, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        mEntries.add(new Entry(tag, id, addToBackStack));
        Log.d(TAG, "startTransition: " + tag + " (" + mEntries.size() + " entries)");
    }

    /**
     * Goes back one screen; on the last one the activity finishes.
     */
    public void fragmentBackPressed(final BaseActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        try {
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Back pressed by a screen while it is being shown (e.g. from onViewCreated): go back once
            // that transaction is done.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    fragmentBackPressed(activity);
                }
            });
            return;
        }
        dropEntriesNotInManager(manager);
        // The screen on top may be one whose entry was removed; then only the screens above the
        // last remaining entry are left.
        int count = manager.getBackStackEntryCount();
        if (!mEntries.isEmpty() && count > 0 && manager.getBackStackEntryAt(count - 1).getId() == mEntries.getLast().id) {
            mEntries.removeLast();
        }
        if (mEntries.isEmpty()) {
            activity.finish();
            return;
        }
        manager.popBackStackImmediate(mEntries.getLast().id, 0);
    }

    /**
     * Pops the screens above the last entry with the tag (and that entry too, when inclusive).
     * Nothing happens when there is no such entry.
     */
    public void popAllEntriesUntil(BaseActivity activity, String tag, boolean inclusive) {
        if (removeEntriesAbove(tag, inclusive)) {
            popTo(activity.getSupportFragmentManager(), false);
        }
    }

    /**
     * Same as popAllEntriesUntil, but the pop is done before returning.
     */
    public void popAllEntriesSynchronizedUntil(BaseActivity activity, String tag, boolean inclusive) {
        if (removeEntriesAbove(tag, inclusive)) {
            popTo(activity.getSupportFragmentManager(), true);
        }
    }

    /**
     * Empties the back stack.
     */
    public void popAllBackStack(BaseActivity activity) {
        mEntries.clear();
        popTo(activity.getSupportFragmentManager(), false);
    }

    /**
     * Takes the entries with the tag out of the history; their screens are skipped when going
     * back.
     */
    public void removeAllEntriesWithTag(String tag) {
        Iterator<Entry> iterator = mEntries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tag.equals(tag)) {
                iterator.remove();
            }
        }
    }

    /**
     * After the activity was recreated: when the history was lost with the process, it is rebuilt
     * from the restored FragmentManager back stack.
     */
    public void restoreBackstack(MainFragmentActivity activity, List<Fragment> fragments) {
        if (mEntries.isEmpty()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
                mEntries.add(new Entry(entry.getName(), entry.getId(), true));
            }
        }
    }

    /**
     * @return false when no entry has the tag
     */
    private boolean removeEntriesAbove(String tag, boolean inclusive) {
        int index = -1;
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            if (mEntries.get(i).tag.equals(tag)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        int keep = inclusive ? index : index + 1;
        while (mEntries.size() > keep) {
            mEntries.removeLast();
        }
        return true;
    }

    /**
     * Pops the FragmentManager back to the last entry, or everything when there is none.
     */
    private void popTo(FragmentManager manager, boolean immediate) {
        int id;
        int flags;
        if (!mEntries.isEmpty()) {
            id = mEntries.getLast().id;
            flags = 0;
        } else if (manager.getBackStackEntryCount() > 0) {
            id = manager.getBackStackEntryAt(0).getId();
            flags = FragmentManager.POP_BACK_STACK_INCLUSIVE;
        } else {
            return;
        }
        if (immediate) {
            manager.popBackStackImmediate(id, flags);
        } else {
            manager.popBackStack(id, flags);
        }
    }

    /**
     * Forgets entries whose transaction is no longer on the FragmentManager back stack (popped by
     * someone else, e.g. the chat window).
     */
    private void dropEntriesNotInManager(FragmentManager manager) {
        Iterator<Entry> iterator = mEntries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            boolean found = false;
            for (int i = 0; i < manager.getBackStackEntryCount() && !found; i++) {
                found = manager.getBackStackEntryAt(i).getId() == entry.id;
            }
            if (!found) {
                iterator.remove();
            }
        }
    }
}
