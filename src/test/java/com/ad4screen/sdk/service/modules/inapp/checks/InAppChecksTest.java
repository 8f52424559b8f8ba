/*
 * Exercises each InAppCheck that decides whether an in-app message or alarm may be shown: date
 * interval, delay, global capping, pressure, session timer, timer, alarm cancel, alarm date range
 * and tag capping. Most checks get a Clock from at(), frozen at one instant, so elapsed times are
 * exact. Display history is written through PressionDao into the Robolectric app's storage before
 * a check reads it. Where a check needs it, initialize with a MessageBox comes before check. The
 * ServiceHandle counts saveState calls, which shows when the timer checks persist a start time.
 */
package com.ad4screen.sdk.service.modules.inapp.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.provider.PressionDao;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.MessageHistoryEntry;
import com.ad4screen.sdk.service.modules.inapp.PressureConfig;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;
import com.ad4screen.sdk.service.modules.inapp.model.range.DateRange;
import com.ad4screen.sdk.tracking.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppChecksTest {
    /**
     * A fixed instant in epoch milliseconds that the clocks and history dates are built from; HOUR
     * is in milliseconds.
     */
    private static final long T = 1500000000000L;
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared tracker DisplayInfos that tests change (last display time, timer starts). JUnit makes
     * a new instance for each test method, so nothing carries over between tests.
     */
    private final DisplayInfos event = new DisplayInfos(new Tracker("event-1"));
    /**
     * Incremented by the handle's saveState; the timer tests expect exactly one save on their
     * first check.
     */
    private int saves;
    private final A4SService.ServiceHandle handle = new A4SService.ServiceHandle() {
        @Override
        public A4SService.InAppManager getInAppManager() {
            return new A4SService.InAppManager() {
                @Override
                public void saveState() {
                    saves++;
                }
            };
        }
    };

    /**
     * Returns a Clock that always reports the given time.
     */
    private static Clock at(final long time) {
        return new Clock() {
            @Override
            public long now() {
                return time;
            }
        };
    }

    private static InAppMessage message(Date start, Date end, Long delay, Long pressure, Long sessionTimer, Long timer,
            List<String> tags, boolean shift, List<DateRange> off) {
        return new InAppMessage(start, end, delay, pressure, sessionTimer, timer, false, tags, shift, null, off);
    }

    /**
     * Builds a message with only the four timing values set: delay, pressure, session timer and
     * timer.
     */
    private static InAppMessage timing(Long delay, Long pressure, Long sessionTimer, Long timer) {
        return message(null, null, delay, pressure, sessionTimer, timer, null, false, null);
    }

    /**
     * Initializes the check with a MessageBox holding zero for both values and no cancels, then
     * runs it.
     */
    private boolean check(InAppCheck check, GlobalCapping capping, InAppMessage inApp, DisplayInfos infos) {
        check.initialize(context, new MessageBox(0, 0, null));
        return check.check(capping, inApp, infos);
    }

    /**
     * Each date is stored as its own history entry with the given type and tag.
     */
    private void history(String type, String tag, long... dates) {
        for (long date : dates) {
            new PressionDao(context).addHistory(Collections.singletonList(new MessageHistoryEntry(tag, new Date(date), type)));
        }
    }

    @Test
    public void dateIntervalIncludesBothBoundsOfAlarmDate() {
        Alarm alarm = new Alarm("a1", null, 0);
        alarm.setOffsetDate(new Date(T));
        DisplayInfos infos = new DisplayInfos(alarm);
        // The alarm's offset date T lies between a start and an end that both equal T, so both
        // bounds are inclusive.
        assertTrue(check(new DateIntervalCheck(), null, message(new Date(T), new Date(T), null, null, null, null, null, false, null), infos));
        // An end of T−1 lies before the offset date, so the check refuses.
        assertFalse(check(new DateIntervalCheck(), null, message(new Date(T), new Date(T - 1), null, null, null, null, null, false, null), infos));
        // A start of T+1 lies after the offset date; an open end does not help.
        assertFalse(check(new DateIntervalCheck(), null, message(new Date(T + 1), null, null, null, null, null, null, false, null), infos));
    }

    @Test
    public void delayCountsWholeSecondsSinceLastDisplay() {
        DelayCheck check = new DelayCheck();
        // DelayCheck gets no Clock here, so the real time is used and the last display times are
        // set relative to it.
        long now = System.currentTimeMillis();
        check.initialize(context, null);
        event.setLastDisplayTime(now - 5000);
        // Displayed 5000 ms ago with a delay of 5 s passes; 4000 ms ago is refused.
        assertTrue(check.check(null, timing(5L, null, null, null), event));
        event.setLastDisplayTime(now - 4000);
        assertFalse(check.check(null, timing(5L, null, null, null), event));

        // onShown records a display now; after initializing again even a 1 s delay is refused, so
        // the display time outlives initialize.
        check.onShown(null, event);
        check.initialize(context, null);
        assertFalse(check.check(null, timing(1L, null, null, null), event));
    }

    @Test
    public void globalCappingCountsDisplaysOfTheTrackersKindInPeriod() {
        history("INAPP", "any", T - HOUR, T - 10);
        // History holds in-app displays at T−HOUR and T−10. At T both lie within the hour, T−HOUR
        // included, and the check refuses; at T+1 the older one has left the window and the check
        // passes.
        GlobalCapping capping = new GlobalCapping(HOUR, 1, HOUR, 2);
        assertFalse(check(new GlobalCappingCheck(at(T)), capping, timing(null, null, null, null), event));
        assertTrue(check(new GlobalCappingCheck(at(T + 1)), capping, timing(null, null, null, null), event));
        // An alarm counts only alarm displays.
        assertTrue(check(new GlobalCappingCheck(at(T)), capping, timing(null, null, null, null), new DisplayInfos(new Alarm("a1", null, 0))));
        // ALERT rows are what an alarm counts: with none it passed, and one at T−5 refuses it.
        history("ALERT", "any", T - 5);
        assertFalse(check(new GlobalCappingCheck(at(T)), capping, timing(null, null, null, null), new DisplayInfos(new Alarm("a1", null, 0))));
    }

    @Test
    public void pressureWaitsFromLastDisplayOfTheSameKind() {
        // At 160000 the tracker passes because 160000−100000 = 60000 reaches the 60000 pressure,
        // while the alarm is refused because 160000−150000 = 10000 does not.
        MessageBox box = new MessageBox(100000, 150000, null);
        InAppMessage inApp = timing(null, 60000L, null, null);
        PressureCheck check = new PressureCheck(at(160000));
        check.initialize(context, box);
        assertTrue(check.check(null, inApp, event));
        assertFalse(check.check(null, inApp, new DisplayInfos(new Alarm("a1", null, 0))));
        // At 159999 only 59999 ms have passed for the tracker, so it is refused; an AlarmCancel is
        // still expected to pass.
        check = new PressureCheck(at(159999));
        check.initialize(context, box);
        assertFalse(check.check(null, inApp, event));
        assertTrue(check.check(null, inApp, new DisplayInfos(new AlarmCancel("c1", "a1"))));
    }

    @Test
    public void sessionTimerStartsOnFirstCheckThenWaits() {
        InAppMessage inApp = timing(null, null, 5000L, null);
        // The first check stores 1000 as the start, saves state once and refuses.
        assertFalse(new SessionTimerCheck(at(1000), handle).check(null, inApp, event));
        assertEquals(1000, event.getSessionTimerStart());
        assertEquals(1, saves);
        // 4999 ms since the start is refused and 6000 gives 5000 ms, which passes, so the wait is
        // inclusive and later checks keep the first start.
        assertFalse(new SessionTimerCheck(at(5999), handle).check(null, inApp, event));
        assertTrue(new SessionTimerCheck(at(6000), handle).check(null, inApp, event));
    }

    @Test
    public void timerStartsOnFirstCheckThenWaits() {
        InAppMessage inApp = timing(null, null, null, 3000L);
        // Start 2000 with a 3000 ms timer: 4999 is refused and 5000 passes.
        assertFalse(new TimerCheck(at(2000), handle).check(null, inApp, event));
        assertEquals(2000, event.getTimerStart());
        assertEquals(1, saves);
        assertFalse(new TimerCheck(at(4999), handle).check(null, inApp, event));
        assertTrue(new TimerCheck(at(5000), handle).check(null, inApp, event));
    }

    @Test
    public void alarmCancelledByAnyReceivedCancelIsRefused() {
        SetAlarmCancelCheck check = new SetAlarmCancelCheck();
        // c2 cancels both a2 and a3, so a3 counts as cancelled.
        check.initialize(context, new MessageBox(0, 0, Arrays.asList(new AlarmCancel("c1", "a1"), new AlarmCancel("c2", "a2", "a3"))));
        assertFalse(check.check(null, null, new DisplayInfos(new Alarm("a3", null, 0))));
        assertTrue(check.check(null, null, new DisplayInfos(new Alarm("a4", null, 0))));
        // A Tracker whose id equals a cancelled alarm id is not refused.
        assertTrue(check.check(null, null, new DisplayInfos(new Tracker("a3"))));
    }

    @Test
    public void alarmDateMustFallInOffRangeOrShiftsToIt() {
        // With no scheduled date and a 60000 ms offset, the alarm's date at T becomes T+60000.
        Alarm alarm = new Alarm("a1", null, 60000);
        DisplayInfos infos = new DisplayInfos(alarm);
        List<DateRange> from60s = Arrays.asList(new DateRange(new Date(T + 60000), new Date(T + HOUR)));
        List<DateRange> from61s = Arrays.asList(new DateRange(new Date(T + 61000), new Date(T + HOUR)));
        // The range starts exactly at T+60000, so its start is inclusive, and the check writes
        // that date into the alarm.
        assertTrue(new SetAlarmDateRangeCheck(at(T)).check(null, message(null, null, null, null, null, null, null, false, from60s), infos));
        assertEquals(T + 60000, alarm.getOffsetDate().getTime());
        // T+60000 lies before a range starting at T+61000, so without shifting the check refuses.
        assertFalse(new SetAlarmDateRangeCheck(at(T)).check(null, message(null, null, null, null, null, null, null, false, from61s), infos));
        // With shifting on, the alarm date is moved to the range start, T+61000.
        assertTrue(new SetAlarmDateRangeCheck(at(T)).check(null, message(null, null, null, null, null, null, null, true, from61s), infos));
        assertEquals(T + 61000, alarm.getOffsetDate().getTime());

        // A scheduled date still ahead is kept instead of now + offset.
        Alarm scheduled = new Alarm("a2", new Date(T + 61000), 60000);
        // The scheduled T+61000 is still ahead of T and lies inside the range, so the check
        // passes.
        assertTrue(new SetAlarmDateRangeCheck(at(T)).check(null, message(null, null, null, null, null, null, null, false, from61s), new DisplayInfos(scheduled)));
    }

    @Test
    public void tagCappingCountsDisplaysPerTag() {
        PressureConfig shoes = new PressureConfig("shoes");
        shoes.setInAppPressure(2);
        // Periods here are given in seconds, 3600 being one hour, while the history dates are in
        // milliseconds.
        shoes.setInAppPressurePeriod(3600);
        shoes.setOutAppPressure(3);
        shoes.setOutAppPressurePeriod(3600);
        shoes.setOutAppTotal(1);
        new PressionDao(context).savePressure(shoes);
        // Two shoes displays lie within the hour at T, reaching the in-app pressure of 2; at T+1
        // the entry at T−HOUR drops out. The bags entry has no saved pressure and does not block.
        history("INAPP", "shoes", T - HOUR, T - 10);
        history("INAPP", "bags", T - 20);
        InAppMessage tagged = message(null, null, null, null, null, null, Arrays.asList("bags", "shoes"), false, null);
        assertFalse(check(new TagCheck(at(T)), null, tagged, event));
        assertTrue(check(new TagCheck(at(T + 1)), null, tagged, event));

        // Alarms: pushes and alerts in the period plus the capping's own count.
        DisplayInfos alarm = new DisplayInfos(new Alarm("a1", null, 0));
        history("PUSH", "shoes", T - HOUR);
        // At T the push at T−HOUR and the alert at T−30 both lie within the hour, and the check
        // refuses; at T+1 the push has left the window and the check passes.
        history("ALERT", "shoes", T - 30);
        assertFalse(check(new TagCheck(at(T)), null, tagged, alarm));
        assertTrue(check(new TagCheck(at(T + 1)), null, tagged, alarm));
    }
}
