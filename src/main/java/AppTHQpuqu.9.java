/*
 * Builds the localized strings and draws the panels for a card-and-skill game screen, on top of
 * the GameMidlet base class. The text getters assemble their output in the shared static buffers
 * textBuffer and lineBuffer, filling placeholders through drawHint, setText and appendIntPair, so
 * one string must be used before the next getter runs. beginMode sets phaseIndex and then lets
 * getModeTime and getModeText configure activeDialog, and updateScroll pages that dialog with a
 * 200 ms throttle. The draw methods nest pushClip/startPanel/setClipRect calls that each need a
 * matching popClip, and animations are timed by comparing GameMidlet.getFrameTime() with
 * lastMoveTime, lastActionTime and lastInputTime.
 */
import javax.microedition.lcdui.Graphics;

public class AppTHQpuqu extends GameMidlet {
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutGap;
    public static int cornerSize;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int count;
    public static int paddingX;
    public static int paddingY;
    public static int cardTargetsCount;
    public static long seedValue;
    public static long lastEventTime;
    public static int scrollX;
    public static int rowOffset;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int trackY;
    public static int scrollY;
    public static int selectedIndex;
    public static int pageIndex;
    public static int totalItems;
    public static int leftSlideWidth;
    public static int rightSlideWidth;
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static StringBuffer lineBuffer = new StringBuffer(100);
    public static byte rankValue;
    public static byte gameMode;
    public static boolean flagCheck;
    public static boolean alternateMode;
    public static boolean demoFlag;
    public static int[][] aiTables;
    public static int[] valueTable;
    public static boolean flagU;
    public static int lastMoveTime;
    public static int lastActionTime;
    public static int baseAttack;
    public static int cellHeight;
    public static int gridX;
    public static byte pileSlot;
    public static byte slotIndex;
    public static byte[] cardBytes;
    public static boolean panelOpen;
    public static byte[] entries;
    public static GameUnit activeSide;
    public static GameUnit activeState;
    public static GameUnit pileUnit;
    public static byte pileNameIndex;
    public static byte[] playerBytes;
    public static long panelRect;
    public static byte[] attackMap;
    public static byte timerByte;
    public static long symbolRect;
    public static byte animByte;
    public static boolean promptShown;
    public static Menu activeDialog;
    private static int phaseIndex;
    public static int pendingState;
    public static int lastInputTime;
    public static int firstItem;
    public static int windowStart;
    private static int cursorRow;
    private static int cursor2;
    public static int[] keyStates;
    public static boolean redrawFlag;
    public static boolean scrollFlag;
    public static String gameLinkName;
    private static boolean optionFlag;
    public static boolean activeFlag;

    /**
     * Starts from baseAttack and cellHeight, and adds the active unit's attack and defense, each
     * raised by a percentage from the active side's stats, only outside mode 2 and only on the
     * active player's turn.
     */
    public final String getNote() {
        int attack = baseAttack;
        int hp = cellHeight;
        GameUnit unit;
        int v, d;
        if (gameMode != 2 && isActivePlayerTurn()) {
            unit = activeState;
            v = unit.attack;
            // Integer math truncates the bonus: attack 40 with percentBonus 25 adds 40 + 40*25/100
            // = 50, while attack 7 with bonus 10 adds 7 + 0 = 7.
            attack += v + v * GameUnit.percentBonus(activeSide.stats[6]) / 100;
            unit = activeState;
            d = unit.defense;
            hp += d + d * GameUnit.percentBonus(activeSide.stats[5]) / 100;
        }
        // Both numbers become String values here, before drawHint and setText start writing into
        // textBuffer.
        final String v0 = appendInt(attack).toString();
        final String s2 = appendInt(hp).toString();
        drawHint(149);
        setText(textBuffer, 0, v0);
        setText(textBuffer, 1, s2);
        // A negative gridX skips the extra line, so the note then holds only the two numbers.
        if (gridX >= 0) {
            textBuffer.append('|').append('|');
            stringToBuffer(getString(151));

            // gridX indexes the same label block at 361 that getColorLabel uses.
            setText(lineBuffer, 0, getString(361 + gridX));
            textBuffer.append(lineBuffer.toString());
        }

        return textBuffer.toString();
    }

    public final String getMenuText() {
        return getString(153);
    }

    public final String getButtonText() {
        return getString(154);
    }

    /**
     * getHint, getTooltip and getHeader all return the same getSlotText result.
     */
    public final String getHint() {
        return getSlotText();
    }

    /**
     * Fills lineBuffer placeholders 0 to 3 with the suit label (base 421), the rank label (base
     * 218) and the two computeValue results for true and false, then appends the finished line to
     * textBuffer, which the caller must have prepared.
     */
    public static final void appendCard(final byte card) {
        stringToBuffer(getString(473));
        setText(lineBuffer, 0, getString(421 + getPileSuit(card)));
        setText(lineBuffer, 1, getString(218 + getRank(card)));
        appendIntPair(lineBuffer, 2, computeValue(card, true));
        appendIntPair(lineBuffer, 3, computeValue(card, false));

        textBuffer.append(lineBuffer.toString());
    }

    public final String getCaption() {
        return getString(141);
    }

    public final String getTooltip() {
        return getSlotText();
    }

    /**
     * Placeholders 0 and 1 of hint 142 get the getTextForPile values for true and false, in that
     * order.
     */
    public final String getLabel() {
        drawHint(142);
        appendIntPair(textBuffer, 0, getTextForPile(true));
        appendIntPair(textBuffer, 1, getTextForPile(false));
        return textBuffer.toString();
    }

    public final String getHeader() {
        return getSlotText();
    }

    public final String getAuthor() {
        return getPrompt();
    }

    /**
     * entries is read as 45 pairs: entries[2i] holds an owner id and entries[2i+1] a level, and
     * the name of index i (base 274) is listed when the owner is the active side and the level
     * lies in (levelLow, levelHigh].
     */
    public final String getPrompt() {
        stringToBuffer(null);
        boolean first = true;
        for (int index = 0; index < 45; ++index) {
            final byte level = entries[(index << 1) + 1];
            // The lower bound is exclusive: with levelLow 3 and levelHigh 5, levels 4 and 5 pass
            // and level 3 does not.
            if (entries[index << 1] == activeSide.ownerId && level > activeSide.levelLow
                    && level <= activeSide.levelHigh) {
                lineBuffer.append("{h}");
                // Every name after the first is preceded by separator string 54, a '|' and a
                // second "{h}" marker, so the separator comes only between names.
                if (!first) {
                    lineBuffer.append(getString(54));
                    lineBuffer.append('|');
                    lineBuffer.append("{h}");
                }
                lineBuffer.append(getString(274 + index));
                first = false;
            }
        }
        drawHint(155);
        // The whole list goes into placeholder 0 of hint 155, so an empty list leaves that
        // placeholder filled with whatever lineBuffer held after stringToBuffer(null).
        setText(textBuffer, 0, lineBuffer.toString());
        return textBuffer.toString();
    }

    /**
     * phaseIndex, set by beginMode, chooses the text; phases 6 and 7 give the same text, and any
     * other phase returns null, which makes beginMode leave the dialog content as it was.
     */
    public static final String getModeText() {
        switch (phaseIndex) {
            case 1:
                return getHintText();
            case 2:
                return getSystemLanguageText();
            case 3: {
                int delay = GameMidlet.delay;
                // The current delay value is mapped through colorMask onto the label block at 387.
                return getString(387 + cellX(activeSide.colorMask, delay, 26, 26, true));
            }
            case 4:
                return getStatusText();
            case 5:
                return isDemoText();
            case 6:
                return getNameForPile();
            case 7:
                return getNameForPile();
            default:
                return null;
        }
    }

    /**
     * The returned long is a packed rectangle, not a time: beginMode takes the dialog's bounds
     * from it with rectWidth and rectHeight, phase 4 uses lastEventTime, and phases 2 and 5 use
     * statusRect.
     */
    public static final long getModeTime() {
        switch (phaseIndex) {
            case 1:
                return LayoutRects.hintRect;
            case 2:
                return LayoutRects.statusRect;
            case 3:
                return LayoutRects.hintRect;
            case 4:
                return lastEventTime;
            case 5:
                return LayoutRects.statusRect;
            case 6:
                return LayoutRects.hintRect;
            case 7:
                return LayoutRects.hintRect;
            default:
                return LayoutRects.hintRect;
        }
    }

    /**
     * phaseIndex must be stored first, since both getModeTime and getModeText read it.
     */
    public static final void beginMode(final int phaseIdx, final int nextState) {
        phaseIndex = phaseIdx;
        final Menu menu = activeDialog;
        final long modeTime = getModeTime();
        final int marginX = 10;
        final int marginY = 8;
        final int fontId = 11;
        menu.rect = modeTime;
        menu.width = GameMidlet.rectWidth(modeTime);
        menu.height = GameMidlet.rectHeight(modeTime);
        menu.marginX = marginX;
        menu.marginY = marginY;
        // The static Menu scroll state is cleared before reset and setContent, so new text always
        // opens at its first line.
        Menu.scrollOffset = 0;
        Menu.scrollLine = 0;
        Menu.atStart = true;
        menu.fontId = fontId;
        Menu.reset();
        final String modeText;
        if ((modeText = getModeText()) != null) {
            activeDialog.setContent(modeText);
        }
        // nextState is only stored here; the code that reads pendingState decides when the switch
        // happens.
        pendingState = nextState;
    }

    /**
     * true asks whether the dialog has more text below; false returns Menu.atStart.
     */
    public static final boolean isKeyAvailable(boolean down) {
        if (down) {
            return Menu.hasMoreBelow();
        }
        return Menu.atStart;
    }

    /**
     * Allows at most one scroll step per 200 ms: with lastInputTime 1000, a frame at 1150 returns
     * at once and a frame at 1201 may scroll.
     */
    public static final void updateScroll() {
        if (GameMidlet.getFrameTime() - lastInputTime <= 200) {
            return;
        }
        // Scrolling down is checked first, so when both directions are allowed in one frame only
        // the downward step happens.
        if (isKeyAvailable(true) && hasSelection(false)) {
            activeDialog.scrollDown();
            // The timestamp is renewed only when a scroll actually happens, so idle frames don't
            // push back the next step.
            lastInputTime = GameMidlet.getFrameTime();
        } else if (isKeyAvailable(false) && canSlide(false)) {
            activeDialog.scrollUp();
            lastInputTime = GameMidlet.getFrameTime();
        }
    }

    public static String getPileName(final int index) {
        // The display index is mapped through skillMask, limited to the number of set bits and to
        // 45 skills, onto the name block at 274.
        return getString(274 + cellX(activeSide.skillMask, index, countSetBits(activeSide.skillMask), 45, true));
    }

    public static int getPlayerCount() {
        return 2;
    }

    public static String getColorLabel(final int index) {
        return getString(361 + cellX(activeSide.colorMask, index, 26, 26, true));
    }

    public static int getMaxSides() {
        return 3;
    }

    public static int getBonusCount() {
        // flagU picks whose learned skills are counted: activeState when set, activeSide
        // otherwise.
        final GameUnit gameUnit = AppTHQpuqu.flagU ? activeState : activeSide;
        return countSetBits(gameUnit.learnedSkills);
    }

    public static String getNameOrEmpty(final int index) {
        // -1 marks no entry and yields an empty string rather than a lookup.
        if (index != -1) {
            return getString(274 + index);
        }
        return "";
    }

    public static final boolean isMenuOpen() {
        final Menu currentEntry;
        // Returns false only when a current entry exists and the menu is not at its start; with no
        // entry it returns true.
        if ((currentEntry = getCurrentEntry()) != null && !Menu.atStart) {
            return false;
        }
        return true;
    }

    public static int getSymbolCode(final int index) {
        final int tableValue;
        // Only table values 40 and 41 give a symbol, sharing the same high bits but taking the
        // level from different getters; every other value gives 0.
        if ((tableValue = getTableValue(index)) == 40) {
            return 0x20005000 | getTypeLevel1();
        }
        if (tableValue == 41) {
            return 0x20005000 | getTypeLevel2();
        }
        return 0;
    }

    public static final void resetScroll() {
        allocateItemArrays();
    }

    /**
     * Keeps the selected state in the last visible row: size 5 and state 7 give start 3, showing
     * rows 3 to 7, while state 3 gives start 0.
     */
    public static final int getWindowStart(final int size) {
        if (getStateValue() < size) {
            return 0;
        }
        return getStateValue() - size + 1;
    }

    private static final void scrollIfNeeded(final int start, final long upRect, final long downRect, final int visible) {
        if (start > 0) {
            drawArrow(1, upRect, null);
        }
        // The down arrow shows while rows remain past the window: with limit 10 and 4 visible
        // rows, start 5 shows it and start 6 does not.
        if (start < getStateLimit() - visible) {
            drawArrow(4, downRect, null);
        }
    }

    /**
     * Draws in two passes over the same rows, frames first and text last, with the cursor box
     * between them so row text stays on top of the cursor.
     */
    public static final void drawItemPanel(final boolean b, final boolean b2) {
        resetItemCounts();
        final boolean fastItem = isFastItem();
        final boolean slowItem = isSlowItem();
        final int min = min(getBottomIndex(), getStateLimit());
        final int computeItemBase = computeItemBase(b, fastItem);
        final int computeItemOffset = computeItemOffset(min, fastItem);
        final int itemCountOrIndex = getItemCountOrIndex(min, fastItem);
        int startIndex;
        // firstItem keeps the first drawn index for code that reads it after the panel is drawn.
        firstItem = startIndex = computeItemY(fastItem, itemCountOrIndex);
        for (int i = 0; i < itemCountOrIndex; ++i) {
            drawItemRow(i + startIndex, i, computeItemX(i, computeItemBase, slowItem, fastItem, b),
                    computeItemOffset, b2, true, fastItem);
        }
        final boolean showCursor;
        // The cursor needs at least one drawn row, is never shown for slow items, and for fast
        // items only when isFastItemInverse holds.
        if (showCursor = ((!fastItem || isFastItemInverse()) && !slowItem && itemCountOrIndex > 0)) {
            // The clip starts at the top of the drawn rows, (bottomIndex - drawn rows) * rowHeight
            // plus the panel offset, so the cursor cannot draw above the list.
            pushClip(0, (getBottomIndex() - itemCountOrIndex) * LayoutRects.rowHeight + computeItemOffset,
                    GameMidlet.cameraX, GameMidlet.clipHeight);
            final int min2 = min(getBottomIndex() - 1, getItemTotalFlag());
            final int n2 = computeRowOffset(min2, fastItem);
            int n3 = n2 + computeItemOffset;
            final int n4 = 300 - getIdleTime();
            // The slide runs only while idle time is below 200: with rowHeight 20 and idle 50, n4
            // is 250 and the cursor moves 250*20/300 = 16 px, up or down by isCardInPile(1).
            if (n4 > 100) {
                // cursor slides toward its row while the idle time runs out
                n3 += (isCardInPile(1) ? n4 : -n4) * LayoutRects.rowHeight / 300;
            }
            // In the default state no box is drawn, but the outer clip pushed above is still
            // popped, which keeps the clip stack balanced.
            if (!isDefaultState()) {
                setClipRect(LayoutRects.itemCursorRect, computeItemBase, n3);
                drawFramedBox(0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, (byte) 3);
                popClip();
            }
            popClip();
        }
        for (int i = 0; i < itemCountOrIndex; ++i) {
            drawItemRow(i + startIndex, i, getItemX(i), computeItemOffset, b2, false, fastItem);
        }
        scrollIfNeeded(startIndex, LayoutRects.itemUpArrowRect, LayoutRects.itemDownArrowRect, getBottomIndex());
    }

    /**
     * Rows are placed upward from the last visible one: with bottomIndex 5, 8 items and row 2 the
     * offset is -(5-1-2)*rowHeight, two rows above the bottom.
     */
    private static final int computeRowOffset(final int row, final boolean fast) {
        return -((min(getBottomIndex(), getItemTotal(fast)) - 1 - row) * LayoutRects.rowHeight);
    }

    private static final void drawItemRow(final int index, final int row, final int x, final int offsetY,
            final boolean selected, final boolean background, final boolean fast) {
        String s = getItemText(index, row, fast);
        // A missing item text is drawn as an empty row instead of failing in width measurement.
        if (s == null)
            s = "";
        final Graphics graphics = GameMidlet.graphics;
        final int y = computeRowOffset(row, fast) + offsetY;
        setClipRect(LayoutRects.itemRowRect, x, y);

        // The frame is built from a left cap, a middle strip clipped 7 px in from each side and a
        // right cap at cameraX - 7, with selected choosing the highlighted tile frames.
        if (background) {
            drawTiles(graphics, 19, 0, 0, selected ? 0 : 2);
            pushClip(7, 0, GameMidlet.cameraX - 14, GameMidlet.clipHeight);
            drawHeader(20, selected ? 1 : 0, 0);
            popClip();
            drawTiles(graphics, 19, GameMidlet.cameraX - 7, 0, selected ? 1 : 3);
        } else {
            // The item that equals string 107 shows gameLinkName in its place.
            if (s.equals(getString(107)))
                s = gameLinkName;

            // The text starts centred in the row; the decorated branches below shift it to make
            // room.
            int textX = (GameMidlet.cameraX >> 1) - (getTextWidth(8, s) >> 1);
            final int flags;
            // the top bits of the flags select the decoration drawn with the text
            if (((flags = getItemFlags(index, fast)) & 0xF0000000) == 536870912) {
                // Text moves 4 px left and the dots start 4 px after its right end, showing the
                // low 12 flag bits as the filled count out of 5.
                textX -= 4;
                int dotsX = textX + drawText(8, s, textX, (GameMidlet.clipHeight >> 1) - 1 + 0, 6);
                dotsX += 4;
                drawDotRing(GameMidlet.graphics, dotsX, (GameMidlet.clipHeight - 0 >> 1) + 0, flags & 0xFFF, 5);
            } else if ((flags & 0xF0000000) == 268435456) {
                // An icon goes 7 px left of the centred start and the text 14 px to the right of
                // that; the icon frame is 1 when the low flag byte is non-zero.
                textX -= 7;
                drawTiles(GameMidlet.graphics, 15, textX, (GameMidlet.clipHeight - 10 >> 1) + 1,
                        (flags & 0xFF) > 0 ? 1 : 0);
                textX += 14;
                drawText(8, s, textX, (GameMidlet.clipHeight >> 1) - 1 + 0, 6);
            } else {
                drawText(8, s, textX, (GameMidlet.clipHeight >> 1) - 1 + 0, 6);
            }
        }

        popClip();
    }

    private static final void drawDotRing(final Graphics graphics, int x, final int y,
            final int filled, final int total) {
        // The loop starts at 1, so total - 1 dots are drawn 5 px apart and dot i is filled when i
        // <= filled: total 5 with filled 2 gives four dots, the first two filled.
        for (int i = 1; i < total; ++i) {
            drawTiles(graphics, 16, x, y, i > filled ? 0 : 1);
            x += 5;
        }
    }

    public static final void drawResultPanel(final String s, final boolean b) {
        // The kind of entry 0 chooses which footer, if any, is drawn under the list.
        final int min = GameMidlet.getLanguageIndex(0);
        final int stateValue = getStateValue();
        // The window is recomputed on every draw, so the selected row stays within the scrollX
        // visible rows.
        AppTHQpuqu.windowStart = getWindowStart(scrollX);
        final int min2 = min(scrollX, getStateLimit());
        // In the shown code this call with false only pushes and pops clips; the call with true
        // after the panel draws the arrow tiles over it.
        drawScrollArrows(stateValue, false);
        GameMidlet.startPanel(LayoutRects.resultPanelRect);
        drawPanel((byte) 2, true, -1);
        if (b) {
            GameMidlet.startPanel(LayoutRects.resultTitleRect);
            drawTextAnchored(8, s, 17);
            popClip();
            GameMidlet.startPanel(LayoutRects.resultListRect);
            // Only the selected absolute index, i + windowStart equal to stateValue, is drawn
            // highlighted.
            for (int i = 0; i < min2; ++i) {
                drawSlotRow(i + AppTHQpuqu.windowStart, i, i + AppTHQpuqu.windowStart == stateValue);
            }
            popClip();
            scrollIfNeeded(AppTHQpuqu.windowStart, LayoutRects.resultUpArrowRect, LayoutRects.resultDownArrowRect,
                    scrollX);
            // Kinds 2 and 3 show owned against offered counts, the offer capped at 6 skills or 3
            // items: 4 learned of 9 offered skills shows 4, separator 55, then 6.
            if (min == 2 || min == 3) {
                GameMidlet.startPanel(LayoutRects.resultCountRect);
                appendField(null);
                if (min == 2) {
                    textBuffer.append(countSetBits(activeSide.learnedSkills));
                    textBuffer.append(getString(55));
                    textBuffer.append(min(countSetBits(activeSide.skillMask), 6));
                } else {
                    textBuffer.append(countSetBits(activeSide.ownedItems));
                    textBuffer.append(getString(55));
                    textBuffer.append(min(countSetBits(activeSide.itemMask), 3));
                }
                final int textWidth;
                // Number and suffix are measured together and centred as one unit, with a 2 px gap
                // before the suffix.
                final int maxCount = (textWidth = GameMidlet.getTextWidth(8, textBuffer.toString()))
                        + GameMidlet.getTextWidth(10, getString(18));
                final int midX = (GameMidlet.cameraX >> 1) - (maxCount >> 1);
                drawText(8, textBuffer.toString(), midX, GameMidlet.clipHeight >> 1, 6);
                drawText(10, getString(18), midX + (textWidth + 2), GameMidlet.clipHeight >> 1, 6);

                popClip();
            } else if (min == 7 || min == 6) {
                GameMidlet.startPanel(LayoutRects.resultCountRect);

                final String string = getString(min == 6 ? 20 : 19);
                appendField(null).append((min == 6) ? activeSide.defense : (int) activeSide.points);

                final int textWidth2 = GameMidlet.getTextWidth(8, textBuffer.toString());
                final int tlX = (GameMidlet.cameraX >> 1) - (textWidth2 + GameMidlet.getTextWidth(10, string) >> 1);
                drawText(8, textBuffer.toString(), tlX, GameMidlet.clipHeight >> 1, 6);
                drawText(10, string, tlX + (textWidth2 + 1), GameMidlet.clipHeight >> 1, 6);

                popClip();
            }
        }
        popClip();
        drawScrollArrows(stateValue, true);
        if (isTextMode()) {
            drawSelectionBox(LayoutRects.resultBarX, scrollY, LayoutRects.resultBarWidth);
        }
    }

    /**
     * Each arrow sits at the row min(endIndex, scrollX - 1), so it follows the selection but never
     * goes below the last visible row.
     */
    private static final void drawScrollArrows(final int endIndex, final boolean b) {
        if (hasScrollbar()) {
            Graphics graphics = GameMidlet.graphics;
            final int n = LayoutRects.arrowAreaHeight >> 1;
            if (canDrawCard()) {
                setClipRect(LayoutRects.leftArrowRect,
                        0,
                        min(endIndex, scrollX - 1) * LayoutRects.slotRowHeight);

                if (b) {
                    drawTiles(graphics, 33, 0, n, 1);
                }
                popClip();
            }
            if (hasPileBelow()) {
                setClipRect(LayoutRects.rightArrowRect,
                        0,
                        min(endIndex, scrollX - 1) * LayoutRects.slotRowHeight);
                if (b) {
                    drawTiles(graphics, 33, GameMidlet.cameraX - 20, n, 0);
                }
                popClip();
            }
        }
    }

    private static final boolean isTextMode() {
        // Only states 26 and 27 count as text mode, and only then is the selection box drawn under
        // the panels.
        if (getCurrentState() != 26 && getCurrentState() != 27) {
            return false;
        }
        return true;
    }

    /**
     * languageIndex is the absolute entry and endIndex its visible row, which sets the vertical
     * offset of every clip in the row.
     */
    private static final void drawSlotRow(final int languageIndex, final int endIndex, final boolean b) {
        final Graphics graphics = GameMidlet.graphics;
        final int stringAt = GameMidlet.getLanguageIndex(languageIndex);

        setClipRect(b ? LayoutRects.selectedSlotRect : LayoutRects.slotRect, 0,
                endIndex * LayoutRects.slotRowHeight);
        if (b) {
            // The flag is read once, so the header frame and the extra highlight tile agree within
            // one draw.
            final boolean oldValue = isFlagCheck();
            drawHeader(38, oldValue ? 0 : 1, 0);
            drawDots(graphics, 0, 0, cameraX, clipHeight, 3298560);
            if (oldValue) {
                startPanel(LayoutRects.slotHighlightRect);
                drawTiles(graphics, 31, 0, 0, 3);
                popClip();
            }
        }

        // Kind 1 places its label relative to the slot origin with a custom clip; every other kind
        // uses slotLabelRect.
        if (stringAt == 1) {
            pushClip(LayoutRects.slotLabelX - LayoutRects.slotOriginX, LayoutRects.slotLabelY - LayoutRects.slotOriginY,
                    cameraX, LayoutRects.slotLabelHeight);
        } else {
            startPanel(LayoutRects.slotLabelRect);
        }
        drawTextBox(graphics, 0, 0, cameraX, clipHeight, getStringAt(languageIndex), 10, 10, 6);

        // The two pops close the label clip and the row clip opened above.
        popClip();
        popClip();
        // Kinds other than 2 and 3 end here, and only 6 and 7 first add the stat value and a note
        // prefixed with '*'.
        if (stringAt != 2 && stringAt != 3) {
            if (stringAt == 7 || stringAt == 6) {
                setClipRect(LayoutRects.slotValueRect, 0, endIndex * LayoutRects.slotRowHeight);
                appendField(null);
                textBuffer.append(activeSide.stats[languageIndex]);

                drawTextAnchored(8, textBuffer.toString(), 3);

                popClip();

                setClipRect(LayoutRects.slotNoteRect, 0, endIndex * LayoutRects.slotRowHeight);

                appendField("*");

                if (stringAt == 7) {
                    textBuffer.append(getPileSlotText(languageIndex));
                } else {
                    textBuffer.append(getPileSlot(languageIndex, activeSide.stats[languageIndex]));
                }

                drawTextAnchored(10, textBuffer.toString(), 3);

                popClip();
            }
            return;
        }
        setClipRect(LayoutRects.slotValueRect, 0, endIndex * LayoutRects.slotRowHeight);
        // Kind 2 maps the row to a skill through skillMask and shows frame 1 of the mark when that
        // skill is learned.
        if (stringAt == 2) {
            final int right = cameraX - 10;
            final int bottom = clipHeight - 10;
            final int skill = cellX(activeSide.skillMask, languageIndex, countSetBits(activeSide.skillMask), 45, true);
            drawTiles(graphics, 15, right, bottom, isBitSet(activeSide.learnedSkills, skill) ? 1 : 0);
        } else {
            final int item = cellX(activeSide.colorMask, languageIndex, 26, 26, true);
            // Kind 3 draws the mark only for items in itemMask, frame 1 when the item is equipped,
            // so other rows stay blank.
            if (isBitSet(activeSide.itemMask, item))
                drawTiles(graphics, 15, cameraX - 10, clipHeight - 10,
                        activeSide.isItemEquipped(cellX(activeSide.colorMask, languageIndex, 26, 26, true)) ? 1 : 0);
        }

        popClip();
    }

    public static final void drawHeaderPanel(final boolean b) {
        GameMidlet.startPanel(LayoutRects.headerPanelRect);
        drawPanel((byte) 1, true, -1);
        if (b) {
            final Graphics graphics = GameMidlet.graphics;
            final int stateValue;
            final int languageIndex;
            // For kind 2 the selected entry's details are drawn before the dialog text is painted.
            if ((languageIndex = GameMidlet.getLanguageIndex(stateValue = GameMidlet.getStateValue())) == 2) {
                drawPileDetail(stateValue);
            }
            final Menu activeDialog2;
            // The dialog paints inside its own rect, as set by beginMode, and its arrows are added
            // after its clip is popped.
            GameMidlet.startPanel((activeDialog2 = AppTHQpuqu.activeDialog).rect);
            activeDialog2.paint(graphics, 0, 0);
            GameMidlet.popClip();

            drawPanels();
        }
        GameMidlet.popClip();
        if (isTextMode()) {
            drawSelectionBox(LayoutRects.headerBarX, selectedIndex, LayoutRects.headerBarWidth);
        }
    }

    public static final void drawPanels() {
        // The down arrow follows hasMoreBelow and the up arrow follows Menu.atStart, the two
        // answers of isKeyAvailable.
        if (isKeyAvailable(true)) {
            drawArrow(8, LayoutRects.menuDownArrowRect, activeDialog);
        }
        if (isKeyAvailable(false)) {
            drawArrow(2, LayoutRects.menuUpArrowRect, activeDialog);
        }
    }

    public static final void drawPileDetail(final int languageIndex) {
        final Graphics graphics = GameMidlet.graphics;
        startPanel(LayoutRects.pileTitleRect);
        drawTextBox(graphics, 0, 0, cameraX, clipHeight, getStringAt(languageIndex), 8, 8, 17);
        popClip();
        startPanel(LayoutRects.pileStatsRect);
        // attackMap holds 4 bytes per skill at skill * 4 + i, so skill 3 reads entries 12 to 15,
        // one per column, each with icon frame i.
        final int skill = cellX(activeSide.skillMask, languageIndex, countSetBits(activeSide.skillMask), 45, true);
        for (int i = 0; i < 4; ++i) {
            GameMidlet.setClipRect(LayoutRects.pileStatRect, i * LayoutRects.pileStatWidth, 0);
            final int n = (clipHeight >> 1) - 3;
            appendField(null);
            textBuffer.append(attackMap[(skill << 2) + i]);
            drawTiles(GameMidlet.graphics, 37, 0, n, i);
            drawText(10, textBuffer.toString(), 9, n - 2, 20);
            popClip();
        }
        popClip();
    }

    public static final int getElapsed() {
        return GameMidlet.getFrameTime() - lastMoveTime;
    }

    public static final boolean isFlashing() {
        // Flashing lasts only the first 250 ms after lastMoveTime and only while flagCheck is set.
        if (flagCheck && getElapsed() <= 250) {
            return true;
        }
        return false;
    }

    public static final boolean isBlinkOn() {
        // Blinks in 125 ms slices during the flash: elapsed 130 gives slice 1 and is off, while
        // elapsed 250 gives slice 2 and is on.
        if (isFlashing() && (getElapsed() / 125 & 0x1) == 0x0) {
            return true;
        }
        return false;
    }

    public static final int getAnimLength() {
        // The flag also stretches the slide from 300 to 550 ms, outlasting the 250 ms flash.
        if (flagCheck) {
            return 550;
        }
        return 300;
    }

    public static final void drawTrack(final boolean b, final boolean b2, final boolean b3) {
        // b2 selects the left track and its slide width, otherwise the right one.
        final int n = b2 ? leftSlideWidth : rightSlideWidth;
        final long n3 = b2 ? LayoutRects.leftTrackRect : LayoutRects.rightTrackRect;
        final int now;
        final int n4 = (now = GameMidlet.getFrameTime()) - lastMoveTime;
        // b4 tells whether more than 400 ms have passed since the last action, which picks the
        // slide direction below.
        final boolean b4 = now - lastActionTime > 400;
        final boolean b5;
        // Progress grows linearly over the animation: if n converts to 100 px, 200 ms into a 400
        // ms slide gives 50 px, and after the slide ends it is 0.
        int n2 = (b5 = n4 <= (b ? getAnimLength() : 400))
                ? (now - lastMoveTime) * GameMidlet.toPixels(n) / (b ? getAnimLength() : 400)
                : 0;
        // While the move flash lasts, the slide progress is held at zero.
        if ((b2 && alternateMode || !b2 || !alternateMode) && isFlashing()) {
            n2 = 0;
        }
        // The smaller of the times since the last move and since the last input must exceed 500 ms
        // before the hint popup below appears.
        final int min = min(n4, now - lastInputTime);
        final int n8;
        if (b) {
            if (b5) {
                if (b3) {
                    n8 = b2 ? -n2 : n2;
                } else {
                    n8 = n;
                }
            } else {
                n8 = n;
            }
        } else if (b5) {
            if (b2) {
                n8 = b4 ? (flagU ? -n2 : n + n2) : (flagU ? n : n + n2);
            } else {
                n8 = b4 ? (flagU ? n - n2 : n2) : (flagU ? n - n2 : n);
            }
        } else {
            // Once the slide ends the track rests at 0 or at n, the left track at 0 when flagU is
            // clear and the right track at 0 when it is set.
            n8 = b2 && !flagU || !b2 && flagU ? 0 : n;
        }
        // number of items in the row
        final int n12 = b2 ? countSetBits(activeSide.learnedSkills) : countSetBits(activeState.learnedSkills);
        if (n12 > 0) {
            final int n13 = GameMidlet.rectX(n3) + n8;
            final int limit;
            if (b2) {
                // trackLimit cancels out, so the left box stays at or left of count minus the
                // track width; the right box stays at or right of count + cornerSize.
                limit = min(n13, LayoutRects.trackLimit - GameMidlet.rectWidth(n3) + count - LayoutRects.trackLimit);
            } else {
                limit = max(n13, count + cornerSize);
            }
            // The box goes just under the last row: rectY + trackY + rows * trackRowHeight - 1.
            drawSelectionBox(limit, GameMidlet.rectY(n3) + trackY + n12 * LayoutRects.trackRowHeight - 1,
                    GameMidlet.rectWidth(n3));
        }

        // Cells are drawn in a clip shifted by the slide offset and trackY, so they move with the
        // track.
        setClipRect(n3, n8, trackY);
        for (int i = 0; i < n12; ++i) {
            drawCell(i, b, b2, b3, b5, b4);
        }
        if (!b && b3) {
            setClipRect(LayoutRects.trackCursorRect, cursorRow, cursor2);
            // The cursor is hidden during the on slices of the blink, so it flickers while the
            // move flash lasts.
            if (!isBlinkOn()) {
                drawFramedBox(0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, (byte) 3);
            }
            popClip();
        }
        popClip();

        // The popup shows only with no hand, when not in b mode, after the slide, with b3 set and
        // after 500 quiet ms.
        if (!hasHand() && !b && !b5 && b3 && min > 500) {
            int arrowX = GameMidlet.rectX(n3) + n8 + (GameMidlet.rectWidth(n3) >> 1);
            if (!b2) {
                // On the right track the popup is moved one track width to the left of the track
                // centre.
                arrowX -= GameMidlet.rectWidth(n3);
            }
            int arrowY;
            // With more than 2 coins the popup sits 1/5 into the coins row, lifted by
            // cardTargetsCount; otherwise 4/5 in: rowHeight 20 and 1 coin give rectY + 20 + 16.
            if (GameMidlet.coins > 2) {
                arrowY = GameMidlet.rectY(n3) + GameMidlet.coins * LayoutRects.trackRowHeight
                        + LayoutRects.trackRowHeight * 1 / 5 - cardTargetsCount;
            } else {
                arrowY = GameMidlet.rectY(n3) + GameMidlet.coins * LayoutRects.trackRowHeight
                        + (LayoutRects.trackRowHeight << 2) / 5;
            }
            // seedValue is used as the packed rectangle for the popup clip.
            setClipRect(AppTHQpuqu.seedValue, arrowX, arrowY + trackY);
            drawPanel((byte) 1, true, -1);
            AppTHQpuqu.activeDialog.paint(GameMidlet.graphics, 0, 0);
            popClip();
        }
    }

    /**
     * Uses the same three-piece frame as the item rows, a middle strip clipped 7 px in from each
     * side between two caps, with b picking the highlighted frames.
     */
    public static final void drawScrollbarPanel(final boolean b) {
        final Graphics graphics = GameMidlet.graphics;
        pushClip(7, 0, GameMidlet.cameraX - 14, GameMidlet.clipHeight);
        drawHeader(30, b ? 1 : 0, 0);
        GameMidlet.popClip();
        drawTiles(graphics, 29, 0, 0, b ? 2 : 0);
        drawTiles(graphics, 29, GameMidlet.cameraX - 7, 0, b ? 3 : 1);
    }
}
