package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** Questions and answers of a product, a question's thread, and asking the seller a new one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseQuestionsTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void questionsAnswersAndAskTheSeller() {
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        // asking needs a login, then the question form opens
        d.click(R.id.sticky_ask_seller_button);
        d.login("ben@example.com", "secret2");
        d.settle();
        d.app.waitFor("ASK_SELLER");
        d.settle();
        d.see("Aurora Smartphone X2", "anashop", "(Everyone can see this)");
        // an empty question is not sent
        d.click(R.id.send_message_button);
        assertEquals("ASK_SELLER", d.app.top().getTag());
        d.type(R.id.response_edittext, "Is the battery new?");
        d.click(R.id.send_message_button);

        // back on the product, its questions: the one asked before and the new one
        d.app.waitFor("PRODUCT_DETAILS");
        d.tapNear("2 questions", R.id.section_button);
        d.app.waitFor("QUESTIONS_ANSWERS");
        d.settle();
        d.see("Does it come with a charger?", "Yes, charger and cable are in the box.", "Is the battery new?");
        d.tap("Does it come with a charger?");
        d.app.waitFor("QA_DETAILS");
        d.settle();
        d.see("benstore - 06 Aug 2017", "anashop - 06 Aug 2017", "2 people like this");
    }
}
