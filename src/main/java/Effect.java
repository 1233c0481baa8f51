/**
 * One particle effect of the battle board. The records sit in a static pool. A spawn takes a free
 * record and stamps it with the time last given to update; update ages every live record and frees
 * it once its duration has passed; render draws the live records of one draw pass through
 * AppTHQpuqu's effect routines.
 * Those routines read the record's fields, move it along getProgress (0 to 1024 over its life)
 * and reseed rngState from one of its fields, so the same record gives the same random layout
 * every frame.
 */
public final class Effect {

    // kinds of effect, one per drawing routine
    private static final int FREE = -1;
    private static final int EXPLOSION = 0;
    private static final int PARTICLES = 1;
    private static final int LIGHTNING = 2;
    private static final int CLOUD = 3;
    private static final int STARFIELD = 4;
    private static final int ORBIT = 5;
    private static final int RING = 6;
    private static final int SPARKLE = 7;

    /**
     * the pool; a spawn with no free record takes the oldest one
     */
    private static final Effect[] pool = new Effect[48];

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effect();
        }
    }

    /**
     * the time last given to update; new records start at it
     */
    private static int now;

    /**
     * state of nextRandom's sequence, reseeded by every routine before it draws
     */
    public static int rngState;

    /**
     * the timer field of the last lightning drawn (the side that cast it), read by drawHighlight
     */
    public static int lastTimer;

    private int type = FREE;
    /**
     * the draw pass (render argument) that draws this record
     */
    private int pass;
    private int start;
    private int duration;

    /**
     * Position, then four parameters whose meaning depends on the kind: a second point
     * (count, seed) and a third one (offset, timer), or a count, a seed, a colour, a frame group.
     */
    public int x;
    public int y;
    public int count;
    public int seed;
    public int offset;
    public int timer;
    /**
     * the record's age in ms in the upper 16 bits
     */
    public int ageFixed;

    /**
     * A hash of n, the same for the same n and never negative.
     */
    public static final int nextRandom(int n) {
        n = (n ^ 61) ^ (n >>> 16);
        n += n << 3;
        n ^= n >>> 4;
        n *= 0x27d4eb2d;
        n ^= n >>> 15;
        return n & 0x7fffffff;
    }

    /**
     * How far the record is through its life, 0 at its start to 1024 at its end.
     */
    public final int getProgress() {
        int age = now - start;
        if (age >= duration) {
            return 1024;
        }
        return (age << 10) / duration;
    }

    /**
     * The record's life in ms; the spin routine turns the age in ageFixed into half a turn over it.
     */
    public final int lifetime() {
        return duration;
    }

    /**
     * Ages every record to time; a record dies when its duration has passed, or when time lies
     * before its start (the callers pass the battle clock or the frame time).
     */
    public static final void update(int time) {
        now = time;
        for (int i = 0; i < pool.length; i++) {
            Effect effect = pool[i];
            if (effect.type == FREE) {
                continue;
            }
            int age = time - effect.start;
            if (age < 0 || age >= effect.duration) {
                effect.type = FREE;
            } else {
                effect.ageFixed = age << 16;
            }
        }
    }

    /**
     * Draws the live records of one pass: 0 under the board's floating texts, 1 over them.
     */
    public static final void render(int pass) {
        for (int i = 0; i < pool.length; i++) {
            Effect effect = pool[i];
            if (effect.type == FREE || effect.pass != pass) {
                continue;
            }
            switch (effect.type) {
                case EXPLOSION:
                    AppTHQpuqu.drawExplosion(effect);
                    break;
                case PARTICLES:
                    AppTHQpuqu.drawParticleBurst(effect);
                    break;
                case LIGHTNING:
                    AppTHQpuqu.drawLightning(effect);
                    break;
                case CLOUD:
                    AppTHQpuqu.drawSpriteCloud(effect);
                    break;
                case STARFIELD:
                    AppTHQpuqu.drawStarfield(effect);
                    break;
                case ORBIT:
                    AppTHQpuqu.drawOrbit(effect);
                    break;
                case RING:
                    AppTHQpuqu.drawDotRing(effect);
                    break;
                case SPARKLE:
                    AppTHQpuqu.drawSpinEffect(effect);
                    break;
            }
        }
    }

    public static final void reset() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].type = FREE;
        }
    }

    private static final Effect spawn(int type, int pass, int duration) {
        Effect effect = null;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].type == FREE) {
                effect = pool[i];
                break;
            }
            if (effect == null || pool[i].start < effect.start) {
                effect = pool[i];
            }
        }
        effect.type = type;
        effect.pass = pass;
        effect.start = now;
        effect.duration = duration;
        effect.x = 0;
        effect.y = 0;
        effect.count = 0;
        effect.seed = 0;
        effect.offset = 0;
        effect.timer = 0;
        effect.ageFixed = 0;
        return effect;
    }

    // centre of the 8x8 board of 24-pixel cells, in pixels
    private static final int boardCenterX() {
        return AppTHQpuqu.boardOriginX + 96;
    }

    private static final int boardCenterY() {
        return AppTHQpuqu.boardOriginY + 96;
    }

    /**
     * A cleared cell bursts: count debris pieces in the palette of color fly up and fall from the
     * cell at (x, y), over a glow that grows and shrinks.
     */
    public static final void burst(int x, int y, int count, int color) {
        Effect effect = spawn(EXPLOSION, 0, 600);
        effect.x = x;
        effect.y = y;
        effect.count = count;
        effect.seed = color;
        effect.offset = GameMidlet.randomInt(0x10000);
    }

    /**
     * count sparks of frame group variant - 1 fly from the cell at (x, y) to (toX, toY).
     */
    public static final void fly(int x, int y, int toX, int toY, int count, int variant) {
        Effect effect = spawn(PARTICLES, 1, 1000);
        effect.x = GameMidlet.intToFixed(x);
        effect.y = GameMidlet.intToFixed(y);
        effect.count = GameMidlet.intToFixed(toX);
        effect.seed = GameMidlet.intToFixed(toY);
        effect.offset = count;
        effect.timer = variant;
    }

    /**
     * A bolt from (x, y) to the portrait point (toX, toY); player is the side that cast it.
     */
    public static final void flyToPlayer(int x, int y, int toX, int toY, int player) {
        Effect effect = spawn(LIGHTNING, 1, 300);
        effect.x = GameMidlet.intToFixed(x);
        effect.y = GameMidlet.intToFixed(y);
        effect.count = GameMidlet.intToFixed(toX);
        effect.seed = GameMidlet.intToFixed(toY);
        effect.timer = player;
    }

    /**
     * count sparkles fall over the acting side's portrait (a heal).
     */
    public static final void flash(int count) {
        Effect effect = spawn(CLOUD, 1, 1000);
        effect.count = count;
    }

    /**
     * A hit: count streaks and twice as many sparks shoot up from the board and fall back; seed
     * fixes their layout.
     */
    public static final void trigger(int count, int seed) {
        Effect effect = spawn(STARFIELD, 1, 1000);
        effect.x = GameMidlet.intToFixed(boardCenterX());
        effect.y = GameMidlet.intToFixed(boardCenterY());
        effect.count = count;
        effect.seed = seed;
        effect.timer = 180;
    }

    /**
     * Sparks in the colour of a stat spiral out from the acting side's mana panel: its stat rose.
     */
    public static final void highlightStat(int stat) {
        orbit(stat, AppTHQpuqu.activePlayer);
    }

    /**
     * Sparks in the colour of a stat spiral out from the other side's mana panel: its stat fell.
     */
    public static final void dimStat(int stat) {
        orbit(stat, 1 - AppTHQpuqu.activePlayer);
    }

    /**
     * The orbit around the centre of a side's mana panel, the second side's panel lying
     * (cursorOffsetY, cursorShiftX) from the first one's, as the mana that flies there does.
     */
    private static final void orbit(int stat, int side) {
        Effect effect = spawn(ORBIT, 1, 1000);
        int x = LayoutRects.rect77X + (LayoutRects.rect77W >> 1);
        int y = LayoutRects.rect77Y + (LayoutRects.rect77H >> 1);
        if (side == 1) {
            x += AppTHQpuqu.cursorOffsetY;
            y += AppTHQpuqu.cursorShiftX;
        }
        effect.x = GameMidlet.intToFixed(x);
        effect.y = GameMidlet.intToFixed(y);
        effect.count = 4;
        effect.seed = stat;
    }

    /**
     * A ring of dots spreads from the board's centre.
     */
    public static final void pulse() {
        ring(8);
    }

    /**
     * A spell was cast: a wider ring spreads from the board's centre, and sparks in the colour of
     * the mana the spell costs spiral out from the caster's mana panel.
     */
    public static final void onSpellCast(int spell) {
        ring(12);
        AppTHQpuqu.loadRow(spell);
        for (int colour = 0; colour < 4; colour++) {
            if (AppTHQpuqu.attackMask[colour] > 0) {
                orbit(colour, AppTHQpuqu.activePlayer);
                return;
            }
        }
    }

    private static final void ring(int count) {
        Effect effect = spawn(RING, 1, 800);
        effect.x = boardCenterX();
        effect.y = boardCenterY();
        effect.count = count;
    }

    /**
     * An idle twinkle on a cell holding a piece of type 1 to 4, in that piece's frame group.
     */
    public static final void spawnSparkle(int cell) {
        Effect effect = spawn(SPARKLE, 0, 600);
        effect.x = AppTHQpuqu.boardOriginX + (cell & 7) * 24;
        effect.y = AppTHQpuqu.boardOriginY + (cell >> 3) * 24;
        effect.count = AppTHQpuqu.board[cell] & 0x1f;
    }
}
