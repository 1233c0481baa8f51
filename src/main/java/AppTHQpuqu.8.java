/*
 * Draws the game's particle effects, panel frames, gradients and outlines through the shared
 * GameMidlet.graphics, and maps small state values to localized strings. Each effect routine takes
 * a Board as its effect record and reseeds Board.rngState from one of that record's fields before
 * drawing. The same record therefore yields the same random layout every frame, while getProgress
 * moves it along a 0 to 1024 scale. Sizes are scaled by MAX_PILES through GameMidlet.fixedMul, and
 * coordinates go through fixedToInt just before drawing. updateTimer, resetTimer2 and isTimedOut
 * share gameStarted, lastItemFlag and itemFlagBits to track when Menu.state last changed and in
 * which direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so all callers read and write one shared copy of this state
 * whatever instance is running.
 */
public class AppTHQpuqu extends GameMidlet {
    public static int clipWidth;
    public static int cursorRow;
    public static int gameState2;
    public static int selectedIndex;
    public static int cursor2;
    public static int boardOffsetY;
    public static int count;
    public static int menuIndex;
    public static int listSize;
    public static int selectedItem;
    public static int scrollX;
    public static int menuCursor;
    public static int menuPage;
    public static boolean flagLeftAligned;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int cursorShiftX;
    public static int cursorShiftY;
    public static int highlightIndex;
    /**
     * Reused by getIconName for every call; 1000 is only the starting capacity, since StringBuffer
     * grows as needed.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static byte activePlayer;
    public static FontCache player;
    public static byte cursorSlot;
    public static byte attackMask[];
    public static int cameraX2;
    public static int cameraY2;
    /**
     * Used by every effect routine as the factor passed to fixedMul when scaling amplitudes,
     * spreads and stroke widths.
     */
    public static int MAX_PILES;
    public static Menu activeDialog;
    private static int dialogTimeStamp;
    /**
     * True when the last change seen by updateTimer was a drop in Menu.state, false when it was a
     * rise.
     */
    private static boolean gameStarted;
    /**
     * Frame time at which updateTimer last saw Menu.state change; resetTimer2 sets it to zero.
     */
    private static int lastItemFlag;
    /**
     * Last Menu.state value seen by updateTimer, used to detect the next change.
     */
    private static int itemFlagBits;
    public static int itemValues[];
    public static boolean busy3;

    public static final void drawLightning(Board board) {
        int mx = MAX_PILES;
        Graphics graphics = GameMidlet.graphics;
        // Reseeding from the player's seed replays the same random offsets every frame, so the
        // bolt keeps its shape until that seed changes.
        Board.rngState = AppTHQpuqu.player.rngSeed;
        int startX = board.x;
        int startY = board.y;
        // The record's count and seed fields hold the bolt's target point, not a count or a seed.
        int endX = board.count;
        int endY = board.seed;
        int dx = startX - endX;
        int dy = startY - endY;
        int perpAmp = GameMidlet.fixedMul(100000, mx);
        // Each step is one fifth of the vector from start to target. For example, start 0 and
        // target 500 give dx = -500 and dxSeg = 100.
        int dxSeg = -dx / 5;
        int dySeg = -dy / 5;
        int prevX = startX;
        int prevY = startY;
        for(int segIdx = 0; segIdx < 5; segIdx++)        {
            // The mix weight rises by 51 per segment (0, 51, 102, 153, 204), so the colour shifts
            // along the bolt.
            graphics.setColor(GameMidlet.mixColor(16777215, 7829503, 51 * segIdx));
            int segStartX = prevX;
            int segStartY = prevY;
            int perpOffset = (-perpAmp + Board.nextRandom(++Board.rngState) % (2 * perpAmp));
            // (-dySeg, dxSeg) is the step rotated a quarter turn, so the jitter pushes each joint
            // sideways off the straight path. The >> 6 shrinks the step before the multiply to
            // keep the product small.
            int jxSeg = -GameMidlet.fixedMul(dySeg
                >> 6, perpOffset);
            int jySeg = GameMidlet.fixedMul(dxSeg >> 6, perpOffset);
            // The base point advances along the straight line without the jitter, so offsets never
            // accumulate and the bolt stays close to the direct path.
            startX += dxSeg;
            startY += dySeg;
            int segEndX = startX + jxSeg;
            int segEndY = startY + jySeg;
            // the last segment ends exactly on the target point
            if(segIdx == 4)
            {
                segEndX = endX;
                segEndY = endY;
            }
            // Thickness runs 2, 3, 4, 4, 4 over the five segments before it is scaled by
            // MAX_PILES.
            int thickness = segIdx + 2;
            if (thickness > 4)
                thickness = 4;
            thickness = GameMidlet.fixedMul(GameMidlet.intToFixed(thickness), mx);
            drawThickLine(graphics, GameMidlet.fixedToInt(segStartX), GameMidlet.fixedToInt(segStartY), GameMidlet.fixedToInt(segEndX), GameMidlet.fixedToInt(segEndY), GameMidlet.fixedToInt(thickness));
            // Each segment starts where the previous jittered one ended, which keeps the bolt
            // connected.
            prevX = segEndX;
            prevY = segEndY;
        }

        // Stores the record's timer where drawHighlight reads it; a zero there makes drawHighlight
        // add the cursor shift.
        Board.lastTimer = board.timer;
    }

    public static final void drawHighlight()
    {
        // Skipped while flagLeftAligned is set or bit 0 of dirtyFlag is set.
        if(flagLeftAligned || (GameMidlet.dirtyFlag & 1) != 0)
            return;
        GameMidlet.graphics.setColor(16777215);
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // Uses the active viewport when it has both a width and a height, otherwise the normal
        // viewport's origin.
        if(Viewport.activeW != 0 && Viewport.activeH != 0)
        {
            x = Viewport.activeX;
            y = Viewport.activeY + cursorOffsetX;
        } else
        {
            x = Viewport.normalX;
            y = Viewport.normalY + cursorOffsetX;
        }
        // The extra cursor shift applies only when the last lightning draw stored a zero timer.
        if(Board.lastTimer == 0)
        {
            x += cursorOffsetY;
            y += cursorShiftX;
        }
        w = Viewport.activeW;
        h = Viewport.activeH;
        GameMidlet.fillRect(GameMidlet.graphics, x, y, w, h);
    }

    public static final void drawStarfield(Board explosion)
    {
        Graphics g = GameMidlet.graphics;      
        int count = explosion.count;        
        int angle = explosion.timer;        
        // The particle layout repeats each frame only if every particle draws the same number of
        // random values in the same order. Adding or removing a nextRandom call changes the layout
        // of all later particles.
        Board.rngState = explosion.seed;    
        int progress = explosion.getProgress();         
        int parentX = explosion.x;          
        int parentY = explosion.y;          
        // One direction vector is shared by all particles; they differ by spread along it and by a
        // sideways wiggle.
        int baseAngle = GameMidlet.sinScaled(angle, 1500);
        int costValue = GameMidlet.cosScaled(angle, 1500);
        for(int idx = 0; idx < count; idx++)
        {
            int spread = 15000 + Board.nextRandom(++Board.rngState) % 45000;
            spread = GameMidlet.fixedMul(spread * 5, MAX_PILES);
            int lifeSpan = 512 + Board.nextRandom(++Board.rngState) % 512;
            // Displacement grows linearly with progress, measured against 1024; at progress 512 a
            // particle is halfway out.
            int dx = (baseAngle * spread) >> 10;
            dx = (dx * progress) >> 10;
            int dy = (costValue * spread) >> 10;
            dy = (dy * progress) >> 10;
            int jitter = -400 + Board.nextRandom(++Board.rngState) % 800;
            // The wiggle is the displacement rotated a quarter turn, times a random jitter, so
            // particles fan out around the main direction.
            int dxWiggle = ((-dy) >> 10) * jitter;
            int dyWiggle = (dx >> 10) * jitter;
            int currX = parentX + dx + dxWiggle;
            int currY = parentY + dy + dyWiggle;
            int gravity = -15000;
            int gravTime = (gravity * progress) >> 10;
            // The drop is quadratic in progress. At progress 512, gravTime = -7500 and gravDrop =
            // (-3750) * 15 = -56250, so subtracting it adds 56250 to currY.
            int gravDrop = ((gravTime * progress) >> 10) * 15;
            currY -= gravDrop;
            g.setColor(16777215);
            // Each particle has its own lifeSpan, starting at 512, and is drawn only while
            // progress is below it.
            if (progress < lifeSpan) {
                // frame2 is the fraction of the particle's life used, on the same 1024 scale.
                int frame2 = (progress << 10) / lifeSpan;
                if (frame2 < 1024) {
                    int frame2Scale = 1024 - frame2;
                    // The tail offset is two fifths of the particle's displacement scaled by the
                    // remaining life. At frame2Scale 1024 it reaches 0.4 of the displacement and
                    // shrinks to nothing as life ends.
                    int tailX = currX + (((((((dx + dxWiggle) / 5) * frame2Scale)) >> 10) << 1));
                    int tailY = currY + (((((((dy + dyWiggle - gravDrop) / 5) * frame2Scale)) >> 10) << 1));
                    GameMidlet.drawLine(g, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), GameMidlet.fixedToInt(tailX), GameMidlet.fixedToInt(tailY));
                }
            }
        }

        // The second pass draws twice as many sprite particles as the first pass drew streaks.
        for(int idx = 0; idx < count << 1; idx++)
        {
            int spread = Board.nextRandom(++Board.rngState) % 35000;
            spread = GameMidlet.fixedMul(spread << 3, MAX_PILES);
            int lifeSpan = 512 + Board.nextRandom(++Board.rngState) % 512;
            int dx = (baseAngle * spread) >> 10;
            dx = (dx * progress) >> 10;    
            int dy = (costValue * spread) >> 10; 
            dy = (dy * progress) >> 10;        
            int jitter = -256 + Board.nextRandom(++Board.rngState) % 512;
            int dxWiggle = ((-dy) >> 10) * jitter;
            int dyWiggle = (dx >> 10) * jitter;
            int currX = parentX + dx + dxWiggle;
            int currY = parentY + dy + dyWiggle;
            g.setColor(16777215);
            if (progress < lifeSpan)
            {
                int frame2 = (progress << 10) / lifeSpan;
                if (frame2 < 1024) {
                    // Maps life 0..1023 to steps 0..7 and then folds 4..7 back to 3..0. The frame
                    // index 3 - frame2 therefore runs 3, 2, 1, 0, 0, 1, 2, 3 over the life.
                    frame2 = frame2 << 3 >> 10;
                    if(frame2 > 3)
                        frame2 = 7 - frame2;
                    // This random is drawn only for visible sprites, so later sprites' values
                    // depend on which earlier ones are still alive. The coin picks a frame offset
                    // of 4 or 8.
                    int index = (3 - frame2) + (Board.nextRandom(++Board.rngState) % 100 <= 50 ? 4 : 8);
                    GameMidlet.drawOutfitTransformed(g, 63, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), index);
                }
            }
        }
    }

    public static final void drawOrbit(Board explosion)
    {
        int seed = explosion.x;
        Board.rngState = seed;
        int progress = explosion.getProgress();
        int count = explosion.count; 
        int index = explosion.seed;
        // The ring rotates by two degrees per progress unit, wrapped at 360.
        int baseAngle = (progress << 1) % 360;
        // count must be non-zero, since it divides here and again below.
        int div = 2000 / count;
        for(int i = 0; i < count; i++)
        {
            int spread;
            if(progress > 768)
                baseAngle = 96;
            // Particles are spaced over 720 degrees. With count 4 the angles are 0, 180, 360 and
            // 540, so pairs share a direction and are told apart only by radius.
            spread = 720 / count;
            spread = i * spread;
            // Radius grows with progress and with the particle's position i + 1, so later
            // particles orbit farther out.
            int scale = GameMidlet.fixedMul(progress << 8, div * (i + 1 << 1));
            scale = GameMidlet.fixedMul(scale, MAX_PILES);
            int currX = explosion.x + GameMidlet.sinScaled(baseAngle + spread, scale);
            int currY = explosion.y + GameMidlet.cosScaled(baseAngle + spread, scale);
            // Past progress 768 the rotation freezes at 96 degrees and random scatter grows. bonus
            // rises from 0 to 1020 at progress 1023, nearly the full jitter range.
            if(progress > 768)
            {
                int bonus = (progress - 768) << 2;
                int jitterX = -150000 + Board.nextRandom(++Board.rngState) % 300000;
                jitterX = (jitterX * bonus) >> 10;
                int jitterY = -150000 + Board.nextRandom(++Board.rngState) % 300000;
                jitterY = (jitterY * bonus) >> 10;
                currX += GameMidlet.fixedMul(jitterX, MAX_PILES);
                currY += GameMidlet.fixedMul(jitterY, MAX_PILES);
            }
            // Same fold as the starfield: frames 3, 2, 1, 0, 0, 1, 2, 3 over the life, offset by a
            // group of four chosen by the record's seed field.
            int e = progress << 3 >> 10;
            if(e > 3)
                e = 7 - e;
            GameMidlet.drawOutfitTransformed(GameMidlet.graphics, 63, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), (3 - e) + (index << 2));
        }

    }

    public static final void drawSpriteCloud(Board explosion)
    {
        // A fixed seed gives every sprite cloud the same random layout whichever record drives it.
        int seed = 8999;
        Board.rngState = seed;
        int baseAngle = explosion.getProgress();
        int count = explosion.count;
        int baseX = 0;
        int baseY = 0;
        if(Viewport.activeW != 0 && Viewport.activeH != 0)
        {
            baseX = GameMidlet.intToFixed(Viewport.activeX);
            baseY = GameMidlet.intToFixed(Viewport.activeY);
        } else
        {
            baseX = GameMidlet.intToFixed(Viewport.normalX);
            baseY = GameMidlet.intToFixed(Viewport.normalY);
        }
        boolean flag = activePlayer == 0;
        // The cursor shift applies only when activePlayer is non-zero.
        if(!flag)
        {
            baseX += GameMidlet.intToFixed(cursorOffsetY);
            baseY += GameMidlet.intToFixed(cursorShiftX);
        }
        for(int i = 0; i < count; i++)
        {
            // % and * bind before +, so chance runs from 4096 to 4096 + 49 * 81 = 8065. Each
            // sprite gets its own speed multiplier against progress.
            int chance = 4096 + Board.nextRandom(++Board.rngState) % 50 * 81;
            int frameIndex = GameMidlet.fixedMul(chance, baseAngle);
            int x = 0;
            int y = 0;
            if(Viewport.activeW != 0 && Viewport.activeH != 0)
            {
                // x is random across the viewport width. y is a random row plus one eighth of the
                // height, scaled by frameIndex, so sprites sweep downward as progress rises.
                x = baseX + Board.nextRandom(++Board.rngState) % GameMidlet.intToFixed(Viewport.activeW);
                y = baseY + (GameMidlet.intToFixed(Board.nextRandom(++Board.rngState) % Viewport.activeH + (Viewport.activeH >> 3)) * frameIndex >> 10);
            } else
            {
                x = baseX + Board.nextRandom(++Board.rngState) % GameMidlet.intToFixed(Viewport.normalW);
                y = baseY + (GameMidlet.intToFixed(Board.nextRandom(++Board.rngState) % Viewport.normalH + (Viewport.normalH >> 3)) * frameIndex >> 10);
            }
            // A sprite disappears once its scaled progress reaches 1024; faster sprites therefore
            // vanish earlier.
            if(frameIndex < 1024)
            {
                frameIndex = frameIndex << 3 >> 10;
                if(frameIndex > 3)
                    frameIndex = 7 - frameIndex;
                int index = 3 - frameIndex;
                GameMidlet.drawOutfitTransformed(GameMidlet.graphics, 63, GameMidlet.fixedToInt(x), GameMidlet.fixedToInt(y), index);
            }
        }

    }

    public static final void drawStreak(Board explosion)
    {
        int seed = explosion.x;       
        Board.rngState = seed;        
           
        int baseAngle = explosion.getProgress(); 
        // Same weight formula as drawSpriteCloud, but seeded from the record's x field, so each
        // streak gets its own speed.
        int weight = 4096 + Board.nextRandom(++Board.rngState) % 50 * 81;
        int scale = GameMidlet.fixedMul(weight, baseAngle);
        GameMidlet.graphics.setColor(GameMidlet.mixColor(267386880, 16777215, scale >> 2));
        // The stroke thins as the streak advances: scale 0 gives 12, scale 512 gives 1 + 5 = 6,
        // and scale 1024 gives 1.
        int baseStroke = 1 + ((11 * (1024 - scale)) >> 10);

        int dxTarget = explosion.count - explosion.offset; 
        int dyTarget = explosion.seed - explosion.timer;

        // The free end moves from (count, seed) at scale 0 to (offset, timer) at scale 1024, while
        // the other end stays at (x, y).
        int lineX = explosion.count - ((dxTarget * scale) >> 10);
        int lineY = explosion.seed - ((dyTarget * scale) >> 10); 

        // Nothing is drawn once scale reaches 1024.
        if(scale < 1024)
            drawThickLine(GameMidlet.graphics, explosion.x, explosion.y, lineX, lineY, baseStroke);
    }

    public static final void drawGlow(Board explosion)
    {
        int baseAngle = explosion.getProgress();
        int carry = 34;
        int dxTarget = -(explosion.x - explosion.count);
        int dyTarget = -(explosion.y - explosion.seed);
        // The glow waits 34 progress units before it moves from (x, y) toward (count, seed).
        int scale = baseAngle - carry;
        if(scale < 0)
            scale = 0;
        int currX = explosion.x + ((dxTarget * scale) >> 10);
        int currY = explosion.y + ((dyTarget * scale) >> 10);
        // The interpolated point is passed without fixedToInt, unlike the other routines.
        GameMidlet.drawOutfitTransformed(GameMidlet.graphics, 63, currX, currY, 4);
    }

    public static final void drawDotRing(Board explosion)
    {        
        Board.rngState = explosion.x;
        int baseAngle = explosion.getProgress();
        int count = explosion.count;
        // count must be non-zero; the dots are spaced evenly over 360 degrees.
        int spread = 360 / count;
        // Radius grows linearly with progress, reaching 901120 at progress 1024.
        int radius = (901120 * baseAngle) >> 10;
        for(int i = 0; i < count; i++)
        {            
            int angle = i * spread;
            int dx = GameMidlet.sinScaled(angle, radius);
            int dy = GameMidlet.cosScaled(angle, radius);
            int extra = 0;
            if(baseAngle > 512)
            {
                // - binds before <<, so time = (progress - 512) * 2. At progress 768, extra = (512
                // * 4) >> 10 = 2, giving frame 14; at 1023 it reaches 3, giving frame 15.
                int time = baseAngle - 512 << 1;
                extra = (time << 2) >> 10;
            }
            GameMidlet.drawOutfitTransformed(GameMidlet.graphics, 63, explosion.x + GameMidlet.fixedToInt(dx), explosion.y + GameMidlet.fixedToInt(dy), 12 + extra);
        }

    }

    public static final void drawSparks2(Board explosion)
    {
        // Drawn only while bit 3 of the active mask is set, busy3 is clear and isCounting is true.
        if((GameMidlet.getActiveMask() & 8) == 0 || busy3 || !isCounting())
        {
            return;
        } else
        {
            Graphics graphics = GameMidlet.graphics;
            int seed = explosion.x;      
            Board.rngState = seed;       
            int time = GameMidlet.getFrameTime();
            // Screen position is the record's x minus the camera's x and its y plus the camera's
            // y.
            int offsetX = GameMidlet.fixedToInt(cameraX2);
            offsetX = -offsetX;
            int offsetY = -GameMidlet.fixedToInt(cameraY2);
            int x = explosion.x + offsetX;
            int y = explosion.y - offsetY;
            for(int i = 0; i < 2; i++)
                GameMidlet.drawOutfitTransformed(graphics, 99, x - 1 + (GameMidlet.randomInt(16 + 1) >> 3), y - 1 + (GameMidlet.randomInt(16 + 1) >> 3), GameMidlet.randomInt(3 + 1));

            for(int j = 0; j < 10; j++)
            {
                int count = explosion.count;
                // Each particle gets a fixed random speed from the reseeded generator while frame
                // time advances. Taking the result modulo count wraps the particle back to its
                // start after count pixels of rise. count must be non-zero.
                int delta = time * (20 + Board.nextRandom(++Board.rngState) % (100 + 50));
                // Example: time 1500 with speed 20 gives 30000 / 150 / 50 = 4. With count 20 that
                // is delta 4, scale 204 and size (10 * 204) >> 10 = 1.
                delta = delta / 150 / 50 % count;
                int scale = (delta << 10) / count;
                int angle = (-29 + Board.nextRandom(++Board.rngState) % (29 + 29));
                // Sideways sway grows as the particle rises, up to half the random range at the
                // top.
                angle = (angle * scale) >> 1 >> 10;
                int size = (10 * scale) >> 10;
                if(size > 4)
                    size = 4;
                GameMidlet.drawOutfitTransformed(graphics, 98, x + angle, (y + 10) - 1 - delta, size);
            }

            return;
        }
    }

    public static void reset2()
    {
        computeLayout();
    }

    public static final void drawTiledRow(int type, int y, int start)
    {
        Graphics g = GameMidlet.graphics;        
        int x = 0;           
        int row = start;         
        int dw  = GameMidlet.getFrameWidth(type);
        int dh = GameMidlet.getFrameHeight(type);            
        // The do-while draws at least one tile even when start is already past clipHeight. Frame
        // width and height must be positive, or the loop never reaches its exit.
        do {            
            // The third argument is the frame drawn; tiles fill rows from x 0 to cameraX, starting
            // at row start.
            GameMidlet.drawOutfitTransformed(g, type, x, row, y);
            x += dw;            
            if(x >= GameMidlet.cameraX) {                
                x = 0;              
                row += dh;                
                if(row >= GameMidlet.clipHeight)
                    break;
            }
        } while(true);
    }

    public static final void drawVerticalGradient(int startColor, int endColor, int gradientX, int stepWidth)
    {
        Graphics graphics = GameMidlet.graphics;
        for(int step = 0; step <= stepWidth; step++)
        {
            // Strips step about one pixel apart and are two wide so rounding leaves no gaps. For
            // stepWidth 4 the offsets are 0, 0, 1, 2, 3. stepWidth -1 would divide by zero.
            int x = gradientX + (stepWidth * step) / (stepWidth + 1);
            // The weights move linearly from all startColor at step 0 to all endColor at the last
            // step.
            int col = GameMidlet.fadeColor(startColor, stepWidth - step, endColor, step);
            fillRectColor(graphics, x, 0, 2, GameMidlet.clipHeight, col);
        }

        // Solid fills on either side complete the screen width, clipped to cameraX.
        fillRectColor(graphics, 0, 0, gradientX, GameMidlet.clipHeight, startColor);
        fillRectColor(graphics, gradientX + stepWidth, 0, GameMidlet.cameraX - (gradientX + stepWidth), GameMidlet.clipHeight, endColor);
    }

    public static final void drawHorizontalGradient(int startColor, int endColor, int gradientY, int stepHeight)
    {
        Graphics g = GameMidlet.graphics;        
        for(int step = 0; step <= stepHeight; step++)
        {
            // Same stepping as drawVerticalGradient, but along y with full-width strips.
            int y = gradientY + (stepHeight * step) / (stepHeight + 1);
            int col = GameMidlet.fadeColor(startColor, stepHeight - step, endColor, step);
            fillRectColor(g, 0, y, GameMidlet.cameraX, 2, col);
        }
        fillRectColor(g, 0, 0, GameMidlet.cameraX, gradientY, startColor);
        fillRectColor(g, 0, gradientY + stepHeight, GameMidlet.cameraX, GameMidlet.clipHeight - (gradientY + stepHeight), endColor);
    }

    public static final void drawTransitionIcon(int index, long param, Menu gfx)
    {
        // applyClipRect and popClip are always paired here, so the clip stack stays balanced even
        // when no frame is drawn.
        GameMidlet.applyClipRect(param);
        int frame = -1;
        // Only the single-bit values 1, 2, 4 and 8 map to frames 0, 3, 2 and 1; zero or combined
        // bits draw nothing.
        switch(index)
        {
        case 1:
            frame = 0;
            break;

        case 2:
            frame = 3;
            break;

        case 4:
            frame = 2;
            break;

        case 8:
            frame = 1;
            break;
        }
        if(frame >= 0)
            GameMidlet.drawOutfitTransformed(GameMidlet.graphics, 32, 0, 0, frame);
        GameMidlet.popClip();
    }

    public static final void drawBorderedRect(int x, int y, int width, int height, int color, int borderColor, byte position)
    {
        Graphics g = GameMidlet.graphics;             
        fillRectColor(g, x, y, width, height, color);        
        g.setColor(borderColor);
        // Bits 1, 2, 4 and 8 add the top, bottom, left and right edges over the filled rectangle.
        if(((position & 1) != 0))
            GameMidlet.drawHLine(g, x, y, x + width); 
        if(((position & 2) != 0))
            GameMidlet.drawHLine(g, x, y + height - 1, x + width);
        if(((position & 4) != 0))
            GameMidlet.drawVLine(g, x, y, y + height);
        if(((position & 8) != 0))
            GameMidlet.drawVLine(g, (x + width) - 1, y, y + height);

    }

    public static final void drawButtonFrame(int x, int y, int w, int h, byte type)
    {
        Graphics g = GameMidlet.graphics;
        int c1 = 0;
        int c2 = 0;
        // Types 0 and 3 share colours; any other type leaves both colours 0.
        switch(type)
        {
        case 0: 
            c1 = 11855620;
            c2 = 4155904;
            break;

        case 1:
            c1 = 16763904;
            c2 = 15606272;
            break;

        case 2:
            c1 = 10070698;
            c2 = 4478293;
            break;

        case 3:
            c1 = 11855620;
            c2 = 4155904;
            break;
        }
        g.setColor(c2);
        GameMidlet.drawHLine(g, 2 + x, 0 + y, (x + w) - 3);
        GameMidlet.drawHLine(g, 2 + x, (y + GameMidlet.clipHeight) - 1, (x + w) - 3);
        GameMidlet.drawVLine(g, 0 + x, 2 + y, (y + h) - 3);
        GameMidlet.drawVLine(g, (x + GameMidlet.cameraX) - 1, 2 + y, (y + h) - 3);
        // The outlines step inward one pixel at a time, alternating c2 and c1, around a corner-cut
        // box from drawFramedBox.
        drawOutline(g, 1 + x, 1 + y, w - 3, h - 3, c2);
        drawFramedBox(c1, 1 + x, 1 + y, w - 2, h - 2, (byte)15, false);
        drawOutline(g, 2 + x, 2 + y, w - 5, h - 5, c1);
        drawOutline(g, 3 + x, 3 + y, w - 7, h - 7, c2);
    }

    public static final void drawPanel(byte state, boolean showBorder, int customColor)
    {
        int c1;
        int c2;
        int c3;
        int c4;
        int c5;
        // Each state picks a fill, a shadow, a face, an outline and a highlight colour; any other
        // state draws nothing.
        switch(state)
        {
        case 0:
            c1 = 2037528;
            c2 = 2234151;
            c3 = 15416123;
            c4 = 11278617;
            c5 = 16740978;
            break;

        case 1:
            c1 = 2037528;
            c2 = 2234151;
            c3 = 15585420;
            c4 = 9993028;
            c5 = 16640183;
            break;

        case 2:
            c1 = 1578791;
            c2 = 2234151;
            c3 = 10137006;
            c4 = 4608080;
            c5 = 16777215;
            break;

        default:
            return;
        }
        Graphics g = GameMidlet.graphics;   
        // The panel covers the whole area given by cameraX and clipHeight. Mask 12 cuts only the
        // bottom corners of the shadow box.
        drawFramedBox(c2, 0, 2, GameMidlet.cameraX, GameMidlet.clipHeight - 2, (byte)12, false);
        GameMidlet.drawHLine(g, 1, GameMidlet.clipHeight - 2, (GameMidlet.cameraX - 2));
        drawFramedBox(c3, 1, 0, GameMidlet.cameraX - 2, GameMidlet.clipHeight - 1, (byte)15, false);
        drawOutline(g, 2, 1, GameMidlet.cameraX - 5, GameMidlet.clipHeight - 4, c4);
        if(showBorder)
        {
            // The inner fill is drawn only when showBorder is true; customColor -1 selects the
            // state's own fill.
            fillRectColor(g, 3, 2, GameMidlet.cameraX - 6, GameMidlet.clipHeight - 5, customColor == -1 ? c1 : customColor);
        }
        // Single highlight pixels at the top corners soften the cut corners of the face box.
        fillRectColor(g, 1, 1, 1, 1, c5);
        fillRectColor(g, 2, 0, 1, 1, c5);
        fillRectColor(g, GameMidlet.cameraX - 3, 0, 1, 1, c5);
        fillRectColor(g, GameMidlet.cameraX - 2, 1, 1, 1, c5);
    }

    public static final void drawFramedBox(int color, int x, int y, int width, int height, byte sideMask, boolean filled)
    {
        Graphics graphics = GameMidlet.graphics;
        graphics.setColor(color);
        // The fill skips the outer two columns, which the side lines below then draw.
        if(filled)
            GameMidlet.fillRect(graphics, x + 1, y, width - 2, height);
        else
        if(width > 2)
        {
            // Horizontal edges skip the corner pixels, from x + 1 to x + width - 2, so the box
            // reads as rounded.
            GameMidlet.drawHLine(graphics, x + 1, y, (x + width) - 2);
            GameMidlet.drawHLine(graphics, x + 1, (y + height) - 1, (x + width) - 2);
        }
        if(height > 2)
        {
            // Mask bits 1, 2, 4 and 8 pull the left-top, right-top, left-bottom and right-bottom
            // line ends in by one pixel. Mask 15 cuts all four corners.
            GameMidlet.drawVLine(graphics, x, y + (((sideMask & 1) != 0) ? 1 : 0), (y + height) - (((sideMask & 4) != 0) ? 1 : 0) - 1);
            GameMidlet.drawVLine(graphics, (x + width) - 1, y + (((sideMask & 2) != 0) ? 1 : 0), (y + height) - (((sideMask & 8) != 0) ? 1 : 0) - 1);
        }
    }

    public static final void drawFrame(int color, boolean filled)
    {
        Graphics graphics = GameMidlet.graphics;
        graphics.setColor(color);
        if(filled)
            GameMidlet.fillRect(graphics, 1, 0, GameMidlet.cameraX - 2, GameMidlet.clipHeight);
        else
        if(GameMidlet.cameraX > 2)
        {
            GameMidlet.drawHLine(graphics, 1, 0, GameMidlet.cameraX - 2);
            GameMidlet.drawHLine(graphics, 1, GameMidlet.clipHeight - 1, GameMidlet.cameraX - 2);
        }
        if(GameMidlet.clipHeight > 2)
        {
            GameMidlet.drawVLine(graphics, 0, 1, GameMidlet.clipHeight - 2);
            GameMidlet.drawVLine(graphics, GameMidlet.cameraX - 1, 1, GameMidlet.clipHeight - 2);
        }
    }

    public static final void drawLine2(Graphics g, int x, int y, int length, int color)
    {
        // The third argument is passed through unchanged; other callers in this class give the end
        // x there.
        g.setColor(color);
        GameMidlet.drawHLine(g, x, y, length);
    }

    public static final void drawVLineColor(Graphics g, int x, int y, int length, int color)
    {
        g.setColor(color);
        GameMidlet.drawVLine(g, x, y, length);
    }

    public static final void drawOutline(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        // MIDP drawRect covers width + 1 by height + 1 pixels, which is why callers pass sizes one
        // smaller than the area they mean.
        g.drawRect(x, y, width, height);
    }

    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        GameMidlet.fillRect(g, x, y, width, height);
    }

    public static final void drawCircle(Graphics g, int x, int y, int diameter)
    {
        // MIDP drawArc covers diameter + 1 pixels across, with x and y as the top-left corner of
        // the bounding box.
        g.drawArc(x, y, diameter, diameter, 0, 360);
    }

    public static final boolean isReady() {
        // True if any of the three conditions holds.
        if (GameMidlet.isBlocking() || isItemActive() || isSlowItem()) {
            return true;
        }
        return false;
    }

    public static final void openDialog() {
        String text = null;
        // The previous dialog's text is saved before the dialog is replaced, then copied onto the
        // new one. With no earlier dialog, the new one keeps whatever initMenu set.
        if (activeDialog != null) {
            text = Menu.getText();
        }
        activeDialog = GameMidlet.createFlaggedItem();
        GameMidlet.initMenu(activeDialog, 1, getModeTime(), 10, 8, 11);
        if (text != null) {
            activeDialog.setText(text);
        }
        // Redraws the current entry over the new dialog only when one exists.
        if (GameMidlet.getCurrentEntry() != null) {
            GameMidlet.drawCurrentEntry();
        }
    }

    public static final void updateTimer() {
        // Must run each frame to catch a change. Example: a drop from 3 to 2 sets gameStarted true
        // and stamps the current frame time.
        if (itemFlagBits != Menu.state) {
            gameStarted = itemFlagBits > Menu.state;
            lastItemFlag = GameMidlet.getFrameTime();
            itemFlagBits = Menu.state;
        }
    }

    public static final void resetTimer2() {
        // A zero stamp makes the elapsed time equal the frame time. Syncing itemFlagBits keeps the
        // next updateTimer call from reporting a change.
        lastItemFlag = 0;
        itemFlagBits = Menu.state;
    }

    public static final boolean isTimedOut(boolean flag, int limit) {
        // True only while the last change went in the direction given by flag and fewer than limit
        // time units have passed since it.
        if (gameStarted == flag && GameMidlet.getFrameTime() - lastItemFlag < limit) {
            return true;
        }
        return false;
    }

    public static final String getLabelText() {
        int stateVal = GameMidlet.getFrameValue(0, GameMidlet.getCurrentState(), 2);
        // Bits 16 to 23 select the label; 0x00030000 gives index 3 and string 126, while index 0
        // falls back to the app's state string.
        int index = stateVal >> 16 & 255;
        if (index == 0) {
            return ((GameMidlet) GameMidlet.app).getStateString();
        }
        return GameMidlet.getString(123 + index);
    }

    public static String getMenuText2(int index) {
        // In state 15, indices above 0 shift by 3, so index 1 reads string 212 instead of 209.
        if (GameMidlet.getCurrentState() == 15 && index > 0) {
            index += 3;
        }
        return GameMidlet.getString(208 + index);
    }

    public static String getOptionText(int index) {
        return GameMidlet.getString(index == 0 ? 62 : 63);
    }

    public static String getHintText2(int index) {
        return GameMidlet.getString(222 + index);
    }

    public static String getStatusText(int index) {
        // Index 0 gives 217, 1 gives 216, and any other value gives 215.
        return GameMidlet.getString(index == 0 ? 217 : index == 1 ? 216 : 215);
    }

    public final String getIconName() {
        // The version comes from the MIDlet's application properties; a missing entry is replaced
        // by a fixed fallback text.
        String s1 = ((MIDlet) app).getAppProperty("MIDlet-Version");
        if (s1 == null) {
            s1 = "Not available";
        }
        String s3;
        tryPlayOp(148);
        // Fields 0 and 1 of the shared buffer receive the version and string 1 after
        // tryPlayOp(148). The returned String is a snapshot, so later buffer reuse does not change
        // it.
        GameMidlet.appendField(textBuffer, 0, s1);
        GameMidlet.appendField(textBuffer, 1, GameMidlet.getString(1));
        s3 = textBuffer.toString();
        return s3;
    }

    public final String getVersion() {
        return GameMidlet.getString(124 + GameMidlet.slotM);
    }

    public final String getDescription() {
        return GameMidlet.getString(131);
    }

    public final String getMessage() {
        return getSlotText();
    }

    public final String getStatus() {
        return getVersion();
    }

    public final String getTag() {
        int version = GameMidlet.slotM;
        // Like getMenuText2: slotM 0 reads string 124, and any positive slot is shifted by 3, so
        // slot 1 reads 128.
        if (version > 0) {
            version += 3;
        }
        return GameMidlet.getString(124 + version);
    }
}
