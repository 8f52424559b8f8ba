/*
 * Parses a nested All/Any state condition from JSON whose keys are qualified class names, parses
 * its own toJSON output again, and matches both against a map of current SimpleStates keyed by
 * name. The map is then changed one entry at a time to see which branch decides.
 */
package com.ad4screen.sdk.service.modules.inapp.states;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ad4screen.sdk.service.modules.inapp.states.composite.AllState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppStatesTest {
    /**
     * States use this package prefix, and composites use an extra "composites." part.
     */
    private static final String KEY = "com.ad4screen.sdk.service.modules.inapp.model.states.";

    private static void put(Map<String, SimpleState> states, String name, String id) {
        states.put(name, new SimpleState(name, id));
    }

    @Test
    public void nestedAllAndAnyStatesParseAndMatch() throws Exception {
        String json = "{'" + KEY + "composites.AllState': ["
                + "{'" + KEY + "State': {'name': 'screen', 'id': 'Cart'}},"
                + "{'" + KEY + "composites.AnyState': ["
                + "  {'" + KEY + "RegexState': {'name': 'lang', 'regex': 'en.*'}},"
                + "  {'" + KEY + "State': {'name': 'user', 'id': 'guest'}}]}]}";
        // parse picks the class from the key and is expected to return an AllState.
        StateBase all = new StateBase().parse(json);
        assertTrue(all instanceof AllState);
        StateBase copy = new StateBase().parse(all.toJSON().toString());

        Map<String, SimpleState> states = new HashMap<String, SimpleState>();
        put(states, "screen", "CART");
        // "CART" matching id 'Cart' and "EN_gb" matching 'en.*' show that ids and regexes ignore
        // case.
        put(states, "lang", "EN_gb");
        assertTrue(all.matches(states));
        assertTrue(copy.matches(states));

        // The regex must match the whole identifier; the other branch of the Any then decides.
        put(states, "lang", "xen");
        assertFalse(all.matches(states));
        // 'Guest' matches 'guest', so the Any is satisfied again through its other branch.
        put(states, "user", "Guest");
        assertTrue(all.matches(states));
        // 'Home' fails the All's first branch, so the copy no longer matches.
        put(states, "screen", "Home");
        assertFalse(copy.matches(states));

        // An unknown key parses to a state that does not match.
        assertFalse(new StateBase().parse("{'unknown': {}}").matches(states));
    }
}
