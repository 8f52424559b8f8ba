/*
 * Checks that composite in-app events survive a JSON round trip and how decoding reads an object
 * whose keys name event classes. The first test nests an Any of two ConcreteEvents inside an All,
 * writes it with toJSON and decodes it back. The second decodes a hand-written object twice into
 * one AnyCompositeEvent to see which entries it keeps, in what order, and what an unknown key
 * yields.
 */
package com.ad4screen.sdk.service.modules.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ad4screen.sdk.service.modules.inapp.events.composite.AllCompositeEvent;
import com.ad4screen.sdk.service.modules.inapp.events.composite.AnyCompositeEvent;
import com.ad4screen.sdk.service.modules.inapp.events.composite.CompositeEvent;
import com.ad4screen.sdk.service.modules.inapp.events.simple.ConcreteEvent;
import com.ad4screen.sdk.service.modules.inapp.events.simple.RegexEvent;
import com.ad4screen.sdk.service.modules.inapp.model.events.EventBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppEventsTest {

    @Test
    public void compositeEventSurvivesJsonRoundTrip() throws Exception {
        // The second event has a null value, so only its code is compared after decoding.
        CompositeEvent any = new AnyCompositeEvent(Arrays.<EventBase>asList(
                new ConcreteEvent(1001L, "cart"), new ConcreteEvent(1002L, null)));
        String json = new AllCompositeEvent(Arrays.<EventBase>asList(any)).toJSON().toString();

        // decode runs on an empty AllCompositeEvent and is expected to return the decoded
        // composite, with the nested Any rebuilt as its own class.
        CompositeEvent read = new AllCompositeEvent().decode(json);

        assertEquals(1, read.getEvents().size());
        CompositeEvent child = (CompositeEvent) read.getEvents().get(0);
        assertTrue(child instanceof AnyCompositeEvent);
        assertEquals(new ConcreteEvent(1001L, "cart"), child.getEvents().get(0));
        assertEquals(Long.valueOf(1002L), child.getEvents().get(1).getCode());
    }

    @Test
    public void compositeReadsBothKeysAndPicksEachEventByItsKey() throws Exception {
        // Keys are qualified names in the model.events package; decoding picks each event's class
        // from its key.
        String key = "com.ad4screen.sdk.service.modules.inapp.model.events.";
        String json = "{'" + key + "AnyCompositeEvent': [{'" + key + "RegexEvent': {'code': 1003, 'value': 'cart_.*'}}],"
                + " '" + key + "AllCompositeEvent': [{'" + key + "ConcreteEvent': {'code': 1001}}, {'unknown': {}}]}";
        CompositeEvent any = new AnyCompositeEvent();
        any.decode(json);
        // Decoding the same text a second time must not add to the list: 3 entries are expected,
        // not 6.
        any.decode(json);

        // The All key's two entries come first, then the Any key's regex entry.
        assertEquals(3, any.getEvents().size());
        assertEquals(new ConcreteEvent(1001L, null), any.getEvents().get(0));
        // The 'unknown' entry still yields an event, one with no code.
        assertNull(any.getEvents().get(1).getCode());
        // 'CART_checkout' matching 'cart_.*' shows the pattern ignores case.
        assertTrue(((RegexEvent) any.getEvents().get(2)).getPattern().matcher("CART_checkout").matches());
    }
}
