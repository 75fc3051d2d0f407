/*
 * Runs a card-matching minigame over five stages. update drives a small state machine: 0 builds a
 * grid from levelTable and loads images, 1 plays, 2 shows a banner between stages, and 3 shows the
 * final result. paint draws whatever the current state needs. keyPressed only records intent, a
 * pending flip press and the last cursor key, and update consumes and clears both on its next
 * call, so flips and cursor skipping happen inside update. Each card is an int array shared by
 * update and drawCards, and its flip animation frame is counted in cards[i][5].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MemoryGame {
    // render/canvas reference
    private GameCanvas view;

    // state machine
    private int state = 0;

    // setup parameters
    private int pairCount = 0;
    /**
     * Grid size comes from levelTable; cursorCol wraps within 0..columns-1 and cursorRow within
     * 0..rows-1.
     */
    private int columns = 0;
    private int rows = 0;
    /**
     * Decremented once per mismatched pair; reaching 0 loses the stage and stops keyPressed from
     * accepting play input.
     */
    private int attemptsLeft = 0;

    // grid spec
    private short cardSize;
    /**
     * One int array per grid cell from layoutCells: [0] and [1] are the point the card is centred
     * on, [3] the face (0..14) or -1 for an empty slot, [4] 1 while face down and 0 once face up,
     * [5] the flip frame or -1 when still. For example, a 3x3 grid with 4 pairs leaves exactly one
     * slot at -1.
     */
    private int[][] cards;
    private int cursorCol = 0;
    private int cursorRow = 0;

    // flow tracking
    private int[] flippedIndexes = new int[]{-1,-1};
    /**
     * flippedIndexes holds the cells turned in the current attempt, with -1 meaning free;
     * flippedCount is 0, 1 or 2 and selects the next slot to fill.
     */
    private int flippedCount = 0;
    private int matchedPairs = 0;
    private boolean levelWon;
    /**
     * revealing sets the direction of every running flip, with frames counting up to show a card
     * and down to hide it. busy stays true while a flip runs or a mismatched pair waits to be
     * hidden, and moveCursor ignores keys meanwhile.
     */
    private boolean revealing = false;
    private boolean busy = false;
    /**
     * animating starts the star animation at the end of a lost stage; animFrame then climbs to
     * animSprites.length, at which point drawCards stops drawing stars.
     */
    private boolean animating = false;
    private byte animFrame;

    // difficulty/level mapping
    private int difficulty = 0;
    /**
     * roundIndex picks the levelTable row, plus 5 on difficulty 1, and advances only after a stage
     * that ends with attempts left; stageIndex counts the stages played.
     */
    private int roundIndex = 0;
    private int stageIndex = 0;
    /**
     * Last key that actually moved the cursor; it is cleared at the end of each play update.
     */
    private int pendingKey = 0;

    // timers
    private long elapsedSinceFlip = 0;
    /**
     * elapsedSinceFlip times the pause before a mismatch is hidden; phaseTime is reset when a
     * stage ends and times the ending sequence.
     */
    private long phaseTime = 0;
    /**
     * Rows 0-4 serve difficulty 0 and rows 5-9 difficulty 1; columns 1 to 4 give pairs, columns,
     * rows and attempts. Example: row 1 puts 4 pairs (8 cards) on a 3x3 grid, leaving one empty
     * slot, with 5 attempts.
     */
    private int[][] levelTable = new int[][]{
        {0,2,2,2,3},
        {0,4,3,3,5},
        {0,4,3,3,5},
        {0,8,4,4,12},
        {0,8,4,4,12},
        {1,8,4,4,12},
        {1,8,4,4,11},
        {1,8,4,4,10},
        {1,8,4,4,9},
        {1,8,4,4,9}
    };

    private boolean pressPending=false;
    /**
     * canFlip is false from a mismatch until that pair has been hidden again, which blocks both
     * flipping and cursor moves.
     */
    private boolean canFlip=true;
    private boolean ending=false;
    /**
     * Exit flag for the empty-slot skipping loop in update.
     */
    private boolean cursorOnCard=false;
    private boolean introActive=true;
    private int score=0;
    private int[][] cardSprites; // assigned below
    private int[][] animSprites; // assigned below
    /**
     * Bar width per flip frame: frames 0-1 draw the back and frames 2-4 the front, and frame 4
     * also draws the face. The widths rise to 50 at frame 2 and fall again.
     */
    private static final byte[] flipNarrowing = {10,30,50,30,10};

    /**
     * Starts in state 0 so that the first update builds the level; a diff of 1 selects the second
     * half of levelTable.
     */
    public MemoryGame(GameCanvas view, int diff){
        this.view = view;
        this.state = 0;
        // Each entry is {x, y, w, h} within IMG_SYMBOLEMEMORY; there are 15 faces, matching the %15 face
        // choice in setupLevel.
        this.cardSprites = new int[][]{{0,0,35,33},{35,0,17,36},{52,0,36,37},{88,0,37,35},{125,0,32,33},{157,0,13,39},{170,0,31,37},{201,0,18,41},{219,0,30,32},{0,41,39,28},{39,41,38,27},{77,41,44,24},{121,41,31,31},{152,41,42,24},{194,41,39,28}};
        this.animSprites = new int[][]{{0,0,36,36},{0,36,20,19},{0,55,7,7}};
        this.difficulty = diff;
        GameUtil.stopSound();
    }

    /**
     * Draws nothing in state 0 or in unknown states; in play the header shows the stage as "n/5"
     * and drawDigitPair shows the attempts left.
     */
    public final void paint(Graphics g){
        switch(state){
            case 1:
                view.drawFloor(g);
                GameCanvas.clipFull(g);
                view.drawSoftKeys(g,false,true,-1,4,true);
                view.drawHeader(g,String.valueOf(stageIndex+1)+"/"+5,163,true);
                view.drawDigitPair(g,attemptsLeft);
                drawCards(g);
                break;
            case 2:
                view.drawFloor(g);
                view.drawBanner(g,stageIndex+1);
                view.drawSoftKeys(g,false,true,-1,4,true);
                view.drawHeader(g,String.valueOf(stageIndex+1)+"/"+5,163,false);
                break;
            case 3:
                view.drawResult(g,score); break;
            default: break;
        }
    }

    /**
     * A card whose frame is -1 is drawn as a still tile: 3 when face down, 6 for an empty slot,
     * and 2 with its face when face up. Otherwise it is drawn as a bar whose width comes from
     * flipNarrowing. The cursor arrow sits over cell rows*cursorRow+cursorCol until the stage
     * ends, and while animating every cell shows a star frame instead.
     */
    private void drawCards(Graphics g){
        for(int i=0;i<cards.length;i++){
            if(!animating){
                if(cards[i][5]==-1){
                    if(cards[i][4]==1 && cards[i][3]!=-1){
                        view.drawTile(g,3,cards[i][0],cards[i][1]);
                    } else if(cards[i][3]==-1){
                        view.drawTile(g,6,cards[i][0],cards[i][1]);
                    } else {
                        view.drawTile(g,2,cards[i][0],cards[i][1]);
                    }
                    if(cards[i][3]!=-1 && cards[i][4]==0) drawCardFace(g,cards[i][0],cards[i][1],cards[i][3]);
                } else {
                    // flipNarrowing.length/2 is 2, so frames 0 and 1 use the back bar and frames 2
                    // to 4 use the front bar.
                    if(cards[i][5]< flipNarrowing.length/2){
                        view.drawBar(g,3,cards[i][0],cards[i][1],flipNarrowing[cards[i][5]]);
                    } else {
                        view.drawBar(g,2,cards[i][0],cards[i][1],flipNarrowing[cards[i][5]]);
                        if(cards[i][5]==flipNarrowing.length-1) drawCardFace(g,cards[i][0],cards[i][1],cards[i][3]);
                    }
                }
                if(i==rows*cursorRow+cursorCol && !ending){
                    g.drawImage(view.getImage(GameCanvas.IMG_MEMORY_FLECHE), cards[i][0], cards[i][1], Graphics.HCENTER|Graphics.VCENTER);
                }
            } else {
                if(animFrame < animSprites.length) GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_DANCE_STAR), animSprites[animFrame][0], animSprites[animFrame][1], animSprites[animFrame][2], animSprites[animFrame][3], Sprite.TRANS_NONE, cards[i][0], cards[i][1], Graphics.HCENTER|Graphics.VCENTER);
            }
        }
    }

    private void drawCardFace(Graphics g,int x,int y,int face){
        GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SYMBOLEMEMORY), cardSprites[face][0], cardSprites[face][1], cardSprites[face][2], cardSprites[face][3], Sprite.TRANS_NONE, x, y, Graphics.HCENTER|Graphics.VCENTER);
    }

    public final void update(long delta){
        switch(state){
            case 0:
                // Difficulty 1 reads levelTable rows 5-9 instead of rows 0-4.
                if(difficulty==1) setupLevel(roundIndex+5); else setupLevel(roundIndex);
                view.initBounds();
                view.loadImage(GameCanvas.IMG_MEMORY_FLECHE);
                view.loadImage(GameCanvas.IMG_SYMBOLEMEMORY);
                view.loadImage(GameCanvas.IMG_TOOLTIP);
                state = 1;
                break;
            case 1:
                phaseTime += delta;
                elapsedSinceFlip += delta;
                if(introActive && view.advanceBanner(delta)) introActive=false;
                cursorOnCard=false;
                // Skips empty slots by repeating the last key that moved the cursor; on a grid
                // with no cards this loop would never end.
                while(cursorOnCard==false){
                    cursorOnCard = true;
                    if(cards[rows*cursorRow+cursorCol][3]==-1){ moveCursor(pendingKey); cursorOnCard=false; }
                }
                // A flip starts only on a face-down, non-empty card while no other flip or
                // mismatch is pending. The cursor cannot move while busy, so the cell recorded
                // when the flip finishes is this card.
                if(pressPending && canFlip && busy==false && cards[rows*cursorRow+cursorCol][4]==1 && cards[rows*cursorRow+cursorCol][3]!=-1){
                    cancelSounds();
                    cards[rows*cursorRow+cursorCol][5]=0; revealing=true; busy=true;
                    GameUtil.playSound(8212,1);
                }
                // Climbs one step per update and stops at 3, the first value drawCards does not
                // draw.
                if(animating) animFrame = (byte)Math.min(animFrame+1, animSprites.length);
                if(busy){
                    for(int i=0;i<cards.length;i++){
                        if(cards[i][5]>-1){
                            // Revealing counts the frame up to flipNarrowing.length (5) and hiding
                            // counts it down to -1; either end resets the frame to -1.
                            if(revealing) cards[i][5]++; else cards[i][5]--;
                            if((cards[i][5]==flipNarrowing.length && revealing) || (cards[i][5]==-1 && !revealing)){
                                cards[i][5]=-1;
                                if(revealing){
                                    cards[i][4]=0;
                                    if(ending==false){
                                        // The revealed cell is taken from the cursor position, not
                                        // from i.
                                        flippedIndexes[flippedCount]=rows*cursorRow+cursorCol; flippedCount++;
                                        if(flippedCount>1){
                                            // Example: faces 7 and 7 match, adding 2 to the score
                                            // and keeping the attempts. Faces 7 and 3 leave busy
                                            // true, start the 1000 ms wait and cost one attempt.
                                            if(cards[flippedIndexes[0]][3]==cards[flippedIndexes[1]][3]){
                                                view.spawnParticles(cards[flippedIndexes[0]][0]-cardSize/2, cards[flippedIndexes[0]][1]-cardSize/2, cardSize, cardSize, true);
                                                view.spawnParticles(cards[flippedIndexes[1]][0]-cardSize/2, cards[flippedIndexes[1]][1]-cardSize/2, cardSize, cardSize, true);
                                                flippedCount=0; flippedIndexes[0]=-1; flippedIndexes[1]=-1; matchedPairs++; score+=2; cancelSounds(); GameUtil.playSound(32769,1); busy=false;
                                            } else { canFlip=false; elapsedSinceFlip=0; attemptsLeft--; }
                                        } else { busy=false; }
                                    }
                                } else { canFlip=true; busy=false; }
                            }
                        }
                    }
                }
                // hide a mismatched pair once, while both indexes are still recorded
                if(elapsedSinceFlip>1000 && canFlip==false && flippedCount>1){
                    // Starting both frames at 4 with revealing false makes the busy loop count
                    // them down to -1, after which canFlip and busy are reset.
                    revealing=false; cards[flippedIndexes[0]][5]=flipNarrowing.length-1; cards[flippedIndexes[1]][5]=flipNarrowing.length-1; cards[flippedIndexes[0]][4]=1; cards[flippedIndexes[1]][4]=1; flippedCount=0; flippedIndexes[0]=-1; flippedIndexes[1]=-1;
                }
                if(ending){
                    if(levelWon){
                        // Until 2000 ms after a win, each update sparkles at a random point whose
                        // x and y come from two separately chosen cards.
                        if(phaseTime>2000 && levelWon) endStage(); else view.spawnParticle(cards[(GameUtil.random.nextInt()&0x7fffffff)%cards.length][0], cards[(GameUtil.random.nextInt()&0x7fffffff)%cards.length][1], (byte)((GameUtil.random.nextInt()&0x7fffffff)%4));
                    } else {
                        // A lost stage runs in steps from phaseTime 0: at 2 s every remaining
                        // face-down card is flipped open, at 4 s the star animation starts with a
                        // sound, and at 5 s the stage ends. busy stays true after that reveal
                        // because ending skips its reset, so the 2 s step runs once.
                        if(phaseTime>5000) endStage();
                        else if(phaseTime>4000 && animating==false){ animating=true; GameUtil.play(32770); }
                        else if(phaseTime>2000 && busy==false){
                            for(int i=0;i<cards.length;i++) if(cards[i][4]==1 && cards[i][3]!=-1) cards[i][5]=0;
                            revealing=true; busy=true;
                        }
                    }
                }
                // attemptsLeft drops only on a mismatch, so a final matching pair counts as a win
                // even with one attempt left; phaseTime restarts to time the ending.
                if((attemptsLeft==0 || matchedPairs==pairCount) && ending==false){
                    if(attemptsLeft==0) levelWon=false; else levelWon=true; ending=true; phaseTime=0;
                }
                // Input is consumed on every update, so a press that cannot flip now is dropped.
                pressPending=false; pendingKey=0;
                break;
            case 2:
                if(view.advanceBanner(delta)) state=0; break;
            case 3: view.advanceCoach(delta); break;
            default: break;
        }
    }

    /**
     * After five stages, total is twice the sum of the pair counts in the first five rows for the
     * difficulty. Example for difficulty 0: (2+4+4+8+8)*2 = 52, so a score of 26 is recorded as
     * 50. The resulting percentage is cast to a byte for record.
     */
    private void endStage(){
        view.clearParticles();
        stageIndex++;
        if(stageIndex<5){
            // A stage that ends with no attempts left replays the same levelTable row next time.
            if(attemptsLeft>0) roundIndex++;
            state=2; GameUtil.playSound(32771,1);
        } else {
            int total=0; for(int i=0;i<5;i++){ if(difficulty==1) total+= levelTable[i+5][1]<<1; else total+= levelTable[i][1]<<1; }
            score = score*100/total; view.record(7,(byte)score,difficulty); cancelSounds(); GameCanvas.playMenuMusic(); state=3;
        }
    }

    /**
     * Moves one cell with wrap-around; for example, a column decrement from 0 goes to columns-1.
     * Unlisted key codes, and any key while busy, change nothing.
     */
    private void moveCursor(int key){
        if(busy) return;
        switch(key){
            case 4: case 131072:
                if(cursorRow>0) cursorRow--; else cursorRow=rows-1; break;
            case 256: case 262144:
                if(cursorRow<rows-1) cursorRow++; else cursorRow=0; break;
            case 16: case 32768:
                if(cursorCol>0) cursorCol--; else cursorCol=columns-1; break;
            case 64: case 65536:
                if(cursorCol<columns-1) cursorCol++; else cursorCol=0; break;
        }
    }

    /**
     * Play input is accepted only while attempts remain; a press only sets pressPending, which
     * update then acts on.
     */
    public final void keyPressed(int key){
        switch(state){
            case 1:
                if(attemptsLeft>0){
                    switch(key){
                        case 32: case 16384: if(busy==false && canFlip==true) pressPending=true; break;
                        case 8192: cancelSounds(); GameUtil.showPauseMenu(); break;
                    }
                    // pendingKey, the last key that moved the cursor, lets update keep moving past empty slots.
                    if(canFlip==true){ int r=cursorRow, c=cursorCol; moveCursor(key); if(r!=cursorRow || c!=cursorCol) pendingKey=key; }
                }
                break;
            // The banner state reacts only to the pause key.
            case 2: switch(key){ case 8192: cancelSounds(); GameUtil.showPauseMenu(); break; } break;
            case 3: view.onKeyPress(key,score, 1, difficulty); break;
            default: break;
        }
    }

    /**
     * Rebuilds the grid for one levelTable row. Every cell starts empty and face down; each pair
     * then draws two distinct empty cells by retrying random picks, and a face not yet used
     * anywhere on the grid. With 15 faces and at most 8 pairs, and with pairs*2 never exceeding
     * the cell count in the table, the retries always find a fit.
     */
    private void setupLevel(int levelIndex){
        int ix1=0,ix2=0,face=0,done=0; busy=false; animating=false;
        pairCount = levelTable[levelIndex][1];
        columns = levelTable[levelIndex][2];
        rows = levelTable[levelIndex][3];
        attemptsLeft = levelTable[levelIndex][4];
        if(cards!=null) cards=null;
        cards = view.layoutCells(columns,rows,6);
        // The vertical distance between cells 0 and columns, used as the particle box around a
        // matched card.
        cardSize=(short)(cards[columns][1]-cards[0][1]);
        for(int i=0;i<cards.length;i++){ cards[i][3]=-1; cards[i][2]=0; cards[i][4]=1; cards[i][5]=-1; }
        for(int i=0;i<pairCount;i++){
            done=0; while(done==0){ ix1 = (GameUtil.random.nextInt()&0x7fffffff)%cards.length; if(cards[ix1][3]==-1) done=1; }
            done=0; while(done==0){ ix2 = (GameUtil.random.nextInt()&0x7fffffff)%cards.length; if(cards[ix2][3]==-1 && ix2!=ix1) done=1; }
            done=0; while(done==0){ done=1; face = (GameUtil.random.nextInt()&0x7fffffff)%15; for(int j=0;j<cards.length;j++) if(cards[j][3]==face){ done=0; break; } }
            cards[ix1][3]=face; cards[ix2][3]=face;
        }
        matchedPairs=0; ending=false; introActive=true; cursorRow=0; cursorCol=0; animFrame=0;
        // Moves the starting cursor right past an empty cell; busy was cleared above, so
        // moveCursor does not ignore the move.
        done=0; while(done==0){ done=1; if(cards[rows*cursorRow+cursorCol][3]==-1){ moveCursor(65536); done=0; } }
    }

    /**
     * Passes each of the four sound ids this class plays to stopIfCurrent.
     */
    private static void cancelSounds(){ GameUtil.stopIfCurrent(8212); GameUtil.stopIfCurrent(32769); GameUtil.stopIfCurrent(32770); GameUtil.stopIfCurrent(32771); }

    /**
     * Nulls every table and unloads the three images loaded in state 0, so paint and update must
     * not run afterwards.
     */
    public final void release(){ cards=null; flippedIndexes=null; levelTable=null; cardSprites=null; animSprites=null;
        view.unloadImage(GameCanvas.IMG_MEMORY_FLECHE); view.unloadImage(GameCanvas.IMG_SYMBOLEMEMORY); view.unloadImage(GameCanvas.IMG_TOOLTIP); }
}
