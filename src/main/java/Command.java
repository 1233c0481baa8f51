import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The voice that plays one audio channel (GameMidlet.channels), not a soft key. Bound to the
 * channel's record, it makes an MMAPI Player from the channel's bytes in
 * GameMidlet.channelSources for each play, fades its level over the times the ops carry, scales
 * it by the level of the channel's type, and closes the Player when the play stops, is held or is
 * released.
 */
public final class Command implements PlayerListener {
    // The type levels of GameMidlet run 0..4 (the four dots of the sound options).
    private static final int MAX_TYPE_LEVEL = 4;

    public Sprite info;
    // The level of the current or last play, 0..100 at the full type level.
    public int level;

    private byte[] data;
    private Player player;
    private VolumeControl volume;
    private boolean running;

    // The level moves from fadeFrom at fadeStart to fadeTo over fadeTime ms; a stopping play ends
    // when its fade is done.
    private int fadeFrom;
    private int fadeTo;
    private long fadeStart;
    private int fadeTime;
    private boolean stopping;
    private long startedAt;

    public void bind(Sprite info) {
        this.info = info;
        data = (byte[]) GameMidlet.channelSources[info.id];
    }

    /**
     * Starts the sound from its beginning, fading in from 0 over time ms (at once for 0). Returns
     * false when no Player could be made or started.
     */
    public boolean tryPlay(int time, int level) {
        close();
        this.level = level;
        stopping = false;
        fadeFrom = 0;
        fadeTo = level;
        fadeStart = System.currentTimeMillis();
        fadeTime = time;
        running = start();
        return running;
    }

    /**
     * A running play fades from where it is to the new level over time ms.
     */
    public void play(int time, int level) {
        fade(level, time);
        this.level = level;
        stopping = false;
    }

    /**
     * Fades the play out over time ms and then ends it; 0, or a held play, ends it at once.
     */
    public void stop(int time) {
        if (time == 0 || player == null) {
            close();
            running = false;
            return;
        }
        fade(0, time);
        stopping = true;
    }

    public boolean isRunning() {
        return running;
    }

    public int getLoad() {
        return info.priority;
    }

    public void release() {
        close();
        running = false;
    }

    /**
     * true halts the Player: a looping play is held and stays running, any other play ends.
     * false starts a held play again from the beginning, when its type's level is not 0.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            if (player != null) {
                close();
                running = running && info.looping;
            }
        } else if (running && player == null && GameMidlet.getChannelLevel(info.type) != 0) {
            running = start();
        }
    }

    /**
     * Called each frame while running: moves the fade on, ends a finished fade-out, and sets the
     * volume while fading or after the type's level changed.
     */
    public void update() {
        // A Player with no device to play on never reports its end: a play that does not loop and
        // whose media time has not moved a second after its start is taken as ended.
        if (player != null && !info.looping && System.currentTimeMillis() - startedAt > 1000 && player.getMediaTime() <= 0) {
            release();
            return;
        }
        boolean fading = fadeTime != 0;
        if (fading && System.currentTimeMillis() - fadeStart >= fadeTime) {
            fadeTime = 0;
            if (stopping) {
                stopping = false;
                close();
                running = false;
                return;
            }
        }
        if (fading || GameMidlet.isTypeDirty(info.type)) {
            applyVolume();
        }
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // A looping Player reports the end of each pass and goes on.
        if (p == player && END_OF_MEDIA.equals(event) && !info.looping) {
            running = false;
        }
    }

    private boolean start() {
        if (data == null) {
            return false;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(data));
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            if (info.looping) {
                player.setLoopCount(-1);
            }
            volume = (VolumeControl) player.getControl("VolumeControl");
            applyVolume();
            player.start();
            startedAt = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    private void close() {
        Player p = player;
        player = null;
        volume = null;
        if (p != null) {
            p.close();
        }
    }

    private int currentLevel() {
        long t = System.currentTimeMillis() - fadeStart;
        if (fadeTime == 0 || t >= fadeTime) {
            return fadeTo;
        }
        return fadeFrom + (int) ((fadeTo - fadeFrom) * t / fadeTime);
    }

    private void fade(int to, int time) {
        fadeFrom = currentLevel();
        fadeTo = to;
        fadeStart = System.currentTimeMillis();
        fadeTime = time;
    }

    private void applyVolume() {
        if (volume != null) {
            volume.setLevel(currentLevel() * GameMidlet.getChannelLevel(info.type) / MAX_TYPE_LEVEL);
        }
    }

    /**
     * The content type from the data's first bytes; anything unrecognised is taken for MIDI.
     */
    private static String contentType(byte[] d) {
        if (d.length > 3 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            return "audio/x-wav";
        }
        if (d.length > 4 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') {
            return "audio/amr";
        }
        if (d.length > 2 && (d[0] == 'I' && d[1] == 'D' && d[2] == '3' || d[0] == (byte) 0xFF && (d[1] & 0xE0) == 0xE0)) {
            return "audio/mpeg";
        }
        return "audio/midi";
    }
}
