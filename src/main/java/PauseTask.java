import java.util.TimerTask;

// Timer task that advances the counter and redraws the screen.
public final class PauseTask extends TimerTask {
    /**
     * Runs on the Timer thread, not on the UI event thread.
     */
    public final void run() {
        GameMidlet.stepGame();
        GameMidlet.gameCanvas.render();
    }
}
