/**
 * Character record with stats, current and capped values, spell masks and stamina. Kinds 0..3 are
 * players and all others non-players; isPlayer and setup use the same test.
 */
public final class SongData
{
    public byte kind;      // type ID (0-3 = player classes, 4+ = others)
    public String name;        // display name string
    public int hp, mp;
    public int maxStamina;              // maximum stamina
    public byte level;
    public byte rank;          // copy of level
    public int experience;
    public byte[] stats = new byte[7]; // [0..3] scale curValues; [5] boosts hp gains; [6] boosts mp gains and maxStamina
    public int[] curValues = new int[4]; // current values, capped by maxValues
    public int[] maxValues = new int[4]; // caps for curValues
    public long castableMask;        // the handSpellMask spells castable now, rebuilt by recalc
    public boolean dirty;              // set when curValues change; triggers recalc
    public long handSpellMask;         // set of active skills (45-bit mask)
    public byte highestSpell;       // highest spell index set in knownSpellMask
    public long knownSpellMask;        // spells known (45-bit mask)
    public byte pending;
    public int stamina, lastStamina;    // current stamina; lastStamina for change detection
    public int[] lastValues = new int[4]; // shadow copies of curValues[] for change detection
    public boolean flagged;
    public byte location;              // map location the hero stands at (0..12)
    public int knownLocations;         // one bit per map location the hero knows
    public int companionMask;          // bit (type - 4) per recruited companion type
    public long runeMask;              // runes found (26-bit mask)
    public long attunedMask;           // runes attuned (26-bit mask)
    public long equippedMask;          // attuned runes in use (at most 3): the effects hasEffect tests
    public byte colorFlags;            // one bit per mana color, set from the equipped runes' effects

    // ---- Serialization ----------------------------------------------------

    /**
     * Serialize this SongData to a byte buffer at the given offset.
     * Layout (variable-length):
     * [0]     kind (byte)
     * [1]     flagged (byte)
     * [2-5]   experience (4-byte big-endian)
     * [6]     level (byte)
     * [7]     rank (byte)
     * [8-11]  mp (4-byte big-endian)
     * [12-15] hp (4-byte big-endian)
     * [16-19] stamina (4-byte big-endian)
     * [20-23] maxStamina (4-byte big-endian)
     * [24-30] stats[0..6] (7 bytes)
     * [31]    pending (byte)
     * [32-39] knownSpellMask (8-byte big-endian)
     * [40]    highestSpell (byte)
     * [41-48] handSpellMask (8-byte big-endian)
     * [49-80] curValues[0..3] and maxValues[0..3] (4-byte big-endian each)
     * [81]    location (byte)
     * [82-85] knownLocations (4-byte big-endian)
     * [86-89] companionMask (4-byte big-endian)
     * [90-113] runeMask, attunedMask, equippedMask (8-byte big-endian each)
     * [114]   colorFlags (byte)
     * @return the offset after the last byte written
     */
    public final int writeTo(byte[] out, int off) {
        // name is not written, because readFrom rebuilds it from kind. Any field change must be
        // made in writeTo and readFrom in the same order. A record takes 49 + 8 * 4 + 34 = 115
        // bytes.
        out[off++] = this.kind;
        out[off++] = (byte) (this.flagged ? 1 : 0);
        off = GameMidlet.writeInt(out, off, this.experience);
        out[off++] = this.level;
        out[off++] = this.rank;
        off = GameMidlet.writeInt(out, off, this.mp);
        off = GameMidlet.writeInt(out, off, this.hp);
        off = GameMidlet.writeInt(out, off, this.stamina);
        off = GameMidlet.writeInt(out, off, this.maxStamina);
        for (int i = 0; i < 7; i++) {
            out[off++] = this.stats[i];
        }
        out[off++] = this.pending;
        off = GameMidlet.writeLong(out, off, this.knownSpellMask);
        out[off++] = this.highestSpell;
        off = GameMidlet.writeLong(out, off, this.handSpellMask);
        for (int i = 0; i < 4; i++) {
            off = GameMidlet.writeInt(out, off, this.curValues[i]);
            off = GameMidlet.writeInt(out, off, this.maxValues[i]);
        }
        out[off++] = this.location;
        off = GameMidlet.writeInt(out, off, this.knownLocations);
        off = GameMidlet.writeInt(out, off, this.companionMask);
        off = GameMidlet.writeLong(out, off, this.runeMask);
        off = GameMidlet.writeLong(out, off, this.attunedMask);
        off = GameMidlet.writeLong(out, off, this.equippedMask);
        out[off++] = this.colorFlags;
        return off;
    }

    /**
     * Deserialize this SongData from a byte buffer at the given offset.
     * Inverse of writeTo.
     * @return the offset after the last byte read
     */
    public final int readFrom(byte[] in, int off) {
        this.kind = in[off++];
        this.flagged = in[off++] == 1;
        // Name is not serialized; derive it from the kind. A hero's name is the one its portrait
        // got in createCharacter: portrait kind in the first row (flagged), kind + 4 in the second.
        if (this.kind <= 3) {
            this.name = AppTHQpuqu.characterName(this.flagged ? this.kind : this.kind + 4);
        } else {
            this.name = GameMidlet.getString(KIND_NAME_BASE + this.kind);
        }
        // The top byte needs no mask because shifting it by 24 drops its sign extension.
        this.experience = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.level = in[off++];
        this.rank = in[off++];
        this.mp = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.hp = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.stamina = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.maxStamina = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        for (int i = 0; i < 7; i++) {
            this.stats[i] = in[off++];
        }
        this.pending = in[off++];
        this.knownSpellMask = GameMidlet.readLong(in, off);
        off += 8;
        this.highestSpell = in[off++];
        this.handSpellMask = GameMidlet.readLong(in, off);
        off += 8;
        for (int i = 0; i < 4; i++) {
            this.curValues[i] = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
            off += 4;
            this.maxValues[i] = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
            off += 4;
        }
        this.location = in[off++];
        this.knownLocations = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.companionMask = (in[off] << 24) | ((in[off+1] & 0xFF) << 16) | ((in[off+2] & 0xFF) << 8) | (in[off+3] & 0xFF);
        off += 4;
        this.runeMask = GameMidlet.readLong(in, off);
        off += 8;
        this.attunedMask = GameMidlet.readLong(in, off);
        off += 8;
        this.equippedMask = GameMidlet.readLong(in, off);
        off += 8;
        this.colorFlags = in[off++];
        return off;
    }

    public final void init(byte kin, byte level) {
        setup(GameMidlet.getString(KIND_NAME_BASE + kin), kin, true, level);
    }

    // Base string index for kind names: the four classes, then the creatures.
    private static final int KIND_NAME_BASE = 218;

    /**
     * Core setup routine. Initializes all fields of this object based on kind.
     *
     * Players (kind <= 3):
     *   - experience = 0, mp = 0, hp = 100
     *   - starting stats = base stats from the data table only
     *
     * Others (kind > 3):
     *   - mp and hp computed by calcMaxStat
     *   - starting stats = base + growth * level / 10
     *
     * Common:
     *   - stamina = maxStamina
     *   - curValues from stats via AppTHQpuqu.statBase, maxValues via calcStat
     *   - pending, knownSpellMask, highestSpell and handSpellMask cleared
     *   - dirty = true, castableMask = 0
     *
     * Non-player starting skills: for i=0..3, skillSlot = tableEntry(13, kin, 15 + i);
     * if skillSlot != -1, set it in knownSpellMask and handSpellMask.
     */
    public final void setup(String name, byte kin, boolean flagged, byte level) {
        boolean isPlayer = kin <= 3;

        this.name = name;
        this.flagged = flagged;
        if (isPlayer) {
            // Non-players keep whatever experience they already had.
            this.experience = 0;
        }

        this.kind = kin;
        this.level = level;
        this.rank = this.level;

        // calcMaxStat(true) reads table columns 19/20 and feeds mp; false reads 21/22 and feeds
        // hp.
        this.mp = isPlayer ? 0 : this.calcMaxStat(true);
        this.hp = isPlayer ? 100 : this.calcMaxStat(false);

        for (byte i = 0; i < 7; i++) {
            // Column 1+2i holds the base and 2+2i the growth per 10 levels. Base 12, growth 15 and
            // level 4 give 12 + 60 / 10 = 18. Clamping to 0..99 keeps the result within a byte.
            int val = GameMidlet.getDbValue(13, this.kind, 1 + (i << 1));
            if (!isPlayer) {
                val += GameMidlet.getDbValue(13, this.kind, i * 2 + 2) * this.level / 10;
            }
            this.stats[i] = (byte) GameMidlet.clamp(val, 0, 99);
        }

        // This must follow the stats loop because max stamina reads stats[6]. Stamina then starts
        // full.
        this.calcStamina();
        this.stamina = this.maxStamina;
        this.pending = 0;
        this.knownSpellMask = 0;
        this.highestSpell = 0;
        this.handSpellMask = 0;

        for (int i = 0; i < 4; i++) {
            // stats[i] >> 2 takes a quarter of the stat, so 41 gives 10. For the same stat,
            // calcStat gives a cap of 20 + 21 = 41.
            this.curValues[i] = AppTHQpuqu.statBase(this.stats[i] >> 2);
            this.maxValues[i] = this.calcStat(20, i);
        }

        if (!isPlayer) {
            for (int i = 0; i < 4; i++) {
                int skillSlot;
                // -1 marks an empty starting-skill slot.
                if ((skillSlot = GameMidlet.getDbValue(13, kin, 15 + i)) != -1) {
                    setSpellKnown(skillSlot, true);
                    this.handSpellMask = GameMidlet.setBit(this.handSpellMask, skillSlot, true);
                }
            }
        }

        // Forces the next recalc to rebuild castableMask from the new handSpellMask.
        this.dirty = true;
        this.castableMask = 0;
    }

    /**
     * Players only. Rebuilds knownSpellMask and handSpellMask over all 45 spells:
     * a spell of this kind is added once level reaches its required level;
     * a spell of kind 4 is kept if it was already in the old knownSpellMask.
     * New entries go into handSpellMask only while fewer than 6 are set.
     */
    private void applyFlags() {
        // Non-players keep the flags set in setup.
        if (!this.isPlayer()) {
            return;
        }
        long oldStatus = this.knownSpellMask;
        long oldFlags = this.handSpellMask;
        // The old masks and count are saved before clearing, because maybeSet decides from them
        // which spells stay selected.
        int oldCount = GameMidlet.countSetBits(this.handSpellMask);
        this.knownSpellMask = 0;
        this.handSpellMask = 0;
        this.highestSpell = 0;
        for (int i = 0; i < 45; i++) {
            byte kin;
            // entries (/spellclassesandlevels) holds pairs: [2i] is the owning kind and [2i+1] the
            // minimum level.
            if ((kin = AppTHQpuqu.entries[i << 1]) == this.kind) {
                if (this.level >= AppTHQpuqu.entries[(i << 1) + 1]) {
                    this.setSpellKnown(i, true);
                    this.maybeSet(i, oldStatus, oldFlags, oldCount);
                }
            } else if (kin == 4 && GameMidlet.isBitSet(oldStatus, i)) {
                this.setSpellKnown(i, true);
                this.maybeSet(i, oldStatus, oldFlags, oldCount);
            }
        }
    }

    /**
     * A spell in the old knownSpellMask but not in the old handSpellMask stays out. A spell already in
     * the old handSpellMask is always kept. Any other spell is added only while both the old and the
     * current count are below 6.
     */
    private final void maybeSet(int spell, long oldStatus, long oldFlags, int oldCount) {
        if (GameMidlet.isBitSet(oldStatus, spell) && !GameMidlet.isBitSet(oldFlags, spell)) {
            return;
        }
        if (!GameMidlet.isBitSet(oldFlags, spell)) {
            if (oldCount >= 6) {
                return;
            }
            if (GameMidlet.countSetBits(this.handSpellMask) >= 6) {
                return;
            }
        }
        this.handSpellMask = GameMidlet.setBit(this.handSpellMask, spell, true);
    }

    /**
     * Reset current stats and stamina to max.
     *   for i=0..3: curValues[i] = statBase(stats[i] >> 2)
     *   stamina = maxStamina
     */
    public final void refresh() {
        for (int i = 0; i < 4; i++) {
            curValues[i] = AppTHQpuqu.statBase(stats[i] >> 2);
        }
        stamina = maxStamina;
    }

    /**
     * Notify the current-state display of changed values. For each field
     * (stamina, curValues[0..3]), compare against its last copy:
     * if changed, update the copy and call AppTHQpuqu.markDirty()
     * to flag the corresponding UI slot for redraw.
     */
    public final void flush() {
        // Stamina and value changes both mark slot 3 for players and 4 for others, so markDirty
        // may run up to five times in one call.
        if (this.stamina != this.lastStamina) {
            this.lastStamina = this.stamina;
            AppTHQpuqu.markDirty(this.isPlayer() ? (byte) 3 : (byte) 4);
        }
        for (int i = 0; i < 4; i++) {
            if (this.curValues[i] != this.lastValues[i]) {
                this.lastValues[i] = this.curValues[i];
                AppTHQpuqu.markDirty(this.isPlayer() ? (byte) 3 : (byte) 4);
            }
        }
    }

    public final boolean isPlayer() {
        return this.kind <= 3;
    }

    // Every kind above the player classes has a portrait of its own (82 + tierIndex(kind) - 4).
    public final boolean isCreature() {
        return this.kind > 3;
    }

    // Random route events start only once the hero has gained a level.
    public final boolean canEncounter() {
        return this.level > 1;
    }

    // True when the rune is equipped; the rules in applyRule read rune effects through this.
    public final boolean hasEffect(int effect) {
        return GameMidlet.isBitSet(this.equippedMask, effect);
    }

    /**
     * Whether the rune's equipped bit may be toggled: it must be attuned, and it is either being
     * taken off or fewer than three runes are equipped.
     */
    public final boolean accepts(int rune) {
        return rune >= 0 && GameMidlet.isBitSet(this.attunedMask, rune)
            && (this.hasEffect(rune) || GameMidlet.countSetBits(this.equippedMask) < 3);
    }

    /**
     * Adds the first rune of the given kind to runeMask. Returns the rune, or -1 when the kind has
     * none or the rune was already found.
     */
    public final int findFirstRune(int kin) {
        byte rune = AppTHQpuqu.firstRunesData[kin];
        if (rune < 0 || GameMidlet.isBitSet(this.runeMask, rune)) {
            return -1;
        }
        this.runeMask = GameMidlet.setBit(this.runeMask, rune, true);
        return rune;
    }

    /**
     * Piecewise scale of value (6 per step up to 5, 4 up to 10,
     * 2 up to 25, 1 above), divided by divisor.
     */
    public static final int chancePercent(int value, int divisor) {
        // The segments meet at 5→30, 10→50 and 25→80, and 12 gives 54 before division. A divisor
        // of 0 throws ArithmeticException.
        return (value <= 5 ? value * 6
            : (value <= 10 ? 30 + (value - 5 << 2)
                : (value <= 25 ? 50 + (value - 10 << 1)
                    : 80 + (value - 25)))) / divisor;
    }

    // Adds amount to a stat, clamped to 0..99.
    public final void adjustStat(int slot, int amount) {
        this.stats[slot] = (byte) GameMidlet.clamp(this.stats[slot] + amount, 0, 99);
    }

    public final int consume(int amount, SongData source) {
        if (source != null && amount > 0) {
            // Only positive amounts from a source go through applyStep, which applies the rune
            // effects of the attacking player 0 (source) or of player 0 being hit (this). A
            // negative amount adds stamina.
            amount = AppTHQpuqu.applyStep(amount, source, this);
        }
        this.stamina = GameMidlet.clamp(this.stamina - amount, 0, this.maxStamina);
        // Returns the adjusted amount, not the clamped change in stamina.
        return amount;
    }

    public final int addStamina(int amount) {
        this.stamina = GameMidlet.clamp(this.stamina + amount, 0, this.maxStamina);
        // Returns the requested amount even when clamping limits the change.
        return amount;
    }

    // ==== Battle Calculations ================================================

    /**
     * Apply stat delta. If delta > 0, increase it by delta * statCurve(stats[slot]) / 100.
     * Then clamp curValues[slot]: if > maxValues[slot], set to max;
     * if < 0, set to 0.
     */
    public final int addStat(int slot, int delta) {
        if (delta > 0) {
            // Only gains get the bonus: delta 10 with stats 8 (statCurve 74) becomes 17. The
            // returned value is taken before clamping.
            delta += delta * statCurve(this.stats[slot]) / 100;
        }
        this.curValues[slot] += delta;
        int cap = this.maxValues[slot];
        if (this.curValues[slot] > cap) {
            this.curValues[slot] = cap;
        } else if (this.curValues[slot] < 0) {
            this.curValues[slot] = 0;
        }
        // Set even when clamping left the value unchanged.
        this.dirty = true;
        return delta;
    }

    /**
     * For players:
     *   if hp > 0 and applyPct: delta += delta * statCurve(stats[5]) / 100
     *   hp += delta; clamp to >= 0
     */
    public final int addRecovery(int delta, boolean applyPct) {
        // For non-players hp is left untouched, but delta is still returned.
        if (this.isPlayer()) {
            // The bonus is skipped once hp is 0. With applyPct a negative delta grows as well, so
            // -10 at statCurve 50 becomes -15. hp has no upper cap here.
            if (this.hp > 0 && applyPct) {
                delta += delta * statCurve(this.stats[5]) / 100;
            }
            this.hp += delta;
            if (this.hp < 0) {
                this.hp = 0;
            }
        }
        return delta;
    }

    /**
     * For players:
     *   if applyPct: delta += delta * statCurve(stats[6]) / 100
     *   mp += delta
     *   AppTHQpuqu.score += delta (addScore)
     */
    public final int addMp(int delta, boolean applyPct) {
        if (this.isPlayer()) {
            if (applyPct) {
                delta += delta * statCurve(this.stats[6]) / 100;
            }
            this.mp += delta;
            // score follows every mp change; mp itself is not clamped.
            AppTHQpuqu.addScore(delta);
        }
        return delta;
    }

    /**
     * For each active skill flag, compute the skill's value and store it
     * in castableMask keyed by the spell index.
     * Only recompute when dirty or forced.
     */
    public final void recalc(boolean force) {
        if (this.dirty || force) {
            // Cleared first so that skills no longer flagged drop out.
            this.castableMask = 0L;
            int count = GameMidlet.countSetBits(this.handSpellMask);
            // One pass for each set bit in handSpellMask.
            for (int i = 0; i < count; i++) {
                int idx = GameMidlet.findBitIndex(this.handSpellMask, i, 45, 45, true);
                this.castableMask = GameMidlet.setBit(this.castableMask, idx, AppTHQpuqu.canFit(this, idx));
            }
            this.dirty = false;
        }
    }

    // Rebuilds the castable spells, then marks changed values for redraw.
    public final void update(boolean force) {
        this.recalc(force);
        this.flush();
    }

    // Number of equipped spells castable now (bits of castableMask).
    public final int readySkillCount() {
        return GameMidlet.countSetBits(this.castableMask);
    }

    public final boolean canUseSkill() {
        return this.castableMask != 0L;
    }

    // ==== Statistics calculations ===========================================

    public final void setSpellKnown(int spell, boolean add) {
        this.knownSpellMask = GameMidlet.setBit(this.knownSpellMask, spell, add);
        // highestSpell only rises; clearing a bit does not lower it.
        if (this.highestSpell < spell) {
            this.highestSpell = (byte) spell;
        }
    }

    public final boolean knowsSpell(int spell) {
        return GameMidlet.isBitSet(this.knownSpellMask, spell);
    }

    /**
     * Table entry 19 plus level times entry 20 when forMp is true,
     * otherwise entry 21 plus level times entry 22.
     */
    private int calcMaxStat(boolean forMp) {
        return GameMidlet.getDbValue(13, this.kind, (forMp ? 19 : 21)) + this.level * GameMidlet.getDbValue(13, this.kind, (forMp ? 20 : 22));
    }

    public final void recalcAll() {
        // Refreshes maxValues for all four slots, as setup does, max stamina and, for players,
        // the spell flags. applyFlags reads level, so level must already be set.
        for (int i = 0; i < 4; i++) {
            this.maxValues[i] = this.calcStat(20, i);
        }
        this.calcStamina();
        this.applyFlags();
    }

    /**
     * Returns base plus half of stats[slot], rounded up.
     */
    private int calcStat(int base, int slot) {
        // Rounds up: stats 41 gives base + 21.
        return base + (this.stats[slot] + 1 >> 1);
    }

    private final void calcStamina() {
        int base = GameMidlet.getDbValue(13, this.kind, 0);
        boolean tutorial = AppTHQpuqu.canCall();
        // If tutorial stage and kind > 3: base is 10
        if (tutorial && (this.kind > 3)) {
            base = 10;
        }
        // stats[6] of 9 adds 13 (27 >> 1).
        this.maxStamina = base + (this.stats[6] * 3 >> 1);
    }

    /**
     * val <= 5:  val * 10
     * val <= 10: 50 + (val - 5) * 8
     * val <= 15: 90 + (val - 10) * 6
     * val <= 25: 120 + (val - 15) * 4
     * otherwise: 160 + (val - 25) * 2
     */
    public static final int statCurve(int val) {
        // The segments meet at 5→50, 10→90, 15→120 and 25→160. A stat of 99 gives 308.
        return val <= 5 ? val * 10
            : (val <= 10 ? 50 + (val - 5 << 3)
                : (val <= 15 ? 90 + (val - 10) * 6
                    : (val <= 25 ? 120 + (val - 15 << 2)
                        : 160 + (val - 25 << 1))));
    }

    /**
     * Map type constants to stat slots (-1 for unknown):
     *   1 -> 0, 2 -> 1, 3 -> 2, 4 -> 3,
     *   5 -> 6, 6 -> 5, 7 -> 4, 16 -> 4
     */
    public static final int mapSlot(int type) {
        int slot;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                slot = type - 1;
                break;
            case 5:
                slot = 6;
                break;
            case 6:
                slot = 5;
                break;
            case 7:
            case 16:
                slot = 4;
                break;
            default:
                slot = -1;
        }
        return slot;
    }
}
