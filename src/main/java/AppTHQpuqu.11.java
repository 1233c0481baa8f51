/*
 * Draws the game's screens and board, and keeps the UI timing state behind them in static fields
 * shared across calls. Screen entry points such as drawMenuScreen or drawPromptScreen draw either
 * the board or a titled background, then let checkPageTransition decide whether content may be
 * drawn. While a captured page is still animating, that check replays the menu instead. Page
 * transitions work by copying the visible list into the page arrays with capturePage, then timing
 * slide and incoming phases against pageTransitionStart, with updatePageTransition moving between
 * phases. Selection changes are detected against lastSelection and stored as a direction bitmask
 * plus a timestamp. The board path draws its layers, the cursor with its arrows and a pool of
 * rising floating texts, and app properties configure an optional external game link.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends GameMidlet {
    public static int clipX;
    public static int clipY;
    public static int clipAreaWidth;
    public static int sideRange;
    public static long messageTime;
    public static int boardMargin;
    public static long boardRect;
    public static int cornerSize;
    public static int selectedIndex;
    public static int boardSpacing;
    public static int count;
    public static int cursorY2;
    public static long borderImage;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int pageSize;
    public static int viewX;
    public static int viewWidth;
    public static int viewY;
    public static int viewHeight;
    public static int titleY;
    public static int titleHeight;
    public static int softKeyY;
    public static int slideDistance;
    public static int softKeyHeight;
    public static int iconSize;
    public static int textMargin;
    public static int clipAreaHeight;
    public static long headerRect;
    public static int headerRowOffset;
    /**
     * Shared scratch buffer, reused by getLinkResultText after resetText, so any string built here
     * is only valid until the next builder call.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static boolean showHints;
    public static String[] floatingTexts;
    /**
     * Per-text records read by drawBoard: [0] start tick, [1] lifetime in ticks, [2] font, [3]
     * centre x, [4] fixed-point y, [5] zero when the text should count toward floatingTextBottom.
     */
    public static int[][] floatingTextData;
    /**
     * Number of live entries at the front of floatingTexts and floatingTextData; drawBoard shrinks
     * it as texts expire.
     */
    public static int floatingTextCount;
    public static int floatingTextBottom;
    /**
     * Tick of the last drawBoard pass, compared with frameClock.ticks so texts only rise once per
     * new tick even if the board is drawn several times.
     */
    public static int floatingTextTick;
    public static int floatingTextLayer;
    public static int fromSlot;
    public static int currentCell;
    public static long baseTime2;
    public static int cursorMoveTime;
    public static int cursorMoveDirection;
    public static int mapIndex;
    public static byte activePlayer;
    public static int[][] aiTables;
    public static FontCache frameClock;
    public static boolean cursorLocked;
    public static boolean gameOver;
    public static boolean cursorHidden;
    public static int cursorFrame;
    public static byte[] moveBuffer;
    public static GameUnit activeUnit;
    public static long lastMoveTime;
    public static byte[] boardState;
    public static int[] stepOffsets;
    public static long pauseTime;
    public static long pauseDuration;
    public static boolean soundOn;
    public static boolean vibrationOn;
    private static int timerStart;
    private static int timerReset;
    public static int firstVisibleItem;
    public static boolean contentHidden;
    public static boolean listLocked;
    public static boolean listDirty;
    public static int lastSelection;
    /**
     * Time of the last selection change, used by getSelectionAge; markSelectionChange leaves it
     * unchanged when asked to keep the time.
     */
    public static int selectionTime;
    /**
     * Bitmask of the last move direction: 1 and 4 for vertical moves, 8 and 2 for horizontal ones,
     * tested with hasScrollDirection.
     */
    public static int scrollDirection;
    /**
     * One-shot flag consumed by checkSelectionChanged so the next detected change keeps the
     * previous selectionTime.
     */
    public static boolean keepSelectionTime;
    public static boolean menuDetailed;
    public static boolean menuFlat;
    public static boolean drawingDialog;
    /**
     * Last value given to setSoftKeyState, kept so feedback only plays on the 0 to 1 change.
     */
    public static int softKeyState;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    /**
     * Result of the last platformRequest; stays at its previous value if the request throws.
     */
    private static boolean gameLinkOpened;
    public static boolean pageTransition;
    public static boolean pageSliding;
    public static boolean pageIncoming;
    /**
     * Snapshot of the visible list taken by capturePage; these arrays are sized by pageSize in
     * allocatePageCache, which must run first.
     */
    public static String[] pageLabels;
    public static int[] pageValues;
    public static int pageItemCount;
    public static int pageSelection;
    /**
     * Per-row x offsets written by computeRowOffset and read back by getRowOffset.
     */
    public static int[] pageOffsets;
    public static int pageTop;
    public static int pageHeight;
    public static int pageFirstItem;
    /**
     * Game time when the current transition phase started; every page timing check measures from
     * it.
     */
    public static int pageTransitionStart;
    public static byte pendingAction;

    /**
     * Draws the message panel. The text box is drawn first, then the panel background is built
     * from two overlapping fills that leave 7-pixel squares at the corners. Those squares are then
     * filled by four frames of the same image. Text or menu content appears only once the elapsed
     * percentage passes 500, and the scroll arrows appear when the menu can page or is blinking.
     * With hideText and fullScreen both set, nothing is drawn.
     */
    public static final void drawPanel(boolean hideText, boolean showIcon, boolean iconAccept, boolean fullScreen) {
        if (hideText && fullScreen) {
            return;
        }
        String text = null;
        if (!hideText) {
            // The text is fetched again in the full-screen branch below, because the zoomed text
            // path needs it even when hideText skipped this block.
            text = getMessageText();
            drawTextBox(fullScreen ? LayoutRects.fullMessageRect : LayoutRects.messageRect, 0, 0, text, true, true);
        }
        Graphics graphics = GameMidlet.graphics;
        if (fullScreen) {
            text = getMessageText();
            if (isZoomed()) {
                setViewport(-viewX, -viewY, viewWidth, viewHeight);
            } else {
                GameMidlet.pushClip(LayoutRects.fullPanelRect);
            }
        } else {
            GameMidlet.pushClip(LayoutRects.panelRect);
        }
        // One fill is inset 7 pixels horizontally and another 7 pixels vertically, so together
        // they cover everything except the four 7x7 corners drawn next.
        drawPalette(7, 0, GameMidlet.clipWidth - 14, GameMidlet.clipHeight, 0xFFFFFF, 2234151, (byte) 3);
        drawPalette(0, 7, GameMidlet.clipWidth, GameMidlet.clipHeight - 14, 0xFFFFFF, 2234151, (byte) 12);
        // panel corners
        GameMidlet.drawImageFrame(graphics, 61, 0, 0, 0);
        GameMidlet.drawImageFrame(graphics, 61, 0, GameMidlet.clipHeight - 7, 1);
        GameMidlet.drawImageFrame(graphics, 61, GameMidlet.clipWidth - 7, GameMidlet.clipHeight - 7, 2);
        GameMidlet.drawImageFrame(graphics, 61, GameMidlet.clipWidth - 7, 0, 3);
        GameMidlet.popClip();
        Menu menu = GameMidlet.getCurrentEntry();
        // The timer is updated before the elapsed checks below, so they see the current frame.
        updateTimer();
        if (!hideText) {
            // Content is held back until the opening animation is more than half done (500 on the
            // elapsed scale), so text does not appear on a panel that is still growing.
            if (GameMidlet.getElapsedPercent() > 500) {
                if (!isZoomed() && menu != null) {
                    GameMidlet.pushClip(fullScreen ? LayoutRects.fullMessageRect : LayoutRects.messageRect);
                    menu.draw(GameMidlet.graphics, 0, 0);
                    GameMidlet.popClip();
                } else {
                    // The zoomed or menu-less path clears the viewport before drawing the plain
                    // text, and the popClip after it balances the clip pushed above.
                    setViewport(0, 0, 0, 0);
                    GameMidlet.drawTextInBox(GameMidlet.graphics, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, text, 0, 0, 3);
                    GameMidlet.popClip();
                }
            }
            if (showIcon) {
                GameMidlet.pushClipAt(iconAccept ? LayoutRects.acceptIconRect : LayoutRects.cancelIconRect, 0, 0);
                GameMidlet.drawImageFrame(graphics, 60, 0, 0, iconAccept ? 0 : 1);
                GameMidlet.popClip();
            }
        } else {
            // With no text shown, the second timer is restarted so it starts from zero when text
            // next appears.
            resetTimer2();
        }
        if (!isZoomed() && menu != null) {
            int offsetX = 0;
            int offsetY = 0;
            int frame = 0;
            // The up arrow blinks only after the elapsed value reaches 800, so it stays steady
            // during the panel's opening.
            int upperBlink = isArrowBlinking(true, 200) && GameMidlet.getElapsedPercent() >= 800 ? 1 : 0;
            boolean lowerBlink = isArrowBlinking(false, 200);
            int upperFrame = upperBlink != 0 ? 1 : 0;
            // Frame 1 of image 65 is the highlighted up arrow and frame 0 the plain one; the down
            // arrow uses frames 2 and 3 the same way.
            if (Menu.hasPrevious() || upperFrame != 0) {
                GameMidlet.pushClip(fullScreen ? LayoutRects.fullUpArrowRect : LayoutRects.upArrowRect);
                GameMidlet.drawImageFrame(graphics, 65, 0, 0, upperFrame);
                GameMidlet.popClip();
            }
            int lowerFrame = lowerBlink ? 1 : 0;
            if (Menu.hasNext || lowerFrame != 0) {
                GameMidlet.pushClip(fullScreen ? LayoutRects.fullDownArrowRect : LayoutRects.downArrowRect);
                GameMidlet.drawImageFrame(graphics, 65, 0, 0, 2 + lowerFrame);
                GameMidlet.popClip();
            }
        }
    }

    /**
     * Draws the status bar inside the full-screen or normal status rectangle; the push and pop
     * keep the clip stack balanced.
     */
    private static final void drawStatus(boolean fullScreen, boolean detailed) {
        GameMidlet.pushClip(fullScreen ? LayoutRects.fullStatusRect : LayoutRects.statusRect);
        drawStatusBar(detailed);
        GameMidlet.popClip();
    }

    private static final void drawCaption(boolean fullScreen, boolean detailed) {
        // The caption is skipped entirely on screens 116 pixels tall or less.
        if (ScreenSize.height > 116) {
            GameMidlet.pushClip(fullScreen ? LayoutRects.fullCaptionRect : LayoutRects.captionRect);
            String status = getStatus(detailed);
            GameMidlet.drawTextInBox(GameMidlet.graphics, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, status, 8, 8, 17);
            GameMidlet.popClip();
        }
    }

    /**
     * Returns a quarter of sideRange, negated when the active unit's column limit falls in the
     * left half. For example, with sideRange 200 the offset is 50, and it becomes -50 when
     * computeLimit returns less than 100.
     */
    public static final int getSideOffset() {
        int offset = AppTHQpuqu.sideRange >> 2;
        offset *= computeLimit(AppTHQpuqu.activeUnit.column, false) < (AppTHQpuqu.sideRange >> 1) ? -1 : 1;

        return offset;
    }

    /**
     * Moves the selection one step, horizontally on screen 73 and vertically elsewhere, and
     * records which way it went. A wrap from the last item to the first counts as forward and a
     * wrap from the first to the last counts as back. With two items, landing on item 0 counts as
     * back. Feedback plays whenever the selection lands on either end.
     */
    public static void cycleSelection() {
        int pending = 0;
        boolean horizontal = GameMidlet.getScreenId() == 73;
        int itemCount = GameMidlet.getItemCount();

        int current = GameMidlet.getSelectedIndex();
        int next = horizontal ? GameMidlet.moveIndexHorizontal(current, itemCount, false) : GameMidlet.moveIndexVertical(current, itemCount, false);
        if (current != next) {
            int wrapped = 0;
            int movedBack;
            if (itemCount == 2) {
                movedBack = next == 0 ? 1 : 0;
            } else {
                // Example with 5 items: 0 to 4 counts as back (1), even though 4 is greater; 4 to
                // 0 counts as forward (0), because the wrap clause matches; 2 to 1 counts as back.
                movedBack = current <= next && (current != 0 || next != itemCount - 1) || next == 0 && current == itemCount - 1 ? 0 : 1;
            }

            if (next == 0 || next == itemCount - 1) {
                GameMidlet.playFeedback(true);
            }

            // In vertical lists the selection time is kept when the current index equals the item
            // limit, so that timing is not restarted there.
            boolean keepTime = !horizontal && GameMidlet.getSelectedIndex() == getItemLimit();
            if (horizontal) {
                markSelectionChange(movedBack != 0 ? 8 : 2, keepTime);
            } else {
                markSelectionChange(movedBack != 0 ? 1 : 4, keepTime);
            }

            // In selection mode 0 the item is selected outright; other modes only move the focus.
            if (GameMidlet.getSelectionMode() == 0) {
                GameMidlet.selectItem(next);
                return;
            }
            GameMidlet.focusItem(next);
        }
    }

    /**
     * Detects a selection change made elsewhere by comparing with lastSelection, and records it
     * with the same wrap rules as cycleSelection. It returns true only when a change was found, so
     * callers may run it every frame.
     */
    public static final boolean checkSelectionChanged() {
        int selection;
        if ((selection = GameMidlet.getSelectedIndex()) != lastSelection) {
            int pending = 0;
            int itemCount;
            int movedUp;
            if ((itemCount = GameMidlet.getItemCount()) == 2) {
                movedUp = selection == 0 ? 1 : 0;
            } else {
                movedUp = lastSelection <= selection && (lastSelection != 0 || selection != itemCount - 1) || selection == 0 && lastSelection == itemCount - 1 ? 0 : 1;
            }

            // The time is kept if a caller set keepSelectionTime or the selection is within one of
            // the item limit. The flag is then cleared, so it affects only this one change.
            markSelectionChange(movedUp != 0 ? 1 : 4, keepSelectionTime || GameMidlet.getSelectedIndex() >= getItemLimit() - 1);
            keepSelectionTime = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the direction bits and the current index; passing keepTime leaves selectionTime
     * alone.
     */
    public static final void markSelectionChange(int direction, boolean keepTime) {
        AppTHQpuqu.scrollDirection = direction;
        lastSelection = GameMidlet.getSelectedIndex();
        if (!keepTime) {
            selectionTime = GameMidlet.getTime();
        }
    }

    /**
     * True when any bit of direction is set in the last recorded scrollDirection, so 5 matches any
     * vertical move.
     */
    public static final boolean hasScrollDirection(int direction) {
        if ((scrollDirection & direction) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The background, title and soft keys are drawn in this order, so later layers cover earlier
     * ones.
     */
    public static final void drawScreen(String title, boolean dimmed) {
        drawBackground(dimmed);
        drawTitle(title);
        drawSoftKeys();
    }

    /**
     * checkPageTransition runs first, so a running transition replays the menu even when content
     * is hidden.
     */
    public static boolean canDrawContent() {
        return checkPageTransition() && !contentHidden;
    }

    /**
     * Returns Integer.MAX_VALUE until the elapsed value passes 600. Before then every selection
     * looks arbitrarily old.
     */
    public static final int getSelectionAge() {
        if (GameMidlet.getElapsedPercent() <= 600) {
            return Integer.MAX_VALUE;
        } else {
            return GameMidlet.getTime() - selectionTime;
        }
    }

    public static final void drawTitledScreen() {
        checkSelectionChanged();
        drawScreen(GameMidlet.getText(13), false);
        if (canDrawContent()) {
            drawTitledContent();
        }

    }

    public static final void drawPlainScreen() {
        drawScreen(null, false);
        if (canDrawContent()) {
            drawPlainContent();
        }

    }

    /**
     * Stores flat and detailed so checkPageTransition can redraw the same menu layout during a
     * transition. The menu is drawn when content is shown and nothing is animating, or when bit 4
     * of the active mask forces it.
     */
    public static final void drawMenuScreen(String title, boolean overBoard, boolean detailed, boolean flat, boolean dimmed) {
        checkSelectionChanged();
        menuFlat = flat;
        menuDetailed = detailed;
        if (overBoard) {
            drawBoard(true);
        } else {
            drawScreen(title, dimmed);
        }

        if (!contentHidden && !isAnimating() || (GameMidlet.getActiveMask() & 4) != 0) {
            drawMenu(flat, detailed);
        }

    }

    public static final void drawMessageScreen(String title, String message, boolean headerOnly, boolean dimmed) {
        checkSelectionChanged();
        if (headerOnly) {
            drawHeader(true);
            drawTitle(title);
        } else {
            drawScreen(title, dimmed);
        }

        if (canDrawContent()) {
            drawMessage(message, true);
            drawMessageFrame(true);
        }

        drawSoftKeys();
    }

    public static final void drawSimpleScreen(String title, boolean overBoard, boolean dimmed) {
        if (overBoard) {
            drawBoard(true);
        } else {
            drawScreen(title, dimmed);
        }

        // Only the transition check runs here; when it is not running, it also clears the
        // transition flag.
        checkPageTransition();
    }

    public static final void drawPromptScreen(String title, boolean overBoard, byte promptType, boolean promptFlag, int promptValue, boolean dimmed) {
        // The background is redrawn only when a full redraw is needed, so prompts layered on an
        // existing frame are not wiped.
        if (needsFullRedraw()) {
            if (overBoard) {
                drawBoard(true);
            } else {
                drawScreen(title, dimmed);
            }
        }

        if (canDrawContent()) {
            drawPrompt(getMessageText(), promptType, promptFlag, promptValue);
        }

    }

    public static final void drawTextPromptScreen(String title, String prompt, boolean overBoard, boolean promptFlag, byte promptType, boolean dimmed) {
        if (needsFullRedraw()) {
            if (overBoard) {
                drawBoard(true);
            } else {
                drawScreen(title, dimmed);
            }
        }

        checkPageTransition();
        // When prompt is null, the current message text is shown instead.
        if (!isAnimating()) {
            if (prompt != null) {
                drawPrompt(prompt, promptType, promptFlag, 0);
            } else {
                drawPrompt(getMessageText(), promptType, promptFlag, 0);
            }
        }

    }

    /**
     * drawingDialog stays true only while this call draws, so code reached from here can tell it
     * is drawing inside a dialog.
     */
    public static final void drawDialogScreen(String text, boolean redraw, boolean overBoard, boolean dimmed) {
        drawingDialog = true;
        if (redraw) {
            if (needsFullRedraw()) {
                if (overBoard) {
                    drawBoard(true);
                } else {
                    drawScreen((String) null, dimmed);
                }

                // Soft keys switch to state 1 once the elapsed value passes 150.
                setSoftKeyState(GameMidlet.getElapsedPercent() > 150 ? 1 : 0);
            }
        } else {
            // Without redraw, only the render mode is reset before the text is drawn over the
            // existing frame.
            GameMidlet.setRenderMode(0);
        }

        drawDialogText(text);
        drawingDialog = false;
    }

    /**
     * Feedback plays only on the change from 0 to 1; the strip frame given by state is drawn every
     * call.
     */
    public static final void setSoftKeyState(int state) {
        if (AppTHQpuqu.softKeyState == 0 && state == 1) {
            GameMidlet.playFeedback(true);
        }

        AppTHQpuqu.softKeyState = state;
        drawStrip(62, state, 0);
    }

    public static final void drawBoardScreen(boolean overlay, boolean dimmed) {
        drawScreen((String) null, dimmed);
        // Soft keys are shown either after 150 on the elapsed scale or at once when no intro is
        // running.
        setSoftKeyState(GameMidlet.getElapsedPercent() > 150 || !isIntroRunning() ? 1 : 0);
        drawBoardOverlay(overlay);
        drawSoftKeys();
    }

    /**
     * Draws the board screen. It draws the header and board layers, then the floating texts in
     * draw pass 0, then ends in pass 1 with the transition check, the closing panel and the soft
     * keys. Expired floating texts are removed during the same loop that draws them.
     */
    public static final void drawBoard(boolean overlay) {
        drawHeader(true);
        drawBoardLayers(overlay);
        Board.setDrawPass(0);
        floatingTextLayer = 0;
        Graphics graphics = GameMidlet.graphics;
        GameMidlet.pushClipAt(boardRect, 0, 0);
        // Read once, so every text in this pass uses the same tick for both rising and expiry.
        int now = frameClock.ticks;
        floatingTextBottom = 0;
        for (int index = 0; index < floatingTextCount; index++) {
            int[] data = floatingTextData[index];
            // texts rise once per new frame
            if (now != floatingTextTick) {
                // Moves the text up by 8192 fixed-point units; fromFixed below turns the result
                // into pixels.
                data[4] -= 8192;
            }
            int textY = GameMidlet.fromFixed(data[4]);
            if (data[5] == 0) {
                // floatingTextBottom ends as the lowest bottom edge of the texts whose flag [5] is
                // zero.
                floatingTextBottom = GameMidlet.max(floatingTextBottom, textY + GameMidlet.fontHeight(data[2]));
            }
            // A text is drawn while its age is within its lifetime and its top is still on the
            // board; otherwise it is dropped.
            if (now - data[0] <= data[1] && textY >= 0) {
                int font;
                int width = GameMidlet.textWidth(font = data[2], floatingTexts[index]);
                // Texts are centred on data[3]. Texts nearly as wide as the clip use anchor bit 1
                // in place of 4.
                GameMidlet.drawTextInBox(graphics, data[3] - (width >> 1), textY, GameMidlet.clipWidth, GameMidlet.clipHeight, floatingTexts[index], font, font, 0x10 | (width >= GameMidlet.clipWidth - 2 ? 1 : 4));
            } else {
                // expired: move the last text into this slot
                int slot = index;
                floatingTextCount--;
                int moved;
                // When more than one text remains after the decrement, the last record is copied
                // into this slot and the old tail's timing fields are cleared. The index then
                // steps back, so the moved text is drawn in this same pass.
                if (floatingTextCount > 1) {
                    floatingTexts[slot] = floatingTexts[floatingTextCount];
                    for (int field = 0; field < 6; field++) {
                        floatingTextData[slot][field] = floatingTextData[floatingTextCount][field];
                    }
                    floatingTextData[floatingTextCount][1] = 0;
                    floatingTextData[floatingTextCount][0] = 0;
                    moved = 1;
                } else {
                    moved = 0;
                }
                if (moved != 0) {
                    index--;
                }
            }
        }

        floatingTextTick = now;
        GameMidlet.popClip();
        Board.setDrawPass(1);
        checkPageTransition();
        // The closing panel is drawn without text only when an animation is running and reports
        // that it is done.
        if (isAnimating() && isAnimationDone()) {
            setSoftKeyState(1);
            drawPanel(true, false, false, true);
        }

        drawSoftKeys();
    }

    /**
     * Draws the scrolling header strip, once over the clip area when withBackground is set and
     * once in the header rectangle. Frame 1 shows for 300 ticks after mapIndex on player 0's turn,
     * frame 0 after that, and frame 2 on the other player's turn. Screens 26 and 27 always use
     * frame 0.
     */
    public static final void drawHeader(boolean withBackground) {
        int frame = activePlayer == 0 ? (frameClock.ticks - mapIndex <= 300 ? 1 : 0) : 2;
        if (GameMidlet.getScreenId() == 26 || GameMidlet.getScreenId() == 27) {
            frame = 0;
        }

        int pending = 0;
        // The scroll value cycles from 0 down to -23 as frames advance, then jumps back to 0, so a
        // pattern 24 pixels wide appears to move seamlessly.
        int scroll = -(GameMidlet.frameCounter % 24);
        if (withBackground) {
            GameMidlet.pushClipRect(AppTHQpuqu.clipX, AppTHQpuqu.clipY, AppTHQpuqu.clipAreaWidth, AppTHQpuqu.clipAreaHeight);
            drawStrip(36, frame, scroll);
            GameMidlet.popClip();
        }

        GameMidlet.pushClip(AppTHQpuqu.headerRect);
        drawStrip(36, frame, headerRowOffset + scroll);
        GameMidlet.popClip();
    }

    public final String getModeName() {
        // modeIndex 0 and 1 map to their own text ids; any other value uses 131.
        int textId = GameMidlet.modeIndex == 0 ? 133 : (GameMidlet.modeIndex == 1 ? 132 : 131);
        return GameMidlet.getText(textId);
    }

    /**
     * Reads the link settings from the application properties. Only the exact value "TRUE" enables
     * the link, and the URL and name properties are looked up with the current language code as a
     * suffix. The name is set only when its property exists, so a missing name keeps any earlier
     * value.
     */
    public static final void loadGameLink() {
        String enabled;
        if ((enabled = ((MIDlet) GameMidlet.app).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            AppTHQpuqu.gameLinkEnabled = true;
            String language = GameMidlet.getLanguageCode();
            AppTHQpuqu.gameLinkUrl = ((MIDlet) GameMidlet.app).getAppProperty("GameUrl-" + language);
            String linkName;
            if ((linkName = ((MIDlet) GameMidlet.app).getAppProperty("GameLinkName-" + language)) != null) {
                AppTHQpuqu.gameLinkName = GameMidlet.formatLinkName(linkName);
            }
        } else {
            AppTHQpuqu.gameLinkEnabled = false;
        }

    }

    public static final int getExtraHeight() {
        return 0;
    }

    public static boolean isGameLinkEnabled() {
        return AppTHQpuqu.gameLinkEnabled;
    }

    /**
     * A failed request is ignored; gameLinkOpened then keeps its last value, which
     * getLinkResultText reports.
     */
    public final void openGameLink() {
        try {
            AppTHQpuqu.gameLinkOpened = ((MIDlet) this).platformRequest(AppTHQpuqu.gameLinkUrl);
        } catch (Exception ignored) {
        }

    }

    public static void quitGame() {
        GameMidlet.shutdown();
    }

    public final void onLinkDone() {
        returnFromLink();
    }

    /**
     * Builds the result message in the shared textBuffer, choosing text 611 when the request
     * succeeded and 610 otherwise, and puts the URL in argument 0.
     */
    public final String getLinkResultText() {
        resetText(null);
        if (AppTHQpuqu.gameLinkOpened) {
            textBuffer.append(GameMidlet.getText(611));
        } else {
            textBuffer.append(GameMidlet.getText(610));
        }

        GameMidlet.replaceArgument(textBuffer, 0, AppTHQpuqu.gameLinkUrl);
        return textBuffer.toString();
    }

    /**
     * Must run before capturePage, since capture and computeRowOffset index these arrays up to
     * pageSize.
     */
    public static final void allocatePageCache() {
        AppTHQpuqu.pageLabels = new String[AppTHQpuqu.pageSize];
        AppTHQpuqu.pageOffsets = new int[AppTHQpuqu.pageSize];
        AppTHQpuqu.pageValues = new int[AppTHQpuqu.pageSize];
    }

    /**
     * The list takes input only when it is not locked and no page transition is still inside its
     * time window.
     */
    public static boolean isListIdle() {
        return !AppTHQpuqu.listLocked && !isPageTransitionRunning();
    }

    /**
     * Copies the visible rows (at most pageSize, starting at firstVisibleItem) plus the selection
     * and list geometry, then starts a sliding transition clock. For example, with 12 items and
     * pageSize 5, items firstVisibleItem to firstVisibleItem+4 are copied. pageTop and pageHeight
     * are taken before the flags are cleared anywhere, so later captured draws can reuse them.
     */
    public static void capturePage() {
        AppTHQpuqu.pageSliding = true;
        AppTHQpuqu.pageTransition = true;
        AppTHQpuqu.pageItemCount = GameMidlet.min(GameMidlet.getItemCount(), AppTHQpuqu.pageSize);
        AppTHQpuqu.pageSelection = GameMidlet.getSelectedIndex();

        for (int index = 0; index < AppTHQpuqu.pageItemCount; ++index) {
            AppTHQpuqu.pageLabels[index] = GameMidlet.getItemLabel(AppTHQpuqu.firstVisibleItem + index);
            AppTHQpuqu.pageValues[index] = GameMidlet.getItemValue(AppTHQpuqu.firstVisibleItem + index);
        }

        AppTHQpuqu.pageFirstItem = AppTHQpuqu.firstVisibleItem;
        AppTHQpuqu.pageTop = getListTop(AppTHQpuqu.menuFlat, false);
        AppTHQpuqu.pageHeight = getListHeight(AppTHQpuqu.pageItemCount, false);
        AppTHQpuqu.pageTransitionStart = GameMidlet.getTime();
    }

    /**
     * Same capture but without the slide, so the transition runs for the short 250 duration.
     */
    public final void captureStillPage() {
        capturePage();
        AppTHQpuqu.pageSliding = false;
    }

    public final void captureAndRefresh() {
        captureStillPage();
        AppTHQpuqu app = GameMidlet.app;
        refreshList();
    }

    /**
     * Marks the new page to animate in. The clock restarts only if no transition is running;
     * otherwise updatePageTransition restarts it when the outgoing phase ends.
     */
    public static void startPageIncoming() {
        AppTHQpuqu.pageIncoming = true;
        if (!isPageTransitionRunning()) {
            AppTHQpuqu.pageTransitionStart = GameMidlet.getTime();
        }

    }

    public final void captureSlidingPage() {
        capturePage();
        startPageIncoming();
    }

    public final void captureIncomingPage() {
        captureSlidingPage();
        AppTHQpuqu.pageSliding = false;
    }

    public static void cancelPageTransition() {
        stopPageTransition();
    }

    public static final void stopPageTransition() {
        AppTHQpuqu.pageTransition = false;
    }

    public static final int getPageTransitionTime() {
        return GameMidlet.getTime() - AppTHQpuqu.pageTransitionStart;
    }

    public static final boolean isPageSliding() {
        // The slide phase covers the first 300 time units of a sliding transition.
        return AppTHQpuqu.pageSliding && getPageTransitionTime() <= 300;
    }

    public static final boolean isPageSlideStarting() {
        return AppTHQpuqu.pageSliding && getPageTransitionTime() <= 130;
    }

    public static final boolean isPageTransitionRunning() {
        // Running means the flag is set and the time is still within 550 for a sliding transition
        // or 250 otherwise.
        return AppTHQpuqu.pageTransition && getPageTransitionTime() <= getPageTransitionDuration();
    }

    public static final int getPageValue(int index) {
        // Indexes at or past the item limit read as 0, not from the snapshot.
        return index >= getItemLimit() ? 0 : AppTHQpuqu.pageValues[index];
    }

    public static final boolean isPageIncoming() {
        // The incoming phase lasts 250 time units and only starts once the outgoing transition
        // flag has been cleared.
        return !AppTHQpuqu.pageTransition && AppTHQpuqu.pageIncoming && getPageTransitionTime() <= 250;
    }

    public static final int getPageTransitionDuration() {
        return AppTHQpuqu.pageSliding ? 550 : 250;
    }

    /**
     * Advances the phases. When the outgoing phase times out, it clears both flags and, if a page
     * is coming in, restarts the clock so the 250-unit incoming phase begins. When the incoming
     * phase times out, it clears pageIncoming.
     */
    public static final void updatePageTransition() {
        if (AppTHQpuqu.pageTransition && getPageTransitionTime() > getPageTransitionDuration()) {
            AppTHQpuqu.pageTransition = false;
            AppTHQpuqu.pageSliding = false;
            if (AppTHQpuqu.pageIncoming) {
                AppTHQpuqu.pageTransitionStart = GameMidlet.getTime();
                return;
            }
        } else if (!AppTHQpuqu.pageTransition && AppTHQpuqu.pageIncoming && getPageTransitionTime() > 250) {
            AppTHQpuqu.pageIncoming = false;
        }
    }

    public static final int getListTop(boolean flat, boolean useCaptured) {
        // Flat menus start at 0; others start at listTop minus listMargin, unless a captured or
        // scrollable top replaces it.
        int top = flat ? 0 : LayoutRects.listTop - LayoutRects.listMargin;
        if (useCaptured) {
            top = AppTHQpuqu.pageTop;
        } else if (isListScrollable()) {
            top = getListScrollY();
        }

        return top;
    }

    /**
     * Height stays 0 unless it is taken from the snapshot or the list is scrollable.
     */
    public static final int getListHeight(int rows, boolean useCaptured) {
        int height = 0;
        if (useCaptured) {
            height = AppTHQpuqu.pageHeight;
        } else if (isListScrollable()) {
            height = getRowsHeight(rows) + LayoutRects.listPadding;
        }

        return height;
    }

    /**
     * Computes a row's horizontal slide offset from the transition time and stores it for
     * getRowOffset. Incoming rows ease in: the angle falls from 90 to 0 over 250 units, so at time
     * 125 it is (250-125)*90/250 = 45. Outgoing rows ease out, the angle rising from 0 to 90 over
     * the duration, but only after the slide phase. reversed flips the side.
     */
    public static final int computeRowOffset(int row, int base, boolean incoming, boolean outgoing, boolean reversed) {
        int offset = base;
        if (incoming) {
            offset += GameMidlet.scaledSine((250 - GameMidlet.min(getPageTransitionTime(), 250)) * 90 / 250, slideDistance) * (reversed ? -1 : 1);
        } else if (outgoing && !isPageSliding()) {
            offset += GameMidlet.scaledSine(GameMidlet.min(getPageTransitionTime(), getPageTransitionDuration()) * 90 / getPageTransitionDuration(), slideDistance) * (reversed ? -1 : 1);
        }

        // row must be below pageSize, because pageOffsets was allocated with that length.
        AppTHQpuqu.pageOffsets[row] = offset;
        return offset;
    }

    public static final int getRowOffset(int row) {
        return AppTHQpuqu.pageOffsets[row];
    }

    public static final int getEndRowY(boolean useCaptured, int row) {
        return useCaptured ? getRowY(getItemLimit()) : getRowY(getItemLimit());
    }

    public static final int resolveItemCount(int itemCount, boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageItemCount : itemCount;
    }

    public static final int getShownSelection() {
        return isPageSliding() ? pageSelection : GameMidlet.getSelectedIndex();
    }

    public static final int getShownValue(int index, boolean useCaptured) {
        return useCaptured ? getPageValue(index) : GameMidlet.getItemValue(index);
    }

    public static final int getShownCount(boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageItemCount : GameMidlet.getItemCount();
    }

    public static final String getShownLabel(int item, int row, boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageLabels[row] : GameMidlet.getItemLabel(item);
    }

    /**
     * While a transition runs, it redraws the menu with the stored flat and detailed settings,
     * plays feedback and returns false so callers skip their content. Otherwise it clears the
     * transition flag and returns true.
     */
    public static final boolean checkPageTransition() {
        if (isPageTransitionRunning()) {
            drawMenu(AppTHQpuqu.menuFlat, AppTHQpuqu.menuDetailed);
            GameMidlet.playFeedback(true);
            return false;
        } else {
            AppTHQpuqu.pageTransition = false;
            return true;
        }
    }

    public static void advanceAfterTimeout() {
        // Requests screen 69 once the elapsed value exceeds 3000; it has no effect before that, so
        // it can be called every frame.
        if (GameMidlet.getElapsedPercent() > 3000) {
            GameMidlet.requestScreen(69);
        }

    }

    public static void advanceAfterDelay() {
        // Same request as advanceAfterTimeout but triggered at 1550.
        if (GameMidlet.getElapsedPercent() >= 1550) {
            GameMidlet.requestScreen(69);
        }

    }

    /**
     * The drawing order depends on LayoutRects.swapped. Without it, pieces go first and the base
     * is drawn over them; with it, layer 2 is drawn first and pieces go last, above the
     * highlights, cursor, effects and overlays.
     */
    public static final void drawBoardLayers(boolean overlay) {
        if (!LayoutRects.swapped) {
            drawPieces();
        }

        if (!LayoutRects.swapped) {
            drawBoardBase();
        } else {
            drawBoardLayer(2);
        }

        drawHighlights(true, false);
        drawCursor();
        drawEffects();
        drawOverlays(overlay);
        if (LayoutRects.swapped) {
            drawPieces();
        }

        // The game-over text is drawn last so it stays above every board layer.
        if (gameOver) {
            GameMidlet.pushClipAt(AppTHQpuqu.boardRect, 0, 0);
            GameMidlet.drawCenteredText(8, GameMidlet.getText(2), 3);
            GameMidlet.popClip();
        }

    }

    /**
     * Draws the tiles, then paints 6x6 black squares at the four corners of the border clip before
     * drawing the border over them. Last it draws a grid over the board clip.
     */
    public static final void drawBoardFrame() {
        Graphics graphics = GameMidlet.graphics;
        drawTiles(count, cursorY2 + AppTHQpuqu.selectedIndex - 1, cornerSize);
        GameMidlet.pushClipAt(AppTHQpuqu.borderImage, 0, 0);
        graphics.setColor(0);
        GameMidlet.fillRect(graphics, 0, 0, 6, 6);
        GameMidlet.fillRect(graphics, 0, GameMidlet.clipHeight - 2, 6, 6);
        GameMidlet.fillRect(graphics, GameMidlet.clipWidth - 6, 0, 6, 6);
        GameMidlet.fillRect(graphics, GameMidlet.clipWidth - 3, GameMidlet.clipHeight - 2, 6, 6);
        drawBorder((byte) 1, true, -1);
        GameMidlet.popClip();
        GameMidlet.pushClipAt(AppTHQpuqu.boardRect, 0, 0);
        GameMidlet.setRenderMode(0);
        graphics.setColor(4666935);

        // grid lines every 24 pixels
        int line = 8;
        while (--line >= 0) {
            GameMidlet.drawHLine(graphics, 0, line * 24 - 1, 192);
            GameMidlet.drawVLine(graphics, line * 24 - 1, 0, 192);
        }

        GameMidlet.popClip();
    }

    /**
     * Draws the cursor on player 0's turn or whenever a piece slot is chosen. The position is
     * count plus the rectangle x of baseTime2, and cursorY2 plus its y. For 100 ticks after a move
     * on screen 3, the cursor is nudged 3 pixels (24>>3) toward the move.
     */
    public static final void drawCursor() {
        if (activePlayer == 0 || fromSlot != -1) {
            GameMidlet.pushClip(messageTime);
            updateCursorView();
            int x = count + GameMidlet.rectX(baseTime2);
            int y = cursorY2 + 0 + GameMidlet.rectY(baseTime2);
            // short nudge in the direction of the last move
            if (frameClock.ticks - cursorMoveTime <= 100 && GameMidlet.getScreenId() == 3) {
                int dx = GameMidlet.directionX(cursorMoveDirection);
                if (dx != 0) {
                    x += dx * 24 >> 3;
                } else {
                    int dy = GameMidlet.directionY(cursorMoveDirection);
                    if (dy != 0) {
                        y += dy * 24 >> 3;
                    }
                }
            }

            boolean ownTurn = activePlayer == 0;
            boolean active = !cursorHidden && !cursorLocked;
            int margin = 4;
            int elapsed = frameClock.ticks - mapIndex;
            // On player 0's turn nothing inside the cursor clip is drawn during the first 300
            // ticks after mapIndex.
            if (!ownTurn || elapsed > 300) {
                // Between 300 and 600 ticks the margin shrinks from about 8 to 4. At 450 ticks it
                // is 4 + (150<<2)/300 = 6, so the box closes in on the cell.
                if (ownTurn && 300 < elapsed && elapsed <= 600) {
                    margin = 4 + (600 - elapsed << 2) / 300;
                }

                if (!ownTurn || GameMidlet.getScreenId() != 4) {
                    // The box is 22 pixels plus the margin on each side. Style 0 is own and
                    // active, 1 is the other side and active, and 2 is hidden or locked.
                    GameMidlet.pushClipRect(x - margin + 1, y - margin + 1, 22 + (margin << 1), 22 + (margin << 1));
                    drawCursorBox(0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, active ? (ownTurn ? (byte) 0 : (byte) 1) : (byte) 2);
                    GameMidlet.popClip();
                }

                if (fromSlot != -1) {
                    // cells are packed as row * 8 + column
                    int row = AppTHQpuqu.currentCell >> 3;
                    int column = AppTHQpuqu.currentCell & 7;
                    int pending = 0;
                    // Pulse follows a sine of half the tick count with amplitude 2, so the arrows
                    // bob slightly.
                    int pulse = GameMidlet.scaledSine(frameClock.ticks >> 1, 2);
                    // Own-turn arrows only point to neighbours inside the 8x8 board, so a cell on
                    // row 0 gets no up arrow.
                    if (ownTurn) {
                        if (row > 0) {
                            drawCursorArrow(1, x, y, ownTurn, active, pulse);
                        }

                        if (row < 7) {
                            drawCursorArrow(4, x, y, ownTurn, active, pulse);
                        }

                        if (column < 7) {
                            drawCursorArrow(2, x, y, ownTurn, active, pulse);
                        }

                        if (column > 0) {
                            drawCursorArrow(8, x, y, ownTurn, active, pulse);
                        }
                    } else {
                        int move;
                        // The other side shows a single arrow, using the direction stored in
                        // column 2 of the chosen aiTables row; a negative move draws none.
                        if ((move = getSelectedMove()) >= 0) {
                            drawCursorArrow(aiTables[move][2], x, y, ownTurn, active, pulse);
                        }
                    }
                }
            }

            GameMidlet.popClip();
        }
    }

    /**
     * Draws one 10x10 arrow next to a 24-pixel cell. The arrow is pushed out by 6 plus the pulse,
     * so pulse 2 places an up arrow 18 pixels above y. Directions are 1 up, 4 down, 2 right and 8
     * left, and any other value draws nothing. The frame is a base of 0 for own active, 4 for the
     * other side and 8 for inactive, plus 0 up, 1 left, 2 down or 3 right.
     */
    public static final void drawCursorArrow(int direction, int x, int y, boolean ownTurn, boolean active, int pulse) {
        Graphics graphics = GameMidlet.graphics;
        pulse = 6 + pulse;
        int frame;
        if (!active) {
            frame = 8;
        } else {
            frame = ownTurn ? 0 : 4;
        }

        switch (direction) {
        case 1:
        case 4:
            boolean up = direction == 1;
            // The arrow is centred on the 24-pixel cell at x+7. Up arrows sit above the cell, and
            // down arrows start 24 plus the offset below y.
            GameMidlet.pushClipRect(x + 7, y + (up ? -10 - pulse + 0 : 24 + pulse + 0), 10, 10);
            GameMidlet.drawImageFrame(graphics, 31, 0, 0, frame + (up ? 0 : 2));
            GameMidlet.popClip();
            return;
        case 2:
        case 8:
            boolean right = direction == 2;
            GameMidlet.pushClipRect(x + (right ? 24 + pulse + 0 : -10 - pulse + 0), y + 7, 10, 10);
            GameMidlet.drawImageFrame(graphics, 31, 0, 0, frame + (right ? 3 : 1));
            GameMidlet.popClip();
            break;
        default:
            break;
        }

    }
}
