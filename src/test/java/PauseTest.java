import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: the phone pauses the game (pauseApp, then the canvas's hideNotify); the frame clock, the
 * battle clock and the menu stand still under the pause bar, and the left soft key resumes.
 */
public class PauseTest {
    private static void press(int key) throws InterruptedException {
        GameMidlet.onKeyPressed(key);
        Thread.sleep(60);
        GameMidlet.onKeyReleased(key);
        Thread.sleep(200);
    }

    private static void awaitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameMidlet.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(150);                              // the screen is entered after its number is set
        assertEquals(state, GameMidlet.getCurrentState());
    }

    @Test
    public void pausedGameStandsStillAndGoesOnAfterResume() throws Exception {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                        "--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", "src/main/resources/app.jad", "AppTHQpuqu"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        awaitState(101, 10000);
        press(-5);
        awaitState(38, 30000);
        AppTHQpuqu.player.start(); // the battle clock, as a battle starts it

        for (int round = 0; round < 2; round++) {
            Thread.sleep(300);
            if (round == 0)
                GameMidlet.app.pauseApp();
            else
                GameMidlet.gameCanvas.hideNotify();
            assertTrue(GameMidlet.isPaused());
            int frame = GameMidlet.getFrameTime(), battle = AppTHQpuqu.player.elapsed;
            int entry = GameMidlet.getStateValue();
            press(-2);
            Thread.sleep(500);
            assertEquals(frame, GameMidlet.getFrameTime());
            assertEquals(battle, AppTHQpuqu.player.elapsed);
            assertEquals(entry, GameMidlet.getStateValue());
            if (round == 0)
                GameMidlet.app.startApp();
            else
                GameMidlet.gameCanvas.showNotify();

            press(-6); // "Resume" on the pause bar
            assertFalse(GameMidlet.isPaused());
            Thread.sleep(300);
            // both clocks go on from where they stopped, leaving the paused span out
            int frameStep = GameMidlet.getFrameTime() - frame;
            assertTrue(frameStep > 0 && frameStep < 750);
            assertEquals(frameStep, AppTHQpuqu.player.elapsed - battle, 60);
            press(-2);
            assertNotEquals(entry, GameMidlet.getStateValue());
            assertEquals(38, GameMidlet.getCurrentState());
        }
    }
}
