/*
 * Exercises the profile screen: tab titles with their counts, the products and feedback tabs,
 * following and unfollowing from member lists and from another member's profile, and refusal of a
 * picked file that is not an image. Helpers read the TabLayout titles, select a tab by the name
 * after its line break, find the member grid in the current page, tap a row's follow button and
 * scan the server's follows rows. Server state is checked through the driver's row queries, and
 * the screen through view lookups.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialProfileTest {
    private final SocialDriver d = new SocialDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    /** The tab titles ("count\nname"), in their order on screen. */
    private List<String> tabs() {
        TabLayout tabs = (TabLayout) d.app.view(R.id.profile_pager_tab);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(String.valueOf(tabs.getTabAt(i).getText()));
        return out;
    }

    /**
     * Matches only the part after the newline, so the count in front does not matter; every
     * matching tab is selected, then the driver waits half a second.
     */
    private void tab(String name) {
        TabLayout tabs = (TabLayout) d.app.view(R.id.profile_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (String.valueOf(tabs.getTabAt(i).getText()).endsWith("\n" + name)) tabs.getTabAt(i).select();
        }
        d.later(500);
    }

    private RecyclerView members() {
        // Looked up inside d.page() rather than through d.app.view, so the grid found is the one
        // on the page now shown.
        return (RecyclerView) d.page().findViewById(R.id.profile_follow_grid);
    }

    /**
     * True once the current grid has an adapter holding exactly count items; the null check covers
     * a grid that is not bound yet.
     */
    private boolean memberCount(int count) {
        return d.app.until(() -> members().getAdapter() != null && members().getAdapter().getItemCount() == count);
    }

    /** Taps the follow / following button of the member row showing this name. */
    private void followButton(String name) {
        RecyclerView list = members();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (SocialDriver.texts(row).contains(name)) {
                row.findViewById(R.id.profile_follower_button).performClick();
                d.app.idle();
                return;
            }
        }
        // Only rows currently laid out as children are searched, so a member scrolled out of view
        // also ends up here.
        throw new AssertionError("no member " + name);
    }

    /**
     * Scans every follows row for one going from the first id to the second; the order of the two
     * ids matters.
     */
    private boolean follows(String from, String to) {
        for (com.google.gson.JsonElement f : d.allRows("follows")) {
            if (from.equals(f.getAsJsonObject().get("from").getAsString()) && to.equals(f.getAsJsonObject().get("to").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void ownProfileTabsUnfollowPopularFollowAndMemberProfile() {
        d.openAsAna(R.string.STRING_NAV_MY_PROFILE_LABEL, "USER_PROFILE");
        assertTrue(d.app.until(() -> tabs().size() == 5));
        // Exact titles in order, so a changed count or tab order fails here.
        assertEquals("[1\nLikes, 1\nFollowing, 2\nFollowers, 1\nFeedback, 3\nProducts]", tabs().toString());
        assertTrue(d.screenTexts().contains("Trail Runner Shoes"));
        tab("Products");
        assertTrue(d.app.until(() -> SocialDriver.texts(d.page()).containsAll(java.util.Arrays.asList("Aurora Smartphone X2", "City Sneakers"))));
        tab("Feedback");
        assertTrue(d.app.until(() -> SocialDriver.texts(d.page()).contains("Feedback by cleohome")));
        tab("Following");
        assertTrue(memberCount(1));
        followButton("cleohome");
        // Tapping the button on an already-followed row unfollows, so the server row from 101 to
        // 103 must disappear.
        assertTrue(d.app.until(() -> !follows("101", "103")));
        // nobody followed any more: the popular members are offered instead
        assertTrue(d.app.until(() -> d.page().findViewById(R.id.profile_follow_no_followers_container).isShown()
                && SocialDriver.texts(members()).containsAll(java.util.Arrays.asList("benstore", "cleohome"))));
        // Following a member offered in the popular list must add the row from 101 to 102 and show
        // the followed message.
        followButton("benstore");
        assertTrue(d.app.until(() -> follows("101", "102")));
        assertEquals(d.app.activity.getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_FOLLOWED, "benstore"), d.message());
        tab("Followers");
        assertTrue(memberCount(2));
        members().getChildAt(0).performClick();
        d.app.idle();
        assertTrue(d.app.until(() -> "benstore".contentEquals(((android.widget.TextView) d.app.view(R.id.profile_user_name)).getText())));
        // a followed member's profile offers unfollowing on its action button
        d.app.click(R.id.floating_action_button_single);
        // The follow made from the popular list is removed again on the server, and the unfollowed
        // message names the same member.
        assertTrue(d.app.until(() -> !follows("101", "102")));
        assertEquals(d.app.activity.getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_UNFOLLOWED, "benstore"), d.message());
    }

    @Test
    public void ownRowInAMembersFollowersHasNoFollowButton() {
        d.openAsAna(R.string.STRING_NAV_MY_PROFILE_LABEL, "USER_PROFILE");
        assertTrue(d.app.until(() -> tabs().size() == 5));
        tab("Following");
        assertTrue(memberCount(1));
        // Opens the profile of the one followed member; that member's Followers tab then lists the
        // signed-in member, whose row must hide its follow button.
        members().getChildAt(0).performClick();
        assertTrue(d.app.until(() -> "cleohome".contentEquals(((android.widget.TextView) d.app.view(R.id.profile_user_name)).getText())));
        tab("Followers");
        assertTrue(memberCount(1));
        View row = members().getChildAt(0);
        assertTrue(SocialDriver.texts(row).contains("anashop"));
        assertEquals(View.GONE, row.findViewById(R.id.profile_follower_button).getVisibility());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsRefusedWithAMessage() throws Exception {
        d.openAsAna(R.string.STRING_NAV_MY_PROFILE_LABEL, "USER_PROFILE");
        File notes = new File(d.app.activity.getCacheDir(), "notes.txt");
        // A plain text file written to the cache directory is handed to the gallery pick, so
        // reading it as a picture must fail.
        Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
        d.tap(R.id.profile_user_image);
        d.app.pickFromGallery(1, notes); // attach and crop
        d.later(500);
        assertEquals(d.text(R.string.STRING_PRODUCT_PHOTOS_NOT_ACCESSIBLE_PHOTO), d.message());
        // After the refusal the profile is still the top screen.
        assertEquals("USER_PROFILE", d.app.top().getFragmentType().name());
    }
}
