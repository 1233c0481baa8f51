/*
 * Draws the match screen of an 8x8 rune board and its two side panels on a MIDP Graphics context,
 * and controls which data tables sit in memory. Board cells are 24 pixels square: the two cells of
 * a swap slide towards each other, and falling cells are shifted by their negative fixed-point
 * value. Each side panel shows a GameUnit's name, hit-point bar and four mana columns. All drawing
 * shares one clip stack, where every pushClip, pushRect or pushRectAt must be matched by popClip,
 * and one textBuffer. handleCommand, applyRefresh, loadSlot and unloadSlot keep loadedMask,
 * wantedMask and resourceMask in step, filling static byte arrays from resources and nulling them
 * when a scene no longer wants them.
 */
import javax.microedition.lcdui.Graphics;

public class AppTHQpuqu extends GameMidlet {
    public static int stateValue;
    public static int modeValue;
    public static int boardOriginX;
    public static int gameState2;
    public static long lastTickTime2;
    public static int selection;
    public static int progress;
    public static int depth;
    public static boolean flagLeftAligned;
    public static int fieldTurn;
    public static int panelsY;
    public static int rightPanelX;
    public static int rightPanelOffsetY;
    public static int lineOffset;
    public static int updateStep;
    public static int cursorValue;
    public static boolean isPlayerTurn;
    public static int afState;
    public static int lastTurn;
    public static int leftPanelX;
    public static boolean allowAll;
    /**
     * Shared scratch text: drawing methods fill it and read it back at once, so its contents last
     * only until the next text-building call.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static boolean extendedLoad;
    public static byte[] attunementDifficulties;
    public static byte availableEnergy;
    /**
     * 64 cells in row-major order (index = row * 8 + column); the low five bits are the rune id
     * passed to drawRune, and 0 draws nothing.
     */
    public static byte[] board;
    /**
     * Board index of one of the two cells animated during a swap; pendingCell2 is the other, and
     * the two lie in the same row exactly when index >> 3 matches.
     */
    public static int fromSlot;
    public static int pendingCell2;
    public static byte activePlayer;
    public static GameUnit[] players;
    public static byte gameMode;
    public static int activeDepth;
    public static int[][] aiTables;
    public static int lastChangeTime;
    /**
     * Per-cell value read by drawSpellGrid; a negative value marks a falling cell, and the value
     * times 24 through fixedToInt gives its vertical pixel offset.
     */
    public static int[] cellValues;
    public static Player player;
    public static boolean sidesSwapped;
    public static boolean paused;
    public static boolean lockRequested;
    /**
     * One dirty bit per board index; drawSpellGrid clears the bit of every still cell it visits in
     * a changedOnly pass.
     */
    public static long boardHash;
    public static byte[] spellClassesAndLevels;
    public static byte[] firstRunes;
    public static GameUnit activeSide;
    public static GameUnit otherSide;
    public static byte[] spellEffects;
    public static byte[] spellManaRequirements;
    public static long lastSaveTime;
    public static byte[] moveData;
    public static boolean gameInProgress;
    public static boolean fullRedraw;
    private static boolean pendingReload;
    /**
     * Bits tested and cleared one at a time by consumePendingBit.
     */
    public static int pendingBits;
    public static int resourceMask;
    public static boolean isPlayable;
    /**
     * Bit i is set while resource slot i counts as loaded; wantedMask holds the slots the current
     * scene asks for and is rebuilt by computeFlags.
     */
    public static byte loadedMask;
    public static byte wantedMask;
    /**
     * Set once a scene loads; while false, applyRefresh skips unloading and image release.
     */
    private static boolean initialized;
    public static boolean refreshBusy;

    /**
     * Two passes share this loop: with incremental set, only moving cells (the swapped pair or
     * falling cells) are cleared and redrawn at their offset; with changedOnly set, still cells
     * are redrawn when dirty or when fullRedraw is set.
     */
    public static final void drawSpellGrid(boolean incremental, boolean changedOnly) {
        // Under menus 2 and 10 every rune is drawn 192 pixels lower, exactly one board height.
        int graphicY = currentMenu() != 2 && currentMenu() != 10 ? 0 : 192;

        Graphics g = graphics;
        // The clip is 192 by 192, eight cells of 24 pixels each way, so sliding runes are cut at
        // the board edge.
        pushClip(boardOriginX, gameState2 + 0, 192, 192);
        int rowY = 0;

        // The swap slide runs only under menus 6 and 11, and under menu 7 while activeDepth is 0.
        boolean isAnimating = currentMenu() == 6 || currentMenu() == 11 ||
                             (currentMenu() == 7 && activeDepth == 0);

        int boardIndex = 0;
        for (int r = 0; r <= 7; r++) {
            int gx = 0;
            for (int c = 0; c <= 7; c++) {
                int offX = 0, offY = 0;
                boolean still = true;

                if (isAnimating && (boardIndex == fromSlot || boardIndex == pendingCell2)) {
                    // the two swapped cells slide towards each other
                    if (incremental) {
                        // The offset shrinks from 24 to 0 as the elapsed percent grows: 0 gives
                        // 24, 100 gives 12, 200 or more gives 0, so each cell starts at its
                        // partner's square and ends on its own.
                        int pct = clamp((200 - getElapsedPercent()) * 24 / 200, 0, 24);
                        // Different rows mean a vertical swap, so the offset goes into y;
                        // otherwise into x.
                        if (fromSlot >> 3 != pendingCell2 >> 3) {
                            offY = (boardIndex == fromSlot ? pct : -pct);
                            // Flipping the sign when fromSlot comes later keeps each cell starting
                            // on the other's square: fromSlot 10 and partner 2 give fromSlot offY
                            // 24, flipped to -24, one row up where cell 2 sits.
                            if (fromSlot > pendingCell2) {
                                offY *= -1;
                            }
                        } else {
                            offX = (boardIndex == fromSlot ? pct : -pct);
                            if (fromSlot > pendingCell2) {
                                offX *= -1;
                            }
                        }
                    }
                    still = false;
                } else if (cellValues[boardIndex] < 0) {
                    // falling cell
                    if (incremental) {
                        // A negative value lifts the rune above its cell; the cell still counts as
                        // moving even in a non-incremental pass, so such a pass skips it.
                        offY = fixedToInt(cellValues[boardIndex] * 24);
                    }
                    still = false;
                }
                boolean redraw = false;
                boolean usedFlag = false;
                // Moving cells are always cleared and redrawn in an incremental pass; still cells
                // in a changedOnly pass get their background fill only when dirty, but are redrawn
                // on fullRedraw as well.
                if (!still && incremental) {
                    redraw = true;
                    usedFlag = true;
                } else if (still && changedOnly) {
                    boolean dirty = isBitSet(boardHash, boardIndex);
                    redraw = fullRedraw || dirty;
                    usedFlag = dirty;
                    // The dirty bit is cleared whether or not the cell was drawn.
                    boardHash = setBit(boardHash, boardIndex, false);
                }
                if (usedFlag) {
                    // The 23 by 23 fill leaves a 1-pixel gap between cells and ignores the slide
                    // offset, so it clears the cell's home square.
                    fillRectColor(g, gx, rowY, 23, 23, 2037528);
                }
                if (redraw) {
                    // The mask keeps the low five bits of the board byte as the rune id.
                    drawRune((byte) (board[boardIndex] & 31), gx + offX, rowY + offY + graphicY);
                }
                gx += 24;
                boardIndex++;
            }
            rowY += 24;
        }
        popClip();
    }

    /**
     * After the board has been idle long enough, draws a bobbing arrow over the move stored in
     * aiTables at the index from getAiIndex; row 0 is the cell and row 2 the arrow type.
     */
    public static final void drawSelectedSpell() {
        int elapsed = player.tick - lastChangeTime;
        int spellId;
        // The wait is 0 when canCall is true and demo mode is off, else 15000 units of
        // player.tick; a negative getAiIndex draws nothing.
        if (isIdleTurn() && elapsed >= (canCall() && !isDemoMode() ? 0 : 15000) && (spellId = getAiIndex()) >= 0) {
            int moveType = aiTables[spellId][2];
            int cell = aiTables[spellId][0];
            pushTimedClip(lastTickTime2, 0, 0);
            int meh;
            // The phase is (tick >> 2) % 360, and anything past 90 becomes 0, so the arrow bobs
            // through one quarter of the cycle and then rests: tick 200 gives 50 and moves, tick
            // 800 gives 200 and rests.
            if ((meh = (player.tick >> 2) % 360) > 90) {
                meh = 0;
            }
            int arrowOffset = -12 + sinScaled(meh, 6);
            // The cell's column is cell & 7 and its row cell >> 3, each times 24 pixels.
            drawArrow(moveType, (cell & 7) * 24, (cell >> 3) * 24, true, true, arrowOffset);
            popClip();
        }
    }

    /**
     * Draws frame id - 1 of outfit 18; id 0 is an empty cell and draws nothing.
     */
    public static final void drawRune(byte id, int x, int y) {
        if (id == 0) return;
        Graphics g = graphics;
        drawOutfitTransformed(g, 18, x, y, -1 + id);
        // Ids 9 to 15 get a number label of id - 7, so 9 shows 2 and 15 shows 8, appended after
        // string 56.
        if (9 <= id && id <= 15) {
            drawOutlineText(8, beginString(56).append(1 + id - 9 + 1).toString(), x + 11 + 1, y + 11, 3);
        }
    }

    public static final void drawAll() {
        drawTabZero();
        drawTab();
    }

    /**
     * The right panel in gameMode 2: a header line, then a grid of spell icons centred vertically,
     * lit for the first availableEnergy icons.
     */
    public static final void drawSpellDetail() {
        drawBanner(LayoutRects.panelX + rightPanelX,
                LayoutRects.detailPanelY + LayoutRects.panelHeight + fieldTurn + panelsY - 1 + 0, lastTurn);
        pushClip(LayoutRects.panelX + rightPanelX, LayoutRects.detailPanelY + panelsY + 0, lastTurn,
                LayoutRects.panelHeight + fieldTurn);
        int activeTab = getSpellCount();
        byte e = availableEnergy;
        applyPanelStyle((byte) 2, true, -1);
        pushRectAt(LayoutRects.nameRect, rightPanelX, rightPanelOffsetY + panelsY);
        // Without flagLeftAligned the header is string 46 and the grid follows; with it the header
        // reads energy, string 55, then the count, and no grid is drawn.
        if (!flagLeftAligned) {
            drawAlignedString(8, getString(46), Graphics.TOP | (LayoutRects.centerNames ? Graphics.HCENTER : Graphics.LEFT));
        } else {
            beginText(null).append(e).append(getString(55)).append(activeTab);
            drawAlignedString(8, textBuffer.toString(), Graphics.TOP | (LayoutRects.centerNames ? Graphics.HCENTER : Graphics.LEFT));
        }
        popClip();
        if (!flagLeftAligned) {
            int spellsPerRow = LayoutRects.spellAreaWidth / LayoutRects.cellW;
            int rows = activeTab / spellsPerRow;
            // The row count rounds up: 60-pixel width and cellW 20 give 3 per row, so 7 spells
            // give 2 rows plus 1, 60 pixels tall.
            rows += activeTab % spellsPerRow == 0 ? 0 : 1;
            int gridRowHeight = rows * LayoutRects.cellW;
            // Half the spare height goes above the grid, which centres it in spellAreaHeight.
            int offsetTiney = (LayoutRects.spellAreaHeight >> 1) - (gridRowHeight >> 1);
            pushRectAt(LayoutRects.spellGridRect, 0, offsetTiney);
            Graphics g = graphics;
            for (int i = 0; i < activeTab; i++) {
                int index = i * LayoutRects.cellW;
                // Icons before index availableEnergy use frame 0, the rest frame 1.
                drawOutfitTransformed(g, 58, index % clipWidth,
                        index / LayoutRects.spellAreaWidth * LayoutRects.cellH, i < e ? 0 : 1);
            }
            popClip();
        }
        popClip();
    }

    /**
     * Fills the bottom quarter of the current clip with a gradient; left and right use different
     * colours, and inactive sides share a grey pair.
     */
    public static final void drawHeader(boolean leftSide, boolean active, int tick) {
        int topColor;
        int bottomColor;
        if (leftSide) {
            topColor = active ? 2241280 : 1118481;
            bottomColor = active ? 11197696 : 3355443;
        } else {
            topColor = active ? 7803136 : 1118481;
            bottomColor = active ? 16742144 : 3355443;
        }
        // The active side's gradient shifts with a sine of tick >> 1, with amplitude clipHeight >>
        // 4.
        int offset = active ? sinScaled(tick >> 1, clipHeight >> 4) : 0;
        int bandHeight = clipHeight >> 2;
        setGradient(topColor, bottomColor, offset, clipHeight - bandHeight);
        fillGradient(graphics, 0, clipHeight - bandHeight, clipWidth, bandHeight);
    }

    public static final void drawTabZero() {
        drawSpellPanel(0, leftPanelX, panelsY + 0, activePlayer == 0);
    }

    public static final void drawTab() {
        // gameMode 2 replaces the second player's panel with the spell detail panel.
        if (!(gameMode == 2 ? true : false)) {
            drawTabOne();
        } else {
            drawSpellDetail();
        }
    }

    public static final void drawTabOne() {
        drawSpellPanel(1, rightPanelX, rightPanelOffsetY + panelsY + 0, activePlayer == 1);
    }

    /**
     * Draws in a fixed order: banner, panel clip, frame if active, name, caster icon, then either
     * the hit-point bar and mana columns or, with allowAll, a compact text-and-digits strip.
     */
    public static final void drawSpellPanel(final int whichMagic, int x, int y, final boolean active) {
        final GameUnit le = players[whichMagic];
        Graphics graphics = GameMidlet.graphics;
        // The 6-pixel banner starts on the panel's last pixel row, one pixel above its bottom
        // edge.
        drawBanner(LayoutRects.panelX + x, LayoutRects.panelY + LayoutRects.panelHeight + fieldTurn + y - 1 + 0, lastTurn);
        pushClip(LayoutRects.panelX + x, LayoutRects.panelY + y, lastTurn, LayoutRects.panelHeight + fieldTurn);
        applyPanelStyle((byte) 2, true, -1);
        if (active) {
            drawButtonFrame(0, 0, clipWidth, clipHeight, (whichMagic == 0 ? (byte) 0 : (byte) 1));
        }
        pushRectAt(LayoutRects.nameRect, x, y);
        drawAlignedString(8, getUnitName(le), Graphics.TOP | (LayoutRects.centerNames ? Graphics.HCENTER : Graphics.LEFT));
        popClip();
        // The caster icon shows only when flagLeftAligned and isPlayerTurn are false and the
        // layout gives it a size.
        if (!flagLeftAligned && !isPlayerTurn && LayoutRects.casterIconSize > 0) {
            pushRectAt(LayoutRects.casterIconRect, x, y);
            drawHeader(whichMagic == 0, active, player.tick);
            if (whichMagic == 0) {
                // Player 0 uses frame 74 plus getCasterRowOffset; player 1 uses 82 plus its tier
                // index minus 4.
                drawCharset(graphics, 74 + getCasterRowOffset(), 0, 0);
            } else {
                drawCharset(graphics, 82 + (tierIndex(le.runeType) - 4), 0, 0);
            }
            popClip();
        }
        if (!allowAll) {
            drawPanelFrame(y);
            drawLevelBar(le, y);
        }
        popClip();
        // The compact strip returns early, so the column layout below runs only when allowAll is
        // false.
        if (allowAll) {
            pushClip(LayoutRects.compactBarX + x, LayoutRects.barY + y,
                    LayoutRects.compactBarWidth + afState, LayoutRects.barHeight << 1);
            // Hit points below 0 show as 0.
            beginText(null).append(max(le.hitPoints, 0))
                    .append(getString(55))
                    .append(le.maxHitPoints);
            fillRectColor(graphics, 0, 0, clipWidth, 0, 0);
            // The bar is scaled to maxHitPoints, which must not be 0: 30 of 60 with clipWidth 41
            // fills 20 pixels.
            fillRectColor(graphics, 0, 0, le.displayedHitPoints * (clipWidth - 1) / le.maxHitPoints, 0, 14225424);
            drawDigits(graphics, 0, 0, textBuffer, -1);
            int xx = 0;
            for (int i = 0; i < 4; i++) {
                // While hasMoves is true every column needs a fixed 30; in gameMode 2 the shown
                // amount equals the need, so columns read as full.
                int req = (hasMoves() ? 30 : le.manaCapacity[i]);
                int have = (gameMode == 2 ? req : le.mana[i]);
                beginText(null);
                // A one-digit count gets a leading 'A', which drawDigits draws as nothing but
                // still steps past, so every count takes two places and the 3-place step keeps
                // them aligned.
                if (have < 10) {
                    textBuffer.append('A');
                }
                textBuffer.append(have);
                drawDigits(graphics, xx, 1, textBuffer, getTabColor(i, false));
                xx += 3;
            }
            popClip();
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (hasMoves()) {
                // With hasMoves, columns whose entry in spellManaRequirements (four per row) is 0
                // or less are skipped; this needs resource slot 1 loaded.
                int row = getFrameValue(13, players[1].runeType, 29);
                if (spellManaRequirements[(row << 2) + i] <= 0) {
                    continue;
                }
            }
            int req = (hasMoves() ? 30 : le.manaCapacity[i]);
            int have = (gameMode == 2 ? req : le.mana[i]);
            // The extra end frames for a column appear only when the unit's inventory count for
            // that column is above 0.
            boolean bootAvail = GameUnit.countAt((short) le.inventory, i) > 0;

            // The compact column variant splits the clip width into quarters, one per column, with
            // a small icon and the count beside it.
            if (flagLeftAligned && !isPlayerTurn) {
                pushClip(LayoutRects.compactBarX + x, LayoutRects.barY + LayoutRects.barHeight + 4,
                        LayoutRects.compactBarWidth + afState, (LayoutRects.barHeight << 1) - 3);
                final int startH = i * (clipWidth >> 2);
                int hOff = 0;
                if (bootAvail) {
                    hOff++;
                    drawOutfitTransformed(graphics, 28, startH, 0, i);
                    drawOutfitTransformed(graphics, 28, startH + 1 + 9 - 3 + 1, 0, i + 4);
                }
                // Frame 27 marks a column that meets its need outside gameMode 2; otherwise frame
                // 26.
                drawOutfitTransformed(graphics,
                        (have >= req && gameMode != 2 ? 27 : 26),
                        startH + hOff + 4, 0, i);
                drawOutlineText(10, beginText(null).append(have).toString(),
                        startH + hOff + 9 + 2, -1, 20);
                popClip();
            } else {
                // Nested rects: the text rect is popped at the next popClip, the icon rect after
                // the icons, the bar rect after the bar, then the cell and row rects last.
                pushRectAt(LayoutRects.manaRowRect, x + afState, y + fieldTurn);
                pushRectAt(LayoutRects.manaCellRect, i * LayoutRects.manaCellSpacing, 0);
                pushRect(LayoutRects.manaTextRect);
                drawAlignedString(10, beginText(null).append(have).toString(), Graphics.HCENTER | Graphics.VCENTER);
                popClip();
                pushRect(LayoutRects.manaIconRect);
                if (bootAvail) {
                    drawOutfitTransformed(graphics, 28, 0, 0, i);
                    drawOutfitTransformed(graphics, 28, clipWidth - 3, 0, i + 4);
                }
                drawOutfitTransformed(graphics,
                        (gameMode != 2 && have >= req ? 27 : 26),
                        clipWidth >> 1, 0, i);
                popClip();
                // The vertical bar is skipped only when isPlayerTurn and flagLeftAligned are both
                // true.
                if (!isPlayerTurn || !flagLeftAligned) {
                    pushRect(LayoutRects.manaBarRect);
                    drawSlotBar(i, have, req);
                    popClip();
                }
                popClip();
                popClip();
            }
        }
    }

    public static final int getCasterRowOffset() {
        // runeType plus 4 for a side that is not primary; the result selects the caster icon
        // frame.
        return (activeSide.runeType + (activeSide.primary ? 0 : 4));
    }

    /**
     * Draws the empty hit-point bar: a tiled middle inset 3 pixels on each side, with end caps
     * from frames 0 and 1.
     */
    private static final void drawPanelFrame(int y) {
        Graphics graphics = GameMidlet.graphics;
        if (flagLeftAligned) {
            pushClip(LayoutRects.compactBarX - LayoutRects.panelX, LayoutRects.barY + y,
                    LayoutRects.compactBarWidth + afState, LayoutRects.barHeight);
        } else {
            pushClip(LayoutRects.barX, LayoutRects.barY, LayoutRects.barWidth + afState, LayoutRects.barHeight);
        }
        pushClip(3, 0, clipWidth - 6, clipHeight);
        drawTiledRow(22, 0, 0);
        popClip();
        drawOutfitTransformed(graphics, 21, 0, 0, 0);
        drawOutfitTransformed(graphics, 21, clipWidth - 3, 0, 1);
        popClip();
    }

    /**
     * Fills the bar over the frame in proportion to hit points, then writes current / max; the
     * text is drawn even at 0.
     */
    private static final void drawLevelBar(GameUnit le, int y) {
        Graphics graphics = GameMidlet.graphics;
        int lvlW = max(le.hitPoints, 0);
        if (lvlW > 0) {
            if (flagLeftAligned) {
                pushClip(LayoutRects.compactBarX - LayoutRects.panelX, LayoutRects.barY + y,
                        LayoutRects.compactBarWidth + afState, LayoutRects.barHeight);
            } else {
                pushClip(LayoutRects.barX, LayoutRects.barY, LayoutRects.barWidth + afState, LayoutRects.barHeight);
            }
            if (lvlW > 0) {
                drawOutfitTransformed(graphics, 21, 0, 0, 2);
            }
            // Fill width is lvlW * (clipWidth - 6) / maxHitPoints: 25 of 50 with clipWidth 66
            // gives 30 pixels.
            pushClip(3, 0, lvlW * (clipWidth - 6) / le.maxHitPoints, clipHeight);
            drawTiledRow(22, 1, 0);
            popClip();
            // The right end cap is drawn only at full health.
            if (lvlW == le.maxHitPoints) {
                drawOutfitTransformed(graphics, 21, clipWidth - 3, 0, 3);
            }
            popClip();
        }
        if (flagLeftAligned) {
            pushClip(LayoutRects.compactBarX - LayoutRects.panelX, LayoutRects.levelTextY + y + 0,
                    LayoutRects.compactBarWidth + afState, LayoutRects.levelTextHeight);
        } else {
            pushClip(LayoutRects.levelTextX, LayoutRects.levelTextY + 0,
                    LayoutRects.levelTextWidth + afState, LayoutRects.levelTextHeight);
        }
        beginNumber(lvlW)
                .append(getString(55))
                .append(le.maxHitPoints);
        drawAlignedString(10, textBuffer.toString(), Graphics.HCENTER | Graphics.VCENTER);
        popClip();
    }

    /**
     * Maps '0' to '9' to frames 0 to 9, 'X' to 10 and '/' to 11; other characters draw nothing,
     * but x still advances one place per character.
     */
    public static final void drawDigits(Graphics g, int x, int y, StringBuffer str, int bgColor) {
        for (int i = 0, l = str.length(); i < l; i++, x++) {
            char ch = str.charAt(i);
            int index = -1;

            if ('0' <= ch && ch <= '9') {
                index = ch - '0';
            } else if (ch == '/') {
                index = 11;
            } else if (ch == 'X') {
                index = 10;
            }

            // A bgColor of -1, as getTabColor returns for unknown indexes, skips the background
            // fill.
            if (bgColor != -1) {
                fillRectColor(g, x - 1, y, 2, 0, bgColor);
            }
            if (index != -1) {
                drawOutfitTransformed(g, -1, x, y, index);
            }
        }
    }

    /**
     * Draws a vertical gauge that fills from the bottom; req must not be 0.
     */
    public static final void drawSlotBar(int outfitIndex, int have, int req) {
        Graphics graphics = GameMidlet.graphics;
        {
            pushClip(0, 4, clipWidth, clipHeight - 8);
            drawTiledRow(25, outfitIndex, 0);
            popClip();
            // The top cap uses frame 24 only when have equals req, and the bottom cap only when
            // have is above 0.
            drawOutfitTransformed(graphics, have == req ? 24 : 23, 0, 0, outfitIndex << 1);
            int yy = clipHeight - 8;
            // The fill is have * yy / req of the inner height: clipHeight 48, have 10 and req 30
            // give yy 40 and hh 13, drawn from y 31.
            int hh = have * yy / req;
            pushClip(0, 4 + yy - hh, clipWidth, hh);
            drawTiledRow(25, 4 + outfitIndex, 0);
            popClip();
            int frameIndex = (have > 0 ? 24 : 23);
            drawOutfitTransformed(graphics, frameIndex, 0, clipHeight - getFrameHeight(frameIndex), (outfitIndex << 1) + 1);
        }
    }

    /**
     * One colour pair per mana column, the brighter one when active; any other index gives -1.
     */
    public static final int getTabColor(int index, boolean active) {
        switch (index) {
            case 0:
                return (active ? 10221209 : 2866746);
            case 3:
                return (active ? 8831707 : 1936827);
            case 1:
                return (active ? 16358544 : 14225424);
            case 2:
                return (active ? 15723677 : 14274323);
        }
        return -1;
    }

    /**
     * Does nothing while locked; otherwise draws only when canCall is false, in demo mode or at
     * stage two, passing sidesSwapped inverted once and once as is, so exactly one call gets true.
     */
    public static final void refreshSpells(boolean handsUpdated) {
        if (!isLocked() && (!canCall()
                || isDemoMode() || isStageTwo())) {
            drawPanel(handsUpdated, true, !sidesSwapped);
            drawPanel(handsUpdated, false, sidesSwapped);
        }
    }

    /**
     * The 6-pixel strip takes its colour from activePlayer, marking whose turn it is on both
     * panels.
     */
    public static final void drawBanner(int x, int y, int w) {
        pushClip(x, y, w, 6);
        fillStyledRect(activePlayer == 0 ? 2306319 : 3939604, 0,
                0, clipWidth, clipHeight, (byte) 12, true);
        popClip();
    }

    public final void handleCommand(int command) {
        switch (command) {
            // A new game clears state and moves, re-inits, then saves under record "puqugf".
            case 16:
                gameInProgress = false;
                clearState();
                clearMoves();
                initGame();
                saveSettings("puqugf");
                return;
            // Commands 1 and 4 save, and 2 and 8 load, the records "puqugd" and "puqugf"
            // respectively.
            case 1:
                saveSettings("puqugd");
                return;
            case 2:
                loadSettings("puqugd");
                return;
            case 4:
                saveSettings("puqugf");
                return;
            case 8:
                loadSettings("puqugf");
                return;
            case 32:
                setLanguage(languageIndex);
                return;
            case 0x01000000:
                return;
            case 0x02000000:
                return;
            default:
                // commands 64..4096 select resource slots 0..6
                if (64 <= command && command <= 4096) {
                    int index = 0;
                    for (int bit = 64; index < 7 && bit != command;
                            bit <<= 1, index++) {
                    }
                    loadSlot(0 + index);
                }
                return;
        }
    }

    /**
     * True when the scene mask shares a bit with the value getFrameValue(16, index, 0) gives for
     * slot index.
     */
    private static final boolean hasFlag(int mask, int index) {
        if ((mask & getFrameValue(16, index, 0)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds wantedMask from scratch and returns the loaded mask with bit 64 << i set for each
     * wanted slot i, the same values handleCommand maps to slots: slot 2 adds 256.
     */
    public static final int computeFlags(int sceneMask, int currentLoadedMask) {
        wantedMask = 0;
        for (int i = 0; i <= 6; i++) {
            if (hasFlag(sceneMask, i)) {
                currentLoadedMask |= 64 << i;
                wantedMask = (byte) setBit(wantedMask, i, true);
            }
        }
        return currentLoadedMask;
    }

    /**
     * Passes every slot the mask does not flag to unloadSlot, which still keeps slots that are in
     * wantedMask.
     */
    public static final void unloadUnused(int sceneMask) {
        for (int i = 0; i <= 6; i++) {
            if (!hasFlag(sceneMask, i)) {
                unloadSlot(i);
            }
        }
    }

    public static final void unloadSlot(int id) {
        // Only a loaded slot that is not wanted is released.
        if (isBitSet(loadedMask, id) && !isBitSet(wantedMask, id)) {
            boolean sysGC = false;
            switch (id) {
                case 0:
                    spellEffects = null;
                    sysGC = true;
                    break;
                case 1:
                    spellManaRequirements = null;
                    sysGC = true;
                    break;
                case 5:
                    firstRunes = null;
                    sysGC = true;
                    break;
                case 3:
                    attunementDifficulties = null;
                    sysGC = true;
                    break;
                case 2:
                    spellClassesAndLevels = null;
                    sysGC = true;
                    break;
                // Slots 4 and 6 own no array, so they keep their loaded bit.
                case 4:
                case 6:
                    break;
            }
            if (sysGC) {
                loadedMask = (byte) setBit(loadedMask, id, false);
            }
        }
    }

    /**
     * Reads a resource into the shared dataBuffer, copies exactly the length it reports into a new
     * array, and stores it in the slot's field.
     */
    public static final void loadSlot(int id) {
        if (isBitSet(loadedMask, id)) {
            return;
        }
        byte b[] = null;
        // Garbage collection runs before allocating, so a replaced table can be freed first, and
        // again after the slot is stored.
        System.gc();
        boolean sysGC = false;
        int len = 0;
        switch (id) {
            case 0:
                b = new byte[len = readResourceInto("/spelleffects")];
                System.arraycopy(dataBuffer, 0, b, 0, len);
                sysGC = true;
                break;
            case 1:
                b = new byte[len = readResourceInto("/spellmanarequirements")];
                System.arraycopy(dataBuffer, 0, b, 0, len);
                sysGC = true;
                break;
            case 5:
                b = new byte[len = readResourceInto("/firstrunes")];
                sysGC = true;
                System.arraycopy(dataBuffer, 0, b, 0, len);
                break;
            case 3:
                b = new byte[len = readResourceInto("/attunementdifficulties")];
                sysGC = true;
                System.arraycopy(dataBuffer, 0, b, 0, len);
                break;
            case 2:
                b = new byte[len = readResourceInto("/spellclassesandlevels")];
                sysGC = true;
                System.arraycopy(dataBuffer, 0, b, 0, len);
                break;
            // Slots 4 and 6 read nothing and are simply marked loaded; ids outside 0 to 6 change
            // nothing.
            case 4:
            case 6:
                sysGC = true;
                break;
        }
        if (sysGC) {
            switch (id) {
                case 5:
                    firstRunes = b;
                    break;
                case 0:
                    spellEffects = b;
                    break;
                case 1:
                    spellManaRequirements = b;
                    break;
                case 3:
                    attunementDifficulties = b;
                    break;
                case 2:
                    spellClassesAndLevels = b;
                    break;
            }
            loadedMask = (byte) setBit(loadedMask, id, true);
            System.gc();
        }
    }

    /**
     * Test-and-clear: returns whether the bit was pending, clears it, and counts each consumed bit
     * in indexBuffer[1].
     */
    public static boolean consumePendingBit(int bit) {
        boolean result;
        if (result = ((pendingBits & bit) != 0)) {
            pendingBits &= ~bit;
            indexBuffer[1]++;
        }
        return result;
    }

    public final void requestRefresh() {
        // resourceMask is preset to 2 before the refresh; applyRefresh adds bit 1 to the scene
        // mask itself.
        resourceMask = 2;
        applyRefresh(1, 0,
                false);
    }

    public final void requestFullRefresh() {
        applyRefresh(6, 0,
                true);
    }

    public final void requestSimpleRefresh() {
        isPlayable = true;
        queueRefresh(4, true);
    }

    public final void queueRefresh(int mask, boolean forceGC) {
        // Bit 2 is always requested; the extra loaded flags are 4, or 5 with extendedLoad.
        int flags = mask | 2;
        int extra = 4;
        if (extendedLoad) {
            extra = 5;
        }
        applyRefresh(flags, extra, forceGC);
    }

    /**
     * Order: stop queued work, add bit 1, merge extra flags, compute wanted slots, unload the
     * others, release images unless bit 0x10, remap when bit 8 is set, then load the scene.
     */
    public static final boolean applyRefresh(int mask, int extraLoadedFlags,
            boolean forceGC) {
        refreshBusy = true;
        queueStopAll();
        mask |= 1;
        if (extraLoadedFlags != 0) {
            resourceMask |= extraLoadedFlags;
        }
        resourceMask = computeFlags(mask, resourceMask);
        if (initialized) {
            unloadUnused(resourceMask);
        }
        if (initialized && (mask & 0x10) == 0) {
            releaseImages();
        }
        if ((mask & 8) != 0) {
            mask = mapFlags(mask);
        }
        // On success resourceMask resets to 0, command 69 is queued and the result is false; on
        // failure refreshBusy stays true and initialized goes false, so the next call skips
        // unloading.
        if (tryLoadScene(mask)) {
            if (forceGC) {
                System.gc();
            }
            resourceMask = 0;
            isPlayable = false;
            setPendingCommand(69);
            initialized = true;
            refreshBusy = false;
        } else {
            initialized = false;
        }
        return refreshBusy;
    }

    /**
     * With fromRight and no caster icon in the layout, the mask comes back unchanged; otherwise
     * the active side's base bit and the other side's tier bit are added.
     */
    public static final int applyBonus(int mask, boolean fromRight) {
        if (fromRight && LayoutRects.casterIconSize <= 0) {
            return mask;
        }
        return addTierBonus(addBaseBonus(mask));
    }

    /**
     * For each rune 4 to 16 whose bit (rune - 4) is set in the active side's knownSpells, adds
     * that rune's tier bit, plus bit 0x04000000 in every case.
     */
    public static final int addAllBits(int mask) {
        for (int i = 4; i <= 16; i++) {
            if (isBitSet(activeSide.knownSpells, i - 4)) {
                mask |= tierBonus(i);
            }
        }
        mask |= 0x04000000;
        return mask;
    }

    public static final int addBaseBonus(int mask) {
        return mask | baseBonus();
    }

    public static final int addTierBonus(int mask) {
        return mask | tierBonus(otherSide.runeType);
    }

    public static final int baseBonus() {
        // With no active side the base bit is 0; runeType 2 gives 0x80 << 2 = 0x200.
        return (activeSide == null
                ? 0 : (0x00000080 << (activeSide.runeType)));
    }

    public static final int tierBonus(int firstRune) {
        // Tier index 4 maps to 0x800, 5 to 0x1000, and so on one bit per index.
        return (0x00000800 << (tierIndex(firstRune) - 4));
    }

    /**
     * Runes up to 17 are their own index; 18 and 21 give 4, 20 gives 6, 19 gives 12, and any other
     * value -1.
     */
    public static final int tierIndex(int firstRune) {
        if (firstRune <= 17) {
            return firstRune;
        }
        switch (firstRune) {
            case 20:
                return 6;
            case 18:
            case 21:
                return 4;
            case 19:
                return 12;
        }
        return -1;
    }
}
