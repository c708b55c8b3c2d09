/*
 * Checks that a never-started Stopwatch reports more minutes than any int, so the first
 * overMinutesAndStart fires and restarts it, and that unstart brings that state back.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StopwatchTest {

    @Test
    void unstartedIsInfinitelyLongAgoAndOverRestarts() {
        Stopwatch sw = new Stopwatch();
        assertTrue(sw.getMinutes() > Integer.MAX_VALUE);
        assertTrue(sw.overMinutesAndStart(30));
        assertFalse(sw.overMinutesAndStart(30)); // restarted just now
        assertEquals(0, sw.getMinutes());
        sw.unstart();
        assertTrue(sw.overMinutesAndStart(30));
    }
}
