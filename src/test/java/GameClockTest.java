/*
 * Tests GameClock's elapsed count against a shared millisecond counter that the helper winds back,
 * so no real waiting is needed. A paused clock leaves out the paused span, and a child clock
 * stands still while its parent is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameClockTest {
    // Moves the shared millisecond count on by ms at the next tick.
    private static void advance(int ms) {
        // Reading the total first brings lastMillis up to now. Lowering it afterwards makes the
        // next read see ms more time pass.
        GameClock.getTotalMillis();
        GameClock.lastMillis -= ms;
    }

    @Test
    public void pausedSpanIsLeftOutOfElapsed() {
        GameClock clock = new GameClock(null);
        clock.start();
        advance(1000);
        clock.pause();
        int atPause = clock.elapsed;
        // The upper bound leaves room for the real time the test itself takes.
        assertTrue(atPause >= 1000 && atPause < 1500);
        advance(2000);
        clock.update();
        assertEquals(atPause, clock.elapsed);
        clock.start();
        // Restarting must not add the 2000 ms spent paused.
        assertTrue(clock.elapsed - atPause < 500);
    }

    @Test
    public void childStandsStillWhileParentIsPaused() {
        GameClock parent = new GameClock(null);
        GameClock child = new GameClock(parent);
        parent.start();
        child.start();
        advance(1000);
        parent.update();
        child.update();
        int before = child.elapsed;
        assertTrue(before >= 1000);
        parent.pause();
        advance(2000);
        parent.update();
        child.update();
        assertEquals(before, child.elapsed);
    }
}
