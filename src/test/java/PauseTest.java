import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: the phone pauses the game (pauseApp, then the canvas's hideNotify); the frame clock, the
 * battle clock and the menu stand still under the pause bar, and the left soft key resumes.
 */
public class PauseTest extends Harness {
    @Test
    public void pausedGameStandsStillAndGoesOnAfterResume() throws Exception {
        toTheMainMenu();
        AppTHQpuqu.player.start(); // the battle clock, as a battle starts it

        for (int round = 0; round < 2; round++) {
            Thread.sleep(300);
            if (round == 0)
                GameMidlet.app.pauseApp();
            else
                GameMidlet.gameCanvas.hideNotify();
            assertTrue(GameMidlet.isPaused());
            AppTHQpuqu.player.update();    // the battle clock as of the pause, not of the last frame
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
            assertEquals(frameStep, AppTHQpuqu.player.elapsed - battle, 100);
            press(-2);
            assertNotEquals(entry, GameMidlet.getStateValue());
            assertEquals(38, GameMidlet.getCurrentState());
        }
    }
}
