/*
 * Runs a picture-matching round game as a small state machine: a big noisy picture is drawn, one
 * of up to four small cards shows its central crop and the others show fresh noise, and the player
 * presses a digit key to pick the match before a timer runs out. Every transition is requested by
 * storing a state in pendingState; update takes it over into currentState, runs that state's entry
 * actions once, then runs the per-frame logic, while paint draws only when no transition is
 * waiting. State passes INIT, then MAIN, FINISH_ROUND and NEXT_ROUND for each round, and ends in
 * HIGHSCORE after a five-round series. The drawing helpers share the scratch array as temporaries,
 * so callers and callees must stay on separate slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchGame {
    private static final byte FUNCTION_INIT = 0;

    private static final byte FUNCTION_MAIN = 2;

    private static final byte FUNCTION_FINISH_ROUND = 3;

    private static final byte FUNCTION_NEXT_ROUND = 4;

    private static final byte FUNCTION_HIGHSCORE = 5;

    /**
     * Stored in pendingState once update has taken over a requested state, meaning no transition
     * is waiting.
     */
    private static final byte FUNCTION_UPDATE = -1;

    private static final int EXERCISE_ID = 6;

    private static final byte ROUNDS_PER_SERIES = 5;

    private static final byte NOISE_OFF = 0;

    private static final byte NOISE_DOTS = 2;

    private static final int ARC_FULL = 360;

    private static final byte ROW_PROGRESS = 0;

    private static final byte ROW_STATUS = 1;

    private static final int SOUND_CORRECT = 32769;

    private static final int SOUND_WRONG = 32770;

    private static final int SOUND_NEXT_ROUND = 32771;

    private static final int SOUND_TICK = 32773;

    private static final byte SCREEN_PAUSE_MENU = 28;

    private static final byte KEY_1 = 2;

    private static final byte KEY_2 = 4;

    private static final byte KEY_4 = 16;

    private static final byte KEY_3 = 8;

    /**
     * Source rectangles {x, y, width, height} in the small frame image: the side cap, then the
     * middle tile; the cap height of 45 also sets cardSize.
     */
    private static final int[][] cardRects =
    {
        { 0, 0, 3, 45 }, { 4, 0, 13, 45 }
    };

    /**
     * Inner window of a card as {offset, size}: 3 to 42 pixels inside the 45-pixel frame.
     */
    private static final int[] clipBounds =
    {
        3, 39
    };

    /**
     * Source rectangles in the large frame image: a 5-pixel cap and a 32-pixel middle tile, both
     * 165 high.
     */
    private static final int[][] bannerRects =
    {
        { 0, 0, 5, 165 }, { 6, 0, 32, 165 }
    };

    private static final int cardSize = cardRects[0][3];

    /**
     * Fill colours for the four noise shapes; paletteMode 1 uses only the first entry for all of
     * them.
     */
    private static final int[] paletteColors =
    {
        0x4CEEE8, 0xFF0000, 0xFF, 0xFF00
    };

    // Per difficulty: noise type, palette mode, card count, time limit in seconds
    private static final byte[][] levelTable =
    {
        {
            0, 0, 2, 5
        }, {
            0, 0, 2, 5
        }, {
            0, 0, 3, 5
        }, {
            0, 1, 4, 4
        }, {
            0, 1, 4, 4
        }, {
            1, 0, 4, 4
        }, {
            1, 1, 4, 4
        }, {
            1, 1, 4, 3
        }, {
            2, 1, 4, 3
        }, {
            2, 1, 4, 3
        }
    };

    /**
     * Supplies images, layout bounds, shared widgets and the dirty flag that forces a full redraw.
     */
    private GameCanvas           screen;

    private int                  currentState     = -1;

    private int                  pendingState     = -1;

    /**
     * Shared temporaries: slots 0 and 1 belong to drawFrame, drawLargeFrame, drawNoise and the
     * timer badge, slots 2 and 3 to the card loops, which is why those loops can call the helpers
     * without losing their counters.
     */
    private int[]                scratch          = new int[4];

    private Graphics             cardGraphics;

    private int                  level            = 0;

    private int                  round            = 0;

    /**
     * Row of levelTable in use; stays -1 until setRound first copies the starting round into it.
     */
    private int                  levelIndex       = -1;

    private boolean              pauseRequested   = false;

    /**
     * Milliseconds spent in the current MAIN or FINISH_ROUND; reset on entry to FINISH_ROUND and
     * NEXT_ROUND, so each new MAIN starts from zero.
     */
    private long                 elapsedTime      = 0;

    private boolean              answeredCorrect;

    /**
     * Vertical centre of the big picture, computed once in INIT.
     */
    private short                cardY;

    private Image[]              cardImages       = new Image[4];

    /**
     * Square of three card sizes holding the big picture; the correct card copies its middle
     * third.
     */
    private Image                pictureBuffer;

    /**
     * Set on entering FINISH_ROUND so the sparkle for a correct pick is spawned on one paint only.
     */
    private boolean              flashPending;

    /**
     * -1 while no card has been picked, which makes drawCards show a blank frame in the centre.
     */
    private byte                 selectedIndex;

    private byte                 correctIndex;

    private short                noiseType;

    private short                paletteMode;

    private short                cardCount;

    private short                timeLimit;

    private boolean              reveal           = false;

    private boolean              labelPending     = false;

    private boolean              redrawPending    = false;

    private boolean              statusPending    = false;

    private int                  score            = 0;

    /**
     * Starts with INIT pending; nothing is loaded until the first update call.
     */
    public MatchGame( GameCanvas screen, int level )
    {
        this.screen = screen;

        pendingState = FUNCTION_INIT;

        this.level = level;
        GameUtil.stopSound();
    }

    /**
     * Drawing is skipped while a transition is waiting, so entry actions in update have always
     * prepared images and flags before the new state is painted.
     */
    public final void paint( Graphics g )
    {
        if ( pendingState != FUNCTION_UPDATE )
        {
            return;
        }

        // A dirty screen, such as after the pause menu, needs the whole HUD again.
        if ( screen.dirty )
        {
            GameCanvas.clipFull( g );

            drawHud( g );

            screen.dirty = false;
            reveal = true;
        }

        if ( labelPending )
        {
            drawRoundLabel( g );

            labelPending = false;
        }

        if ( redrawPending )
        {
            drawHud( g );
            redrawPending = false;
        }

        if ( statusPending )
        {
            drawStatus( g );
            statusPending = false;
        }

        switch ( currentState )
        {
        case FUNCTION_INIT:

            break;

        case FUNCTION_MAIN:

            if ( reveal )
            {
                screen.drawFloor( g );
                drawCards( g );
            }

            drawRoundLabel( g );

            // Maps the remaining time to a badge index from 12 down; with timeLimit 4000 and 3000
            // ms gone, 15 * 1000 / 4000 is 3, giving 1, so the badge blinks.
            scratch[0] = (int) Math.min( 15 * ( timeLimit - elapsedTime ) / timeLimit, 14 ) - 2;

            // Blink the remaining-time badge once it runs low
            if ( scratch[0] > 3 || scratch[0] <= 3 && elapsedTime % 500 < 250 )
            {
                screen.drawChronoAt( g, scratch[0], cardY - ( bannerRects[0][3] / 2 ) + 10, 240 - bannerRects[0][2] - 10 - 33 - 8 );
            }
            break;

        case FUNCTION_FINISH_ROUND:

            if ( reveal )
            {
                screen.drawFloor( g );
                drawCards( g );
            }
            break;

        case FUNCTION_NEXT_ROUND:

            screen.drawFloor( g );
            // round has not yet been advanced here, so the banner shows the coming round: level 0
            // after round 0 shows 2.
            screen.drawBanner( g, round - ROUNDS_PER_SERIES * level + 1 + 1 );
            drawRoundLabel( g );

            break;

        case FUNCTION_HIGHSCORE:

            screen.drawResult( g, score );
            break;
        }
    }

    private void drawHud( Graphics g )
    {
        drawStatus( g );
        drawRoundLabel( g );
    }

    private void drawRoundLabel( Graphics g )
    {
        // Shows the round within the current run of ROUNDS_PER_SERIES rounds. A run started with level 1
        // plays rounds 5 to 9, which are shown as 1/5 to 5/5.
        screen.drawHeader( g, String.valueOf( round - level * ROUNDS_PER_SERIES + 1 ) + "/" + ROUNDS_PER_SERIES, 161, false );
    }

    private void drawStatus( Graphics g )
    {
        screen.drawSoftKeys( g, false, true, -1, 4, true );
    }

    /**
     * Draws the large frame and picture at the centre, the picked card or a blank slot over it,
     * and the row of numbered answer cards along the bottom.
     */
    private void drawCards( Graphics g )
    {
        drawLargeFrame( g, 10, cardY );

        g.drawImage( pictureBuffer, 120, cardY, Graphics.HCENTER | Graphics.VCENTER );

        if ( selectedIndex == -1 )
        {
            drawFrame( g, 120 - cardSize / 2, cardY - cardSize / 2 );
            g.setColor( 0 );
            g.fillRect( 120 - cardSize / 2 + clipBounds[0], cardY - cardSize / 2 + clipBounds[0], clipBounds[1], clipBounds[1] );
        }
        else
        {
            g.drawImage( cardImages[selectedIndex], 120, cardY, Graphics.HCENTER | Graphics.VCENTER );

            if ( flashPending && answeredCorrect )
            {
                // The sparkle covers the 45-pixel card centred on the picture.
                screen.spawnParticles( 120 - cardRects[0][3] / 2, cardY - cardRects[0][3] / 2, cardRects[0][3], cardRects[0][3], true );

                flashPending = false;
            }
        }

        // Half the width of the card row, so the row is centred on x 120: four cards give (55 * 4
        // - 10) / 2 = 105, placing them at 15, 70, 125 and 180.
        scratch[3] = ( ( cardRects[0][3] + 10 ) * cardCount - 10 ) / 2;

        GameUtil.selectFont( 1 );

        // After a wrong answer only the correct card blinks
        for ( scratch[2] = 0; scratch[2] < cardCount; ++scratch[2] )
        {
            // && binds tighter than ||, so after a correct pick no card in the row is drawn during
            // FINISH_ROUND.
            if ( currentState == FUNCTION_MAIN || currentState >= FUNCTION_FINISH_ROUND && !answeredCorrect && scratch[2] == correctIndex && elapsedTime % 1000 < 500 )
            {
                g.drawImage( cardImages[scratch[2]], 120 - scratch[3] + scratch[2] * ( cardRects[0][3] + 10 ), screen.getBound( ROW_STATUS ) - 10, Graphics.BOTTOM | Graphics.LEFT );

                g.drawImage( screen.getImage( GameCanvas.IMG_NUMERO_CASE ), 120 - scratch[3] + scratch[2] * ( cardRects[0][3] + 10 ) + cardRects[0][3] / 2, screen.getBound( ROW_STATUS ) - 10 - cardRects[0][3], Graphics.BOTTOM | Graphics.HCENTER );

                // The label is the 1-based key number matching the keys handled in keyPressed.
                GameUtil.drawString( g, ( new StringBuffer() ).append( "" ).append( scratch[2] + 1 ).toString(), 120 - scratch[3] + scratch[2] * ( cardRects[0][3] + 10 ) + cardRects[0][3] / 2, screen.getBound( ROW_STATUS ) - 10 - cardRects[0][3], Graphics.BOTTOM | Graphics.HCENTER );

                GameCanvas.clipFull( g );
            }
        }
    }

    /**
     * Builds a 45-pixel frame at (x, y): a cap at the left, middle tiles between, and the cap
     * region again with flag 2 at x + 42.
     */
    private void drawFrame( Graphics g, int x, int y )
    {
        scratch[1] = x + cardRects[0][3] - cardRects[0][2];

        GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_PETIT ), cardRects[0][0], cardRects[0][1], cardRects[0][2], cardRects[0][3], 0, x, y, 20 );

        for ( int i = x + cardRects[0][2]; i < scratch[1]; i += cardRects[1][2] )
        {
            if ( i + cardRects[0][2] > scratch[1] )
            {
                GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_PETIT ), cardRects[1][0], cardRects[1][1], scratch[1] - i, cardRects[1][3], 0, i, y, 20 );
            }
            else
            {
                GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_PETIT ), cardRects[1][0], cardRects[1][1], cardRects[1][2], cardRects[1][3], 0, i, y, 20 );
            }
        }

        x = scratch[1];

        GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_PETIT ), cardRects[0][0], cardRects[0][1], cardRects[0][2], cardRects[0][3], 2, x, y, 20 );
    }

    /**
     * Builds a frame 215 pixels wider than its 5-pixel cap from x, tiling 32-pixel pieces and
     * cutting the last one short: x 10 puts the caps at 10 and 225.
     */
    private void drawLargeFrame( Graphics g, int x, int y )
    {
        scratch[0] = x;
        scratch[1] = x + 240 - bannerRects[0][2] - 20;

        GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_GRAND ), bannerRects[0][0], bannerRects[0][1], bannerRects[0][2], bannerRects[0][3], 0, scratch[0], y, 6 );
        scratch[0] += bannerRects[0][2];

        while ( scratch[0] < scratch[1] )
        {
            if ( scratch[0] + bannerRects[1][2] > scratch[1] )
            {
                GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_GRAND ), bannerRects[1][0], bannerRects[1][1], scratch[1] - scratch[0], bannerRects[1][3], 0, scratch[0], y, 6 );
            }
            else
            {
                GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_GRAND ), bannerRects[1][0], bannerRects[1][1], bannerRects[1][2], bannerRects[1][3], 0, scratch[0], y, 6 );
            }

            scratch[0] += bannerRects[1][2];
        }

        scratch[0] = scratch[1];

        GameCanvas.drawSprite( g, screen.getImage( GameCanvas.IMG_CADRE_GRAND ), bannerRects[0][0], bannerRects[0][1], bannerRects[0][2], bannerRects[0][3], 2, scratch[0], y, 6 );
    }

    /**
     * Takes over any pending state and runs its entry actions, then advances timers and requests
     * the next state; a state requested here is entered on the next call.
     */
    public final void update( long timeElapsed )
    {
        // Entry actions run once when a new state is taken over
        if ( pendingState != FUNCTION_UPDATE )
        {
            currentState = pendingState;
            pendingState = FUNCTION_UPDATE;

            switch ( currentState )
            {
            case FUNCTION_INIT:

                // A run at level 1 plays rounds 5 to 9, any other level rounds 0 to 4, matching
                // the round label arithmetic.
                if ( level == 1 )
                {
                    setRound( ROUNDS_PER_SERIES );
                }
                else
                {
                    setRound( 0 );
                }

                redrawPending = true;

                score = 0;

                screen.loadImage( GameCanvas.IMG_CHRONO );
                screen.loadImage( GameCanvas.IMG_CADRE_GRAND );
                screen.loadImage( GameCanvas.IMG_CADRE_PETIT );
                screen.loadImage( GameCanvas.IMG_NUMERO_CASE );
                screen.loadImage( GameCanvas.IMG_SCINTILLE );

                screen.initBounds();

                // Centres the picture between the progress row and the card row; with bounds 40
                // and 300 this gives (300 - 20 - 45 - 40 + 10) / 2 + 40 = 142.
                cardY = (short) ( ( screen.getBound( ROW_STATUS ) - 20 - cardRects[0][3] - screen.getBound( ROW_PROGRESS ) + 10 ) / 2 + screen.getBound( ROW_PROGRESS ) );

                cardImages[0] = Image.createImage( cardSize, cardSize );
                cardImages[1] = Image.createImage( cardSize, cardSize );
                cardImages[2] = Image.createImage( cardSize, cardSize );
                cardImages[3] = Image.createImage( cardSize, cardSize );

                pictureBuffer = Image.createImage( cardSize * 3, cardSize * 3 );

                pendingState = FUNCTION_MAIN;
                break;

            case FUNCTION_MAIN:

                reveal = true;

                redrawPending = true;

                selectedIndex = -1;

                // The big picture's frame starts one tile left of the buffer so its cap stays
                // outside and only tiles show.
                Graphics g = pictureBuffer.getGraphics();

                drawLargeFrame( g, -bannerRects[1][2], pictureBuffer.getHeight() / 2 );

                drawNoise( g, 0, 0 );

                // Masking the sign bit keeps the remainder non-negative; the same idiom is used
                // for every random draw.
                correctIndex = (byte) ( ( GameUtil.random.nextInt() & 0x7fffffff ) % cardCount );

                // Wrong cards get their own noise, the correct one shows a crop of the big picture
                for ( scratch[2] = 0; scratch[2] < cardCount; ++scratch[2] )
                {
                    if ( scratch[2] != correctIndex )
                    {
                        cardGraphics = cardImages[scratch[2]].getGraphics();

                        drawFrame( cardGraphics, 0, 0 );

                        cardGraphics.setClip( clipBounds[0], clipBounds[0], clipBounds[1], clipBounds[1] );

                        // The -cardSize noise offset places the 45-pixel card over the middle of
                        // the 135-pixel noise field, so decoys look like crops of a different
                        // picture.
                        drawLargeFrame( cardGraphics, -bannerRects[1][2], cardSize / 2 );

                        drawNoise( cardGraphics, -cardSize, -cardSize );
                    }
                }

                cardGraphics = cardImages[correctIndex].getGraphics();

                drawFrame( cardGraphics, 0, 0 );

                cardGraphics.setClip( clipBounds[0], clipBounds[0], clipBounds[1], clipBounds[1] );
                // Centring the buffer on the card shows exactly its middle 45 pixels, clipped to
                // the inner window.
                cardGraphics.drawImage( pictureBuffer, cardSize / 2, cardSize / 2, Graphics.HCENTER | Graphics.VCENTER );

                startLoopSound();
                break;

            case FUNCTION_FINISH_ROUND:

                reveal = true;
                flashPending = true;

                elapsedTime = 0;
                break;

            case FUNCTION_NEXT_ROUND:

                statusPending = true;
                GameUtil.playSound( SOUND_NEXT_ROUND, 1 );

                elapsedTime = 0;
                break;

            case FUNCTION_HIGHSCORE:

                // Records the series score for this exercise and level.
                screen.record( EXERCISE_ID, (byte) score, level );

                stopAllEffects();

                GameCanvas.playMenuMusic();
                break;
            }
        }

        if ( pauseRequested )
        {
            // The pause flag is kept only while the pause menu is still the current screen.
            if ( GameUtil.currentScreen != SCREEN_PAUSE_MENU )
            {
                startLoopSound();
                pauseRequested = false;
            }
        }

        switch ( currentState )
        {
        case FUNCTION_MAIN:

            elapsedTime += timeElapsed;

            // Running out of time counts as a wrong answer, so the correct card blinks afterwards.
            if ( elapsedTime >= timeLimit )
            {
                stopAllEffects();

                GameUtil.play( SOUND_WRONG );

                pendingState = FUNCTION_FINISH_ROUND;

                answeredCorrect = false;
                labelPending = true;
            }
            break;

        case FUNCTION_FINISH_ROUND:

            elapsedTime += timeElapsed;

            // Holds the result for 2.1 seconds; round 4 or round 9 is the last of a series, so the
            // run ends there.
            if ( elapsedTime >= 2100 )
            {
                if ( round + 1 == ROUNDS_PER_SERIES || round + 1 == 10 )
                {
                    pendingState = FUNCTION_HIGHSCORE;
                }
                else
                {
                    pendingState = FUNCTION_NEXT_ROUND;
                }
            }
            break;

        case FUNCTION_NEXT_ROUND:

            // Waits for the banner animation to finish before starting the round.
            if ( screen.advanceBanner( timeElapsed ) )
            {
                // Difficulty climbs only after correct answers: from row 5, a correct round 5
                // gives round 6 row 6, while a wrong one keeps row 5.
                if ( answeredCorrect )
                {
                    levelIndex++;
                }

                setRound( ++round );

                pendingState = FUNCTION_MAIN;
            }
            break;

        case FUNCTION_HIGHSCORE:

            screen.advanceCoach( timeElapsed );
            break;
        }
    }

    public final void keyPressed( int key )
    {
        // Suspend sounds and force a full repaint
        if ( key == 8192 && currentState != FUNCTION_HIGHSCORE )
        {
            stopAllEffects();

            GameUtil.showPauseMenu();

            screen.dirty = true;

            pauseRequested = true;
        }

        switch ( currentState )
        {
        case FUNCTION_MAIN:

            // Each digit key picks a fixed card slot: 1 picks 0, 2 picks 1, 3 picks 2, 4 picks 3.
            switch ( key )
            {
            case KEY_1:

                chooseCard( 0 );
                break;

            case KEY_4:

                chooseCard( 3 );
                break;

            case KEY_3:

                chooseCard( 2 );
                break;

            case KEY_2:

                chooseCard( 1 );
                break;
            }
            break;

        // On the result screen keys are handed to the shared widget with the score and level.
        case FUNCTION_HIGHSCORE:

            screen.onKeyPress( key, score, 0, level );
            break;
        }
    }

    /**
     * Keys for slots beyond cardCount are ignored, so with two cards keys 3 and 4 do nothing.
     */
    private void chooseCard( int index )
    {
        if ( index < cardCount )
        {
            stopAllEffects();

            selectedIndex = (byte) index;

            if ( index == correctIndex )
            {
                GameUtil.playSound( SOUND_CORRECT, 1 );

                answeredCorrect = true;

                // Bonus for a quick answer
                score += 15 + ( elapsedTime < 5000 ? 5 : 0 );
            }
            else
            {
                GameUtil.play( SOUND_WRONG );

                answeredCorrect = false;
            }

            pendingState = FUNCTION_FINISH_ROUND;
            labelPending = true;
        }
    }

    /**
     * Draws four random shapes over a square three card sizes wide from (x, y): noiseType 1 always
     * gives discs, noiseType 2 discs or lines at even odds, and noiseType 0 always lines.
     */
    private void drawNoise( Graphics g, int x, int y )
    {
        for ( scratch[0] = 0; scratch[0] < 4; ++scratch[0] )
        {
            if ( paletteMode == 1 )
            {
                g.setColor( paletteColors[0] );
            }
            else
            {
                g.setColor( paletteColors[scratch[0]] );
            }

            if ( noiseType != NOISE_OFF && ( noiseType != NOISE_DOTS || ( GameUtil.random.nextInt() & 0x7fffffff ) % 2 != 0 ) )
            {
                // Disc diameter from 22 to 45, since the remainder by 24 ranges 0 to 23.
                scratch[1] = cardSize / 2 + ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize - cardSize / 2 + 1 );

                // The disc centre lands between x + 45 - d/3 and x + 90 + d/3; with d 30 that is x
                // + 35 to x + 100, around the middle third.
                g.fillArc( x - scratch[1] / 2 + ( cardSize - scratch[1] / 3 ) + ( ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize + ( scratch[1] / 3 << 1 ) + 1 ) ), y - scratch[1] / 2 + ( cardSize - scratch[1] / 3 ) + ( ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize + ( scratch[1] / 3 << 1 ) + 1 ) ), scratch[1], scratch[1], 0, ARC_FULL );
            }
            else
            {
                switch ( ( GameUtil.random.nextInt() & 0x7fffffff ) % 3 )
                {
                case 0:

                    // A horizontal bar 2 high in the middle third, 92 to 133 wide, starting up to
                    // 45 in from the left.
                    g.fillRect( x + ( ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize + 1 ) ), y + cardSize + ( 2 + ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize - 8 - 2 + 1 ) ), ( cardSize << 1 ) + ( 2 + ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize - 2 - 2 + 1 ) ), 2 );
                    break;

                case 1:

                    // A vertical bar 2 wide in the middle third, 90 to 135 high.
                    g.fillRect( x + cardSize + ( 2 + ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize - 8 - 2 + 1 ) ), y + ( ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize + 1 ) ), 2, ( cardSize << 1 ) + ( ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize + 1 ) ) );
                    break;

                case 2:

                    // Each diagonal runs between opposite edges through the field's centre, drawn
                    // twice one pixel apart for a 2-pixel stroke.
                    scratch[1] = ( GameUtil.random.nextInt() & 0x7fffffff ) % ( cardSize * 3 + 1 );

                    if ( ( GameUtil.random.nextInt() & 0x7fffffff ) % 2 == 0 )
                    {
                        g.drawLine( x + scratch[1], y, x + cardSize * 3 - scratch[1], y + cardSize * 3 );
                        g.drawLine( x + scratch[1] + 1, y, x + cardSize * 3 - scratch[1] + 1, y + cardSize * 3 );
                    }
                    else
                    {
                        g.drawLine( x, y + scratch[1], x + cardSize * 3, y + cardSize * 3 - scratch[1] );
                        g.drawLine( x, y + scratch[1] + 1, x + cardSize * 3, y + cardSize * 3 - scratch[1] + 1 );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Copies the difficulty row into the round settings, turning seconds into milliseconds; 5
     * seconds gives 5000, which fits in a short.
     */
    private void setRound( int newRound )
    {
        round = newRound;

        if ( levelIndex == -1 )
        {
            levelIndex = round;
        }

        noiseType = levelTable[levelIndex][0];
        paletteMode = levelTable[levelIndex][1];
        cardCount = levelTable[levelIndex][2];
        timeLimit = (short) ( levelTable[levelIndex][3] * 1000 );
    }

    /**
     * Drops the scratch and card arrays and unloads the five images loaded in INIT, so paint and
     * update must not run in MAIN afterwards.
     */
    public final void release()
    {
        scratch = null;
        cardImages = null;

        screen.unloadImage( GameCanvas.IMG_CHRONO );
        screen.unloadImage( GameCanvas.IMG_CADRE_GRAND );
        screen.unloadImage( GameCanvas.IMG_CADRE_PETIT );
        screen.unloadImage( GameCanvas.IMG_NUMERO_CASE );
        screen.unloadImage( GameCanvas.IMG_SCINTILLE );
    }

    /**
     * Only MAIN has a background sound; it passes -1 as the count, unlike the 1 used for one-shot
     * sounds.
     */
    private void startLoopSound()
    {
        switch ( currentState )
        {
        case FUNCTION_MAIN:

            GameUtil.playSound( SOUND_TICK, -1 );
            break;

        case FUNCTION_INIT:
        case FUNCTION_FINISH_ROUND:
        case FUNCTION_NEXT_ROUND:
        case FUNCTION_HIGHSCORE:
        case FUNCTION_UPDATE:
            break;
        }
    }

    /**
     * Stops each of the four sounds this game plays, if it is the one currently playing.
     */
    private static void stopAllEffects()
    {
        GameUtil.stopIfCurrent( SOUND_TICK );
        GameUtil.stopIfCurrent( SOUND_CORRECT );
        GameUtil.stopIfCurrent( SOUND_WRONG );
        GameUtil.stopIfCurrent( SOUND_NEXT_ROUND );
    }
}
