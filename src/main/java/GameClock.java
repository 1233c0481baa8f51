/*
 * Measures game time in milliseconds: the static tick folds wall-clock steps into totalMillis, and
 * each instance derives elapsed from that total or from a parent clock's elapsed. An instance is
 * stopped (0), running (1) or paused (2), and elapsed changes only when update runs while running,
 * with paused spans left out.
 */
import java.util.Random;

public final class GameClock {
    private int state = 0;
    private GameClock parent;
    private long pausedAt, accumulated, startTime;
    public int elapsed;

    public static Random random = new Random();

    public static long lastMillis;
    public static int totalMillis;

    public static final void tick() {
        long now = System.currentTimeMillis();
        long dt = now - lastMillis;
        // A step over 3000 ms counts as 100, so a long gap cannot jump the total; the first call,
        // with lastMillis still 0, is capped this way too.
        if (dt > 3000) {
            dt = 100;
        }
        totalMillis += dt;
        lastMillis = now;
    }

    public static final long getTotalMillis() {
        tick();
        return totalMillis;
    }

    public GameClock(GameClock clock) {
        parent = clock;
    }

    private final long now() {
        return parent == null ? getTotalMillis() : parent.elapsed;
    }

    public final void start() {
        long t = now();
        switch (state) {
            case 0:
                startTime = t;
                break;
            case 2:
                // Resuming adds the paused span to accumulated, e.g. paused at 5000 and resumed at
                // 7000 adds 2000.
                accumulated += t - pausedAt;
                break;
        }
        state = 1;
        update();
    }

    public final void pause() {
        update();
        pausedAt = now();
        state = 2;
    }

    public final void reset() {
        elapsed = 0;
        accumulated = 0;
        pausedAt = 0;
        startTime = 0;
        state = 0;
    }

    public final void update() {
        if (state == 1) {
            elapsed = (int) (now() - startTime - accumulated);
        }
    }
}
