/**
 * One audio channel record from /audio (GameMidlet.loadAudioTable), not a picture: the channel's
 * id, its type (0 sound effect, 1 and 2 the two owned types), the priority other plays must beat
 * to evict it, whether it loops, whether an evicted play may be queued again, the channel whose
 * sound bytes it shares (its own id when it has its own) and the offset of that chunk's length
 * field in /audio.
 */
public final class Sprite {
    public final int id;
    public final int type;
    public final int priority;
    public final boolean looping;
    public final boolean replaceable;
    public final int parent;
    public final int offset;

    /**
     * maxActive is read from the file but nothing uses it.
     */
    public Sprite(int id, int type, int priority, int maxActive, boolean looping, boolean replaceable,
            int parent, int offset) {
        this.id = id;
        this.type = type;
        this.priority = priority;
        this.looping = looping;
        this.replaceable = replaceable;
        this.parent = parent;
        this.offset = offset;
    }
}
