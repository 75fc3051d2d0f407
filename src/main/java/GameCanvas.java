/*
 * Draws the menus, framed text boxes, softkeys, banners, score chart, coach sprite and spark
 * particles of a 240 by 320 screen, using images loaded on demand by index, and runs the per-call
 * timers that animate them. It also holds the player's progress: two-series score histories per
 * exercise, per-category results of finished series with their day numbers, and unlock flags.
 * saveState() and loadState() write and read these in one fixed byte order. record() and
 * finishRound() store results and save them, and validateScore() either buffers a score for
 * finishRound() or marks passes and unlocks. Many methods share scratch, digitsBuf and layout
 * fields as working storage, so each call overwrites values the previous one left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    // Indices into imagePaths
    public static int IMG_LOGO_BULKY = 1;
    public static int IMG_LOGO_EN = 3;
    public static int IMG_LOGO_FR = 4;
    public static int IMG_LOGO_IT = 5;
    public static int IMG_LOGO_DE = 6;
    public static int IMG_LOGO_ES = 7;
    public static int IMG_BOUTON_OFF = 8;
    public static int IMG_BOUTON_ON = 9;
    /**
     * Each index constant must equal the position of its path in imagePaths, because getImage(i)
     * loads imagePaths[i]. The constants that are not final can be reassigned at run time, and
     * that would redirect every later drawing call that uses them.
     */
    private static int IMG_SOFTKEY = 10;
    private static int IMG_ARROWS = 11;
    public static final int IMG_CADRE = 12;
    public static final int IMG_FOND_MENU = 13;
    public static int IMG_FOND = 14;
    private static int IMG_COACH = 15;
    public static int IMG_BORDURE_UP = 16;
    private static int IMG_BORDURE_DOWN = 17;
    public static int IMG_COMPTEUR = 18;
    public static int IMG_BALLE = 19;
    public static int IMG_CADRE_PETIT = 20;
    public static int IMG_CADRE_MOYEN = 21;
    public static int IMG_CADRE_GRAND = 22;
    public static int IMG_NUMERO_CASE = 23;
    public static int IMG_TYPO = 24;
    public static int IMG_TYPO0 = 25;
    public static int IMG_TYPO2 = 26;
    public static int IMG_TYPO4 = 27;
    public static final int IMG_TYPO_YELLOW = 28;
    public static int IMG_TYPO_BLUE = 29;
    public static int IMG_SNOW_TREMPLIN = 30;
    public static int IMG_SNOW_DECOR = 31;
    public static int IMG_SNOW_DECOR2 = 32;
    public static int IMG_SNOW_PISTE = 33;
    public static int IMG_SNOW_PLAYER = 34;
    public static int IMG_SNOW_PNJ = 35;
    public static int IMG_COMPTEUR2 = 36;
    public static int IMG_TREMPLIN_ARROW = 37;
    public static int IMG_BLUE_FLAG = 38;
    public static int IMG_RED_FLAG = 39;
    public static int IMG_FLAG_JAUNE = 40;
    public static int IMG_MINIFLAG = 41;
    public static int IMG_CURSEUR = 42;
    public static int IMG_COUDE = 43;
    public static int IMG_WRONG = 44;
    public static int IMG_TOOLTIP = 45;
    public static int IMG_SYMBOLES = 46;
    public static int IMG_CADRE_HIT = 47;
    public static int IMG_CADRE_MISS = 48;
    public static int IMG_CALENDAR = 49;
    public static int IMG_DANCE_FLOOR = 50;
    public static int IMG_DANCE_VALID = 51;
    public static int IMG_DANCE_EXPLOSE = 52;
    public static int IMG_DANCE_STAR = 53;
    public static int IMG_DANCE_TOUCHES = 54;
    public static int IMG_DANCE_TOUCHES2 = 55;
    public static int IMG_DANCE_PUBLIQUE = 56;
    public static int IMG_DANCE_CORPS = 57;
    public static int IMG_OBJETS = 58;
    public static int IMG_BASKET_DECOR = 59;
    public static int IMG_BASKET_JAUGE = 60;
    public static int IMG_BASKET_JOUEUR = 61;
    public static int IMG_BASKET_PANNEAU = 62;
    public static int IMG_BASKETBALL = 63;
    public static int IMG_BASKET_FILET = 64;
    public static int IMG_BASKET_BALLS = 65;
    public static int IMG_BASKET_CADRAN = 66;
    public static int IMG_BASKET_FLECHE = 67;
    private static int IMG_PICTO = 68;
    public static int IMG_CADRE_SELECTION = 69;
    public static int IMG_TENNIS_DECOR = 70;
    public static int IMG_TENNIS_BALL = 71;
    public static int IMG_TENNIS_JAUGE = 72;
    public static int IMG_TENNIS_JAUGE2 = 73;
    public static int IMG_TENNIS_ROND = 74;
    public static int IMG_TENNIS_ROND2 = 75;
    public static int IMG_DANCE_STAR2 = 76;
    public static int IMG_DIFF_BOULE = 77;
    public static int IMG_DIFF_CHEVEUX = 78;
    public static int IMG_DIFF_COACH = 79;
    public static int IMG_DIFF_OBJETSGRIS = 80;
    public static int IMG_DIFF_POMME = 81;
    public static int IMG_DIFF_TATOUAGE = 82;
    public static int IMG_DIFF_BODYPARTS = 83;
    public static int IMG_GRAVITY_BARRE = 84;
    public static int IMG_SAUTEURS = 85;
    public static int IMG_SYMBOLEMEMORY = 86;
    public static int IMG_CASE = 87;
    public static int IMG_FLECHE = 88;
    public static int IMG_TAB = 89;
    public static int IMG_BIGFRAME = 90;
    public static int IMG_MEDIUMFRAME = 91;
    public static int IMG_FORMES = 92;
    public static int IMG_BIGWHITEBOX = 93;
    public static int IMG_LETTRE_NOIR = 94;
    public static int IMG_LETTRE_BLANC = 95;
    public static int IMG_ARROW_MENU = 96;
    public static int IMG_PICTO_CADENA = 97;
    public static int IMG_CADRE_GRAPH = 98;
    public static int IMG_PUCE = 99;
    public static int IMG_CARREZARB = 100;
    public static int IMG_CACHEUR2 = 101;
    public static int IMG_CASE2 = 102;
    public static int IMG_SELECT2 = 103;
    public static int IMG_CIBLE = 104;
    public static int IMG_CARACS = 105;
    public static final int IMG_SCINTILLE = 106;
    public static int IMG_CHRONO = 107;
    public static int IMG_CASEROUGE = 108;
    public static int IMG_DAILY_SELECT = 109;
    private static int IMG_SMILEY = 110;
    private static int IMG_POSTIT = 111;
    public static int IMG_MEMORY_FLECHE = 112;

    /**
     * Positions in this array are fixed by the IMG_ constants, so inserting or removing a path
     * shifts every later index. The trailing comments give the index range covered by each source
     * line.
     */
    private String[] imagePaths = { "",//0
            "/logo_bulky.png",//1
            "/logo.png", "/logo_en.png", "/logo_fr.png", "/logo_it.png", "/logo_de.png", "/logo_es.png",//2-7
            "/bouton_off.png", "/bouton_on.png",//8-9
            "/softkey.png",//10
            "/arrows.png",//11
            "/cadre.png",//12
            "/fond_menu.png", "/fond.png",//13-14
            "/coach.png",//15
            "/bordure_up.png", "/bordure_down.png",//16-17
            "/compteur.png",//18
            "/balle.png",//19
            "/cadre_petit.png", "/cadre_moyen.png", "/cadre_grand.png", "/numero_case.png",//20-23
            "/typo.png", "/typo0.png", "/typo2.png", "/typo4.png", "/typo_yellow.png", "/typo_blue.png",//24-29
            "/snowTremplin.png", "/snowDecor.png", "/snowDecor2.png", "/snowPiste.png", "/snowPlayer.png", "/snowPnj.png",//30-35
            "/compteur2.png", "/tremplin_arrow.png", "/blueFlag.png", "/redFlag.png", "/flagJaune.png", "/miniflag.png",//36-41
            "/curseur.png", "/coude.png", "/wrong.png", "/toolTip.png", "/symboles.png", "/cadre_hit.png", "/cadre_miss.png", "/calendar.png",//42-49
            "/danceFloor.png", "/danceValid.png", "/danceExplose.png", "/danceStar.png", "/danceTouches.png", "/danceTouches2.png", "/dancePublique.png", "/danceCorps.png",//50-57
            "/objets.png", "/basket-decor.png", "/basket-jauge.png", "/basket-joueur.png", "/basket-panneau.png", "/basketball.png", "/basket-filet.png", "/basket-balls.png", "/basket-cadran.png", "/basket-fleche.png",//58-67
            "/picto.png", "/cadre_selection.png", "/tennis-decor.png", "/tennis-ball.png", "/tennis-jauge.png", "/tennis-jauge2.png", "/tennis-Rond.png", "/tennis-Rond2.png", "/danceStar2.png",//68-76
            "/diff-boule.png", "/diff-cheveux.png", "/diff-coach.png", "/diff-objetsgris.png", "/diff-pomme.png", "/diff-tatouage.png", "/diff-bodyparts.png",//77-83
            "/gravity-barre.png", "/sauteurs.png",//84-85
            "/symbolememory.png", "/case.png", "/fleche.png", "/tab.png", "/bigframe.png", "/mediumframe.png", "/formes.png", "/bigwhitebox.png", "/lettreNoir.png", "/lettreBlanc.png","/arrow_menu.png",//86-96
            "/pictoCadena.png", "/cadre_graph.png", "/puce.png", "/carrezarb.png", "/cacheur2.png", "/case2.png", "/select2.png", "/cible.png","/caracs.png", "/scintille.png", "/chrono.png", "/caserouge.png",//97-108
            "/dailySelect.png", "/smiley.png",//109-110
            "/postit.png", "/memoryFleche.png"};//111-112
    /**
     * One cache slot per path, null until loadImage() fills it and null again after unloadImage().
     */
    private Image[] images = new Image[imagePaths.length];

    /**
     * Set by the constructor, so it refers to the most recently constructed object.
     */
    public static GameCanvas instance;

    // Transition bars
    private int[] barWidths;
    private long elapsedTime=0;
    private long[] barTimes;
    private int barStep=0;
    private int barHeight=0;
    /**
     * Cleared by advanceBar() when a transition ends and set again by restartTransition().
     */
    private boolean animating=true;

    // Coach sprite parts [x, y, width, height, offsetX, offsetY]
    private int[][] coachParts=new int[][]{{0,0,73,224},{73,0,32,38,23,35},{73,38,34,30,20,25},{73,68,33,8,19,26},{73,76,43,74,44,72},{73,150,39,80,44,72},{116,0,26,33},{116,38,56,61,-20,80},{116,99,42,59,-20,80},{116,158,32,10,20,22},{116,168,32,10,20,22}};

    public int spacing=15;
    // Frame pieces in /cadre.png [x, y, width, height]
    public int[][] framePieces=new int[][]{
        {0,0,20,24},{21,0,10,24},{0,25,20,7},{21,25,10,7},{0,33,15,14},{21,33,9,5}};
    
    // Softkey pieces [x, y, width, height]
    private int[][] softkeyRects=new int[][]{{0,0,40,30},{40,0,21,15},{62,0,15,15},{40,15,29,19},{69,15,16,17}};
    // Arrow label pieces [x, y, width, height]
    private int[][] labelRects=new int[][]{{0,0,26,20},{26,0,13,10},{26,10,13,10},{39,0,10,13},{49,0,9,13}};

    // Bar pieces in /toolTip.png [x, y, width, height]
    public int[][] barPieces=new int[][]{
        {0,0,3,45},{4,0,3,45},{8,0,13,45},{22,0,13,45},{36,0,13,45},{50,0,13,45},{64,0,13,45}};

    // Header pieces, yellow digits, blue digits and pictograms [x, y, width, height]
    private int[][] titleRects=new int[][]{{0,0,53,32},{0,32,53,36}};
    /**
     * Ten digit glyphs in the yellow font followed by one wider glyph at index 10; drawDigitPair()
     * picks a glyph by digit value.
     */
    private int[][] digitRects=new int[][]{{0,0,10,16},{10,0,6,16},{16,0,9,16},{25,0,9,16},{34,0,10,16},{44,0,9,16},{53,0,9,16},{62,0,10,16},{72,0,10,16},{82,0,10,16},{92,0,18,16}};
    /**
     * Index 10 is the glyph drawn after the digits on the result screen. Index 11 has zero size,
     * so drawing it leaves a blank where a leading zero would be.
     */
    private int[][] numberRects=new int[][]{{0,0,19,32},{19,0,12,32},{31,0,19,32},{51,0,18,32},{70,0,19,32},{89,0,19,32},{108,0,19,32},{127,0,19,32},{146,0,19,32},{165,0,19,32},{184,0,29,32},{0,0,0,0}};
    /**
     * Pictograms drawn centered by drawIcon(); drawHeader() selects one by currentPage.
     */
    private int[][] iconRects=new int[][]{{0,29,17,18},{0,17,20,12},{0,0,18,17},{0,47,10,18},{17,29,17,18},{20,17,19,12},{18,0,18,17},{10,47,10,18}};

    // Chart frame pieces and smiley pieces
    private int[][] chartFrameRects=new int[][]{{0,0,0,0},{0,0,32,28},{0,29,32,7},{40,29,6,6},{33,0,32,28},{33,29,6,6}};
    private int[][] smileyRects=new int[][]{{0,0,20,17},{0,17,20,17},{0,34,20,17},{0,51,20,17},{0,68,20,17}};
    public int[] lockIconSize=new int[]{15,17};

    public byte stage;
    public boolean dirty;

    // Chrono sprite parts, one list of [x, y, width, height] per frame
    private static final int[][][] spriteRegions=new int[][][]{{{0,0,0,0}},
        {{18,25,5,10}},
        {{18,24,15,11}},
        {{18,19,21,16}},
        {{18,14,22,21}},
        {{18,14,22,21},{29,7,9,5}},
        {{18,14,22,21},{24,2,14,10}},
        {{18,0,23,35}},
        {{18,0,23,35},{10,2,6,6}},
        {{18,0,23,35},{3,2,13,10}},
        {{18,0,23,35},{0,2,16,16}},
        {{18,0,23,35},{0,2,16,16},{2,19,9,7}},
        {{0,0,41,35}},
        {{8,24,8,8}},
        {{2,19,14,13}},
        {{0,14,16,18}},
        {{0,14,16,18},{3,7,8,5}},
        {{0,2,16,30}},
        {{0,2,16,30},{18,0,5,6}},
        {{0,2,16,30},{18,0,13,8}},
        {{0,2,16,30},{18,0,20,12}},
        {{0,2,16,30},{18,0,23,18}},
        {{0,2,16,30},{18,0,23,18},{30,19,9,7}},
        {{0,2,16,30},{18,0,23,18},{25,19,14,14}}
    };

    /**
     * Scores at or above this value count as a pass in validateScore().
     */
    private byte passScore=80; // score needed to mark the current game as passed

    /**
     * levelPassed and pickDone report the outcome of the last validateScore() or finishRound();
     * lastPick holds the [category, item] of the last unlocked item.
     */
    private boolean levelPassed=false;
    private boolean pickDone=false;
    public static byte[] lastPick = new byte[2];

    /**
     * The first index is used as the current page when marking a pass and as the category when
     * picking an item to unlock.
     */
    public boolean[][][] unlocked = new boolean[4][5][2]; //[page][game][0=unlocked,1=passed]
    public boolean loaded=false;

    // Score history, the last entry of each row holds the write cursor
    private byte[][][] history = new byte[20][31][2];
    /**
     * Per-category results of finished series, one entry per series. Only row 0's last entry is
     * read as the cursor, but finishRound() writes the same cursor into all four rows.
     */
    private byte[][] historyRows = new byte[4][31];
    /**
     * Filled by validateScore() in dailyTraining mode and consumed by finishRound(), which sorts
     * it in place, so after that call its entries no longer follow category order.
     */
    private byte[] roundResults = new byte[4];
    /**
     * The day number of each finishRound() entry, at the same slot as historyRows; the last entry
     * holds the same cursor.
     */
    private byte[] dayLog = new byte[31];
    /**
     * Read by drawLines() as points per series, with the last row holding, for each series, the
     * index of its newest point.
     */
    public byte[][] chartData = new byte[31][2];

    /**
     * Printed top to bottom beside the chart rows, so 100 sits at the top and 0 at the baseline.
     */
    private String[] chartLabels = {"100","80","60","40","20","0"};
    private int chartOffset=0; // first entry shown on the chart
    /**
     * When true, saveState() returns without writing anything.
     */
    public boolean suppressSave = false;
    /**
     * A text id from 125 to 131 chosen by setLabel() from a score; drawResult() shows it and
     * onKeyPress() scrolls it.
     */
    private int labelIndex=0;

    /**
     * scrollPos is the first visible text line. scrollSteps counts the page-downs taken, so it is
     * also the number of page-ups still allowed.
     */
    private int scrollPos=0;
    private int scrollSteps=0;
    
    private byte [] daysInMonth = new byte []{31,28,31,30,31,30,31,31,30,31,30,31};
    // Save data
    private byte language=0;
    private boolean soundOn=true;
    private boolean musicOn=true;
    private boolean vibrateOn=true;
    private boolean hintsOn=true;
    public int[] savedDate = new int []{-1,-1,-1};      // date of the last finished series [0]=année, [1]=mois, [2]=jour
    public int dayNumber = -1;       // days elapsed since savedDate
    private byte saveVersion;

    /**
     * Set when the last finished series is dated today, by loadState() from the clock, by
     * setDate(), or by finishRound().
     */
    public boolean isToday;
    /**
     * How far the coach has slid in from the right edge on the status box; drawStatus() grows it
     * by 12 per call up to maxPos.
     */
    private short scrollX;
    /**
     * topY, leftX and centerY are computed once in the constructor from framePieces.
     */
    public short topY;
    public short leftX;
    public short centerY;

    //spark effect
    private static final byte[] blinkPattern={0,0,1,1,1,0};
    /**
     * Inclusive range of a new particle's starting speed, so spawnParticle() picks 3, 4, 5 or 6.
     */
    private byte[] randomRange={3,6};
    private short[][] particles=new short[24][5]; //x,y,life step (0 = dead),direction,speed
    private boolean particlesDirty=false;
    /**
     * Set to 2 by a flashing spawn. While it is non-zero, drawParticles() draws white rectangles
     * instead of sparks and updateParticles() does not move anything.
     */
    private byte particleDelay;
    private static short[][] particleRegions = new short[][]
            {{13,0,5,5},
            {0,0,13,13}};
    /**
     * Shared working storage. Where a method calls another that also uses scratch, the call comes
     * after the caller's own loops have finished; for example, validateScore() calls saveState()
     * only after its search is done.
     */
    private int[] digitsBuf = new int[4];
    private int [] scratch=new int[4];

    /**
     * frameTimer accumulates milliseconds for advanceCoach(), bannerHoldTime measures the banner's
     * pause at the bottom, and tickTime is read by drawLines() to blink a series.
     */
    private long frameTimer=0;
    private long bannerHoldTime=0;
    public long tickTime=0;

    private int currentPage=0;

    // coach animation
    public int lastSeries;
    /**
     * indexA, indexB and indexC are coachParts rows layered over the body. variant adds row 1 or
     * row 2 over the body, and shakeOffset raises the indexC part by 2 pixels while it alternates.
     */
    private int indexA=4;
    private int indexB=7;
    private int variant=0;
    private int indexC=10;
    private int shakeOffset=0;
    private int stepCount=0;
    private static int savedFont=-1; // font index restored after measuring

    /**
     * The banner moves bannerStep<<1, that is 20 pixels, per advanceBanner() call, whatever the
     * elapsed time.
     */
    private int bannerStep=10;
    private int bannerDelta = bannerStep<<1;

    private int bannerY=0;
    
    private int maxPos=85;
    private int xCursor;
    /**
     * The value shown by drawResult(), which rises in steps of 5 toward the score; resetScores()
     * returns it to 0.
     */
    private byte progress=0;

    /**
     * cellCount is fixed at 11 by the constructor. rowCount and textHeight are set by
     * setupStatusBox() and read by drawStatus().
     */
    private int cellCount;
    private int rowCount;
    private int textHeight;

    /**
     * The date of the current session, stored by setDate() or setSavedDate() and copied into
     * savedDate by finishRound().
     */
    private short sessionYear, sessionMonth, sessionDay;

    //chart
    public int[][] chartPoints = new int[4][7]; //[0]=x,[1]=target y,[2..3]=current y of each series
    /**
     * Shared layout fields. chartH and chartW hold sizes in drawBox(), the bottom and right edge
     * coordinates in drawChart(), and a per-point height in drawLines().
     */
    private int rowY;
    private int baseX;
    private int baseY;
    private int chartH;
    private int chartW;
    private int totalWidth;
    
    /**
     * States of the coach animation run by advanceCoach(): resetPending restarts the cycle,
     * holdNext adds coach part 3, and flashOn runs the shaking phase before the bonus phase.
     */
    private boolean resetPending=false;
    private boolean holdNext=false;
    private boolean flashOn=false;
    
    /**
     * bonusActive selects the alternate 200 ms step in advanceCoach(), and sparkle makes
     * drawCoach() add part 6.
     */
    private boolean bonusActive=false;
    private boolean sparkle=false;
    private boolean finished=false;
    
    private boolean firstRun = true;

    private boolean dailyTraining=false;
    /**
     * Set by validateScore() in dailyTraining mode and exposed through isPendingReset() and
     * setPendingReset().
     */
    private boolean pendingReset=false;

    private short[] bounds=new short[2]; //[0]=top, [1]=bottom
    /**
     * Set by initBounds() to bounds[1]-bounds[0]; drawFloor() uses it for its clip height.
     */
    private short areaHeight;
    /**
     * Doubles as permission to validate: onKeyPress() only validates while it is true.
     * drawResult() and drawStatus() set it true only when no text remains below the visible lines
     * and, on the result screen, the count-up has reached the score.
     */
    private boolean hintVisible=false;

    /**
     * Publishes this object as instance and derives the layout from framePieces. cellCount is
     * (240-20)/20=11. frameHeight(8) is 8*24+10=202, so topY and centerY are ((241-202)>>1)+34=53,
     * which centers an 8-row frame in the 241 pixels below y 34. leftX is (240-10-11*20)>>1=5.
     */
    public GameCanvas(){
        instance=this;
        barWidths=new int[6];
        barTimes=new long[6];

        cellCount=(240-(framePieces[3][2]<<1))/framePieces[0][2];
        topY=(short)(((241-frameHeight(8))>>1)+34);
        leftX=(short)((240-framePieces[3][2]-11*framePieces[0][2])>>1);
        centerY=(short)(((241-frameHeight(8))>>1)+34);
    }

    /**
     * Loads an image only when its slot is empty. If Image.createImage throws an IOException the
     * slot stays null, and the next call tries again.
     */
    public final void loadImage(int index) {
        if(images[index] == null) {
            try {
                images[index] = Image.createImage(imagePaths[index]);
            } catch(IOException e) {}
        }
    }

    /**
     * Dropping the reference lets the image's memory be reclaimed; the next getImage() with this
     * index loads it again.
     */
    public final void unloadImage(int index){
        if(images[index] != null){
            images[index]=null;
        }
    }

    /**
     * Loads on demand, so no caller needs to preload an image before drawing it.
     */
    public final Image getImage(int index){
        loadImage(index);
        return images[index];
    }

    public final int getImageWidth(int index){
        loadImage(index);
        return images[index].getWidth();
    }

    public final int getImageHeight(int index){
        loadImage(index);
        return images[index].getHeight();
    }

    /**
     * Returns the width of pictogram 2, 18 pixels, and loads the pictogram image as a side effect
     * so drawIcon() can use it at once.
     */
    public final int getIconWidth(){
        loadImage(IMG_PICTO);
        return iconRects[2][2];
    }

    /**
     * Replaces pixels whose ARGB value exactly equals search_px[k] with replace_px[k], so
     * replace_px needs at least as many entries. The pairs are applied in order to the same pixel,
     * so with search {A,B} and replace {B,C} a pixel of A becomes B and then C. The result is a
     * new image built with alpha.
     */
    public final Image recolor(Image image,int[] search_px,int[] replace_px){
        int[] pixels =new int[image.getWidth()*image.getHeight()];
        image.getRGB(pixels,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
        for(scratch[0]=0;scratch[0]<pixels.length;scratch[0]++){
            for(scratch[1]=0;scratch[1]<search_px.length;scratch[1]++){
                if(pixels[scratch[0]] ==search_px[scratch[1]]){
                    pixels[scratch[0]] =replace_px[scratch[1]];
                }
            }
        }
        return Image.createRGBImage(pixels,image.getWidth(),image.getHeight(),true);
    }

    /**
     * transform takes the Sprite transform constants: 0 draws unchanged, 1 is TRANS_MIRROR_ROT180,
     * 2 is TRANS_MIRROR and 3 is TRANS_ROT180.
     */
    public static void drawSprite(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor){
        graphics.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }
    
    /**
     * The border is tiled 240/width+1 times so a partial last tile reaches the right edge, and
     * anchor 36 (BOTTOM|LEFT) at y 320 puts it on the bottom edge. The key background sits
     * (45-30)>>1=7 pixels in from the side at y 298, and the icon is centered on it at x 27 on the
     * left or 213 on the right. The icon index is read only when its side is drawn, so -1 is
     * passed for a side that is off.
     */
    public final void drawSoftKeys(Graphics g,boolean left,boolean right,int leftIcon,int rightIcon,boolean gradation){
        if(gradation){
            for(int i=0;i<240/getImageWidth(IMG_BORDURE_DOWN)+1;i++){
                g.drawImage(getImage(IMG_BORDURE_DOWN),getImageWidth(IMG_BORDURE_DOWN)*i,320,36);
            }
        }
        if(left){
            drawSprite(g,getImage(IMG_SOFTKEY),softkeyRects[0][0],softkeyRects[0][1],softkeyRects[0][2],softkeyRects[0][3],0,(45-softkeyRects[0][3])>>1,298, Graphics.VCENTER|Graphics.LEFT);
            drawSprite(g,getImage(IMG_SOFTKEY),softkeyRects[leftIcon][0],softkeyRects[leftIcon][1],softkeyRects[leftIcon][2],softkeyRects[leftIcon][3],0,((45-softkeyRects[0][3])>>1)+(softkeyRects[0][2]>>1),298,Graphics.HCENTER|Graphics.VCENTER);
        }
        if(right){
            drawSprite(g,getImage(IMG_SOFTKEY),softkeyRects[0][0],softkeyRects[0][1],softkeyRects[0][2],softkeyRects[0][3],0,240-((45-softkeyRects[0][3])>>1),298,Graphics.VCENTER|Graphics.RIGHT);
            drawSprite(g,getImage(IMG_SOFTKEY),softkeyRects[rightIcon][0],softkeyRects[rightIcon][1],softkeyRects[rightIcon][2],softkeyRects[rightIcon][3],0,240-((45-softkeyRects[0][3])>>1)-(softkeyRects[0][2]>>1),298,Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    /**
     * Label piece 0 is a backing drawn first at the same center; ids 1 to 4 select the arrow drawn
     * over it.
     */
    public final void drawArrow(Graphics g,int id,int x,int y,boolean shadow){
        if(shadow){
            drawSprite(g,getImage(IMG_ARROWS),labelRects[0][0],labelRects[0][1],labelRects[0][2],labelRects[0][3],0,x,y, Graphics.HCENTER|Graphics.VCENTER);
        }
        drawSprite(g,getImage(IMG_ARROWS),labelRects[id][0],labelRects[id][1],labelRects[id][2],labelRects[id][3],0,x,y, Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Paints the white interior and edge strips first so the border sprites drawn afterwards lie
     * on top. The left-hand pieces reuse the right-hand sprites with transform 2 (mirror). Border
     * art is drawn along the first row and below the last one, and the white fill covers the rows
     * in between. The interior starts 4 pixels right of x and is columns*20 wide, so 7 columns
     * give 140 pixels.
     */
    public final void drawFrame(Graphics g,int x,int y,int columns,int rows){
        g.setColor(255,255,255);
        g.fillRect(x+(framePieces[5][2]>>1),y+framePieces[5][3],columns*framePieces[0][2],rows*framePieces[0][3]); //le milieu
        g.fillRect(x+(framePieces[5][2]>>1),y,columns*framePieces[0][2],framePieces[5][3]);
        g.fillRect(x, y+framePieces[5][3], framePieces[5][2],rows*framePieces[0][3]); //bord gauche
        g.fillRect(x+columns*framePieces[0][2], y+framePieces[5][3], framePieces[3][2],rows*framePieces[0][3]); //bord droit
        for(int i=0;i<columns;i++){
            drawSprite(g,getImage(IMG_CADRE),framePieces[0][0],framePieces[0][1],framePieces[0][2],framePieces[0][3],0,x+(framePieces[5][2]>>1)+i*framePieces[0][2],y+framePieces[5][3],Graphics.TOP|Graphics.LEFT);
            drawSprite(g,getImage(IMG_CADRE),framePieces[2][0],framePieces[2][1],framePieces[2][2],framePieces[2][3],0,x+(framePieces[5][2]>>1)+i*framePieces[0][2],y+framePieces[5][3]+rows*framePieces[0][3],Graphics.TOP|Graphics.LEFT);
        }
        drawSprite(g,getImage(IMG_CADRE),framePieces[5][0],framePieces[5][1],framePieces[5][2],framePieces[5][3],2,x,y,Graphics.TOP|Graphics.LEFT); //haut gauche
        drawSprite(g,getImage(IMG_CADRE),framePieces[5][0],framePieces[5][1],framePieces[5][2],framePieces[5][3],0,x+columns*framePieces[0][2],y,Graphics.TOP|Graphics.LEFT); //haut droit
        drawSprite(g,getImage(IMG_CADRE),framePieces[1][0],framePieces[1][1],framePieces[1][2],framePieces[1][3],2,x,y+framePieces[5][3],Graphics.TOP|Graphics.LEFT); //milieu gauche
        drawSprite(g,getImage(IMG_CADRE),framePieces[1][0],framePieces[1][1],framePieces[1][2],framePieces[1][3],0,x+columns*framePieces[0][2],y+framePieces[5][3],Graphics.TOP|Graphics.LEFT); //milieu droit
        drawSprite(g,getImage(IMG_CADRE),framePieces[3][0],framePieces[3][1],framePieces[3][2],framePieces[3][3],2,x,y+framePieces[5][3]+rows*framePieces[0][3],Graphics.TOP|Graphics.LEFT); //bas gauche
        drawSprite(g,getImage(IMG_CADRE),framePieces[3][0],framePieces[3][1],framePieces[3][2],framePieces[3][3],0,x+columns*framePieces[0][2],y+framePieces[5][3]+rows*framePieces[0][3],Graphics.TOP|Graphics.LEFT); //bas droit
    }

    /**
     * Sets chartH to rows*24 and chartW to columns*20 before drawing, so drawStatus() and anything
     * else reading those fields afterwards sees this box's size. The top edge reuses the
     * bottom-edge pieces turned with transform 3 (rotate 180) and transform 1, so this box has a
     * different outline from drawFrame().
     */
    public final void drawBox(Graphics g,int x,int y,int columns,int rows){
        chartH=rows*framePieces[0][3];
        chartW=columns*framePieces[0][2];
        g.setColor(255,255,255);
        g.fillRect(x,y+framePieces[3][3],chartW+(framePieces[3][2]<<1),chartH); //le milieu
        g.fillRect(x+framePieces[5][2],y+framePieces[3][3]+chartH,chartW+((framePieces[3][2]-framePieces[5][2])<<1),framePieces[5][3]); //l'espace du bas
        for(int i=x+framePieces[3][2];i<x+framePieces[3][2]+chartW;i+=framePieces[0][2]) {
            drawSprite(g,getImage(IMG_CADRE),framePieces[2][0],framePieces[2][1],framePieces[2][2],framePieces[2][3],3,i,y,Graphics.TOP|Graphics.LEFT);
        }
        drawSprite(g,getImage(IMG_CADRE),framePieces[3][0],framePieces[3][1],framePieces[3][2],framePieces[3][3],3,x,y,Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_CADRE),framePieces[3][0],framePieces[3][1],framePieces[3][2],framePieces[3][3],1,x+framePieces[3][2]+chartW,y,Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_CADRE),framePieces[5][0],framePieces[5][1],framePieces[5][2],framePieces[5][3],3,x,y+framePieces[3][3]+chartH,Graphics.TOP|Graphics.LEFT); //coin inf gauche
        drawSprite(g,getImage(IMG_CADRE),framePieces[5][0],framePieces[5][1],framePieces[5][2],framePieces[5][3],1,x+framePieces[5][2]+chartW,y+framePieces[3][3]+chartH,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Needs setupStatusBox() first, for rowY, rowCount and textHeight. With 11 cells baseX is
     * (240-240)>>1=0, so the box spans the width. The text is raised by textHeight/3, one line,
     * and the clip ends at 320-54=266, so the part of the coach below that line is hidden.
     * drawCoach(scrollX, 54+224*55/100=177) puts the coach's top-left at 240-scrollX and y 143, so
     * raising scrollX slides it in from the right edge.
     */
    public final void drawStatus(Graphics g,int textId){
        baseX=(240-((framePieces[3][2]<<1)+framePieces[0][2]*cellCount))>>1;
        drawBox(g,baseX,rowY,cellCount,rowCount);
        drawText(g,textId,scrollPos,baseX,rowY-(textHeight/3),7,2);
        g.setClip(0,0,240,320-(45+framePieces[5][3]+4));
        drawCoach(g,scrollX,45+framePieces[5][3]+4+coachParts[0][3]*55/100);
        if(scrollX<maxPos){
            scrollX=(short)Math.min(scrollX+12,maxPos);
        }
        // Arrow 1 means earlier lines can be shown and arrow 2 means more lines remain.
        // hintVisible becomes true only when nothing remains below, which is when a validation key
        // is accepted.
        if(scrollSteps>0 && textLineCount(textId,7)-scrollPos>linesInRows(2)){
            drawArrow(g,1,baseX+27+27, rowY+textHeight+3,true);
            drawArrow(g,2,baseX+27, rowY+textHeight+3,true);
            hintVisible=false;
        }
        else if(scrollSteps>0){
            drawArrow(g,1,baseX+27, rowY+textHeight+3,true);
            hintVisible=true;
        }
        else if(textLineCount(textId,7)-scrollPos>linesInRows(2)){
            drawArrow(g,2,baseX+27,rowY+textHeight+3,true);
            hintVisible=false;
        }
        else hintVisible=true;
        clipFull(g);
    }

    // draws chrono frame num at (100, y)
    public final void drawChrono(Graphics g,int num,int y){
        // Keeps the chrono's x fixed at 100 for callers that only vary y.
        drawChronoAt(g,num,y,100);
    }

    /**
     * A negative frame number draws nothing. Frame 0 is a single zero-size rectangle.
     */
    public final void drawChronoAt(Graphics g,int num,int y,int x){
        if(num>-1){
            for(scratch[1]=0;scratch[1]<spriteRegions[num].length;scratch[1]++){
                drawSprite(g,getImage(IMG_CHRONO),spriteRegions[num][scratch[1]][0],spriteRegions[num][scratch[1]][1],spriteRegions[num][scratch[1]][2],spriteRegions[num][scratch[1]][3],0,x+spriteRegions[num][scratch[1]][0],y+spriteRegions[num][scratch[1]][1],Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * Selects font 1 and starts the text one corner width right of x and one corner height plus
     * one grid row below y. The wrap width, columns*20+9, is the same width textLineCount()
     * measures with, so the scroll checks agree with what is drawn. The clip is reset to the full
     * screen afterwards.
     */
    public final void drawText(Graphics g,int text,int scroll,int x,int y,int columns,int rows){
        GameUtil.selectFont(1);
        GameUtil.drawWrappedText(g,text,x+framePieces[5][2],y+framePieces[5][3]+framePieces[0][3],columns*framePieces[0][2]+framePieces[5][2],rows*framePieces[0][3],scroll,Graphics.TOP|Graphics.LEFT);
        clipFull(g);
    }

    /**
     * Draws a 7-tile panel of type 5 centered at (120, bannerY), with text 133 just above the
     * center and the number just below it, both measured from font 4's ascent; anchor 3 is
     * HCENTER|VCENTER.
     */
    public final void drawBanner(Graphics g,int number){
        drawBarPanel(g,5,120,bannerY,7);
        GameUtil.selectFont(4);
        GameUtil.drawEncoded(g,133,120,bannerY-(GameUtil.ascent>>1)+4,3);
        GameUtil.drawString(g,number+"",120,bannerY+(GameUtil.ascent>>1)-2,3);
        clipFull(g);
    }

    /**
     * Type 6 makes drawBarPanel() use the alternate end caps; the text is drawn centered on the
     * panel in font 5.
     */
    public final void drawTextBanner(Graphics g,int textId){
        drawBarPanel(g,6,120,bannerY,7);
        GameUtil.selectFont(5);
        GameUtil.drawEncoded(g,textId,120,bannerY,3);
        clipFull(g);
    }

    // result screen: text, coach, percentage and arrows
    public final void drawResult(Graphics graphics,int score){
        // Draws the background and an 8-row frame at topY first, so the arrows, text, coach and
        // score drawn after it appear on top. The text area is 6 columns by 5 rows, the same size
        // onKeyPress() passes to scrollByKey(), so scrolling moves by the page shown here.
        drawMenuBackground(graphics);
        GameUtil.selectFont(1);
        drawFrame(graphics,0,topY,7,8);
        
        if(scrollSteps>0 && textLineCount(labelIndex,6)-scrollPos>linesInRows(5)){
            drawArrow(graphics,1,104,topY+frameHeight(8)-12,true);
            drawArrow(graphics,2,131,topY+frameHeight(8)-12,true);
            hintVisible=false;
        }
        else if(scrollSteps>0){
            drawArrow(graphics,1,131,topY+frameHeight(8)-12,true);
            hintVisible=true;
        }
        else if(textLineCount(labelIndex,6)-scrollPos>linesInRows(5)){
            drawArrow(graphics,2,131,topY+frameHeight(8)-12,true);
            hintVisible=false;
        }
        else hintVisible=true;
        drawText(graphics,labelIndex,scrollPos,0,topY,6,5);
        drawCoach(graphics,90,274);
        // The percentage counts up by 5 per frame until it reaches score, and validation
        // stays hidden until it arrives.
        if(progress != (score)){
            progress=(byte)Math.min(progress +5,score);
            hintVisible=false;
        }
        // Splits progress into hundreds, tens and units, and adds glyph 10 as the fourth sign. For
        // 75 this gives {0,7,5,10} and a width of 19+19+19+29+3=89.
        digitsBuf[0]=progress/100;digitsBuf[1]=(progress-digitsBuf[0]*100)/10;digitsBuf[2]=progress-(digitsBuf[0]*100)-(digitsBuf[1]*10);
        digitsBuf[3]=10;
        scratch[0]=numberRects[digitsBuf[0]][2]+numberRects[digitsBuf[1]][2]+numberRects[digitsBuf[2]][2]+numberRects[digitsBuf[3]][2]+3; //largeur totale
        // When the language name starts with D or F, half a digit width (9 pixels) is added before
        // the fourth sign, and scratch[1] records this so the drawing loop leaves the same gap
        // after the units digit.
        switch(GameUtil.languageNames[language].charAt(0)){
            case 'D':
            case 'F':
                scratch[0]+=numberRects[0][2]/2; // extra gap before the last sign
                scratch[1]=1;
                break;
            default:
                scratch[1]=0;
                break;
        }
        // A zero hundreds digit becomes the empty glyph 11 and takes its width and gap back from
        // the total, so 75 narrows from 89 to 69 and stays centered. The tens digit is blanked
        // only when the hundreds digit was blank too, so 5 shows as one digit but 100 keeps its
        // zeros.
        if(digitsBuf[0]==0){
            digitsBuf[0]=11;scratch[0]-=numberRects[0][2]+1;
            if(digitsBuf[1]==0){digitsBuf[1]=11;scratch[0]-=numberRects[0][2]+1;} // leading zeros are drawn empty
        }
        xCursor=0;
        for(int i=0;i<4;i++){
            // The row is centered on x 9+140/2=79, so for 75 the first glyph starts at 79-34=45.
            drawSprite(graphics,getImage(IMG_TYPO_BLUE),numberRects[digitsBuf[i]][0],numberRects[digitsBuf[i]][1],numberRects[digitsBuf[i]][2],numberRects[digitsBuf[i]][3], 0, framePieces[5][2]+7*framePieces[0][2]/2-(scratch[0]/2)+xCursor,topY-28+framePieces[5][3]+8*framePieces[0][3], Graphics.VCENTER|Graphics.LEFT);
            xCursor+=numberRects[digitsBuf[i]][2]+1;
            if(i==2 && scratch[1]==1) xCursor+=numberRects[0][2]/2;
        }
        // The left softkey with icon 1 appears only when validation is allowed; otherwise no key
        // is drawn.
        if(hintVisible){
            drawSoftKeys(graphics,true,false,1,-1,false);
        }
        else drawSoftKeys(graphics,false,false,-1,-1,false);
        GameUtil.selectFont(6);
        // Screen 25 shows title text 124 and every other screen shows 123, drawn in font 6 at
        // (topY/4, topY/2).
        if(GameUtil.currentScreen==25){
            GameUtil.drawEncoded(graphics,124,topY/4,topY/2,6);
        } else{
            GameUtil.drawEncoded(graphics,123,topY/4,topY/2,6);
        }
    }

    public final void drawTile(Graphics g, int kind, int x, int y){
        // A tile is a 3-segment panel, 6+39=45 pixels wide, the same width layoutCells() spaces
        // cells by.
        drawBarPanel(g,kind,x,y,3);
    }

    public final void drawBar(Graphics g,int type,int centerX,int y, int percent){
        // The bar narrows as percent grows: the inset is 45*percent/100, and twice the inset is
        // removed from the 39-pixel run of segments. At 20 percent the inset is 9, the run 21 and
        // the total 27: one whole segment is drawn, then one cropped to 8 pixels. From 45 percent
        // the run is negative and only the two caps are drawn.
        int inset=(barPieces[0][3]*percent/100);
        totalWidth=(barPieces[0][2]<<1)+barPieces[type][2]*3-(inset<<1);
        drawSprite(g, getImage(IMG_TOOLTIP), barPieces[0][0],barPieces[0][1],barPieces[0][2],barPieces[0][3], 0, centerX-(totalWidth>>1),y, Graphics.VCENTER|Graphics.LEFT);
        drawSprite(g, getImage(IMG_TOOLTIP), barPieces[0][0],barPieces[0][1],barPieces[0][2],barPieces[0][3], 2, centerX+(totalWidth>>1),y, Graphics.VCENTER|Graphics.RIGHT);
        // Segments are tiled until the width reaches three segments minus twice inset. The last
        // segment is cropped to the remaining width, so a larger percent shortens the bar.
        for(int x0=0;x0<barPieces[type][2]*3-(inset<<1);x0+=barPieces[type][2]){
            if(x0+barPieces[type][2]<barPieces[type][2]*3-(inset<<1))
                drawSprite(g, getImage(IMG_TOOLTIP), barPieces[type][0],barPieces[type][1],barPieces[type][2],barPieces[type][3], 0, centerX-(totalWidth>>1)+barPieces[0][2]+x0,y, Graphics.VCENTER|Graphics.LEFT);
            else{
                drawSprite(g, getImage(IMG_TOOLTIP), barPieces[type][0],barPieces[type][1],barPieces[type][2]*3-(inset<<1)-x0,barPieces[type][3], 0, centerX-(totalWidth>>1)+barPieces[0][2]+x0,y, Graphics.VCENTER|Graphics.LEFT);
            }
        }
    }

    public final void drawBarPanel(Graphics g,int type,int centerX,int y, int tiles){
        // Width is both caps plus tiles segments of 13 pixels, so 7 tiles give 97. The right cap
        // is the left cap mirrored with transform 2 and placed right after the last tile, and the
        // panel is centered on centerX.
        totalWidth=(barPieces[0][2]<<1)+barPieces[2][2]*tiles;
        if(type==6){
            drawSprite(g, getImage(IMG_TOOLTIP), barPieces[1][0],barPieces[1][1],barPieces[1][2],barPieces[1][3], 0, centerX-(totalWidth>>1),y, Graphics.VCENTER|Graphics.LEFT);
            drawSprite(g, getImage(IMG_TOOLTIP), barPieces[1][0],barPieces[1][1],barPieces[1][2],barPieces[1][3], 2, centerX-(totalWidth>>1)+barPieces[0][2]+barPieces[2][2]*tiles,y, Graphics.VCENTER|Graphics.LEFT);
        }
        else {
            drawSprite(g, getImage(IMG_TOOLTIP), barPieces[0][0],barPieces[0][1],barPieces[0][2],barPieces[0][3], 0, centerX-(totalWidth>>1),y, Graphics.VCENTER|Graphics.LEFT);
            drawSprite(g, getImage(IMG_TOOLTIP), barPieces[0][0],barPieces[0][1],barPieces[0][2],barPieces[0][3], 2, centerX-(totalWidth>>1)+barPieces[0][2]+barPieces[2][2]*tiles,y, Graphics.VCENTER|Graphics.LEFT);
        }
        for(int x0=0;x0<tiles;x0++){
            drawSprite(g, getImage(IMG_TOOLTIP), barPieces[type][0],barPieces[type][1],barPieces[type][2],barPieces[type][3], 0,
                    centerX-(totalWidth>>1)+barPieces[0][2]+x0*barPieces[2][2],y, Graphics.VCENTER|Graphics.LEFT);
        }
    }

    // draws the coach, x and y are measured from the bottom right corner
    public final void drawCoach(Graphics g,int x,int y){
        // The arguments are distances from the right and bottom screen edges to the body's
        // top-left corner, so drawCoach(90,274) puts it at (150,46). Parts are drawn in a fixed
        // order, body, variant overlay, optional part 3, sparkle, then indexA, indexB and indexC,
        // and each later part covers the earlier ones.
        x=240-x;y=320-y;
        drawSprite(g,getImage(IMG_COACH),coachParts[0][0],coachParts[0][1],coachParts[0][2],coachParts[0][3],0,x,y,Graphics.TOP|Graphics.LEFT);
        switch(variant){
            case 1:
                drawSprite(g,getImage(IMG_COACH),coachParts[1][0],coachParts[1][1],coachParts[1][2],coachParts[1][3],0,x+coachParts[1][4],y+coachParts[1][5],Graphics.TOP|Graphics.LEFT);
                break;
            case 2:
                drawSprite(g,getImage(IMG_COACH),coachParts[2][0],coachParts[2][1],coachParts[2][2],coachParts[2][3],0,x+coachParts[2][4],y+coachParts[2][5],Graphics.TOP|Graphics.LEFT);
                break;
            default:
                break;
        }
        if(holdNext){
            drawSprite(g,getImage(IMG_COACH),coachParts[3][0],coachParts[3][1],coachParts[3][2],coachParts[3][3],0,x+coachParts[3][4],y+coachParts[3][5],Graphics.TOP|Graphics.LEFT);
        }
        if(sparkle){
            drawSprite(g,getImage(IMG_COACH),coachParts[6][0],coachParts[6][1],coachParts[6][2],coachParts[6][3],0,x+coachParts[0][2],y+coachParts[0][3],Graphics.BOTTOM|Graphics.RIGHT);
        }
        drawSprite(g,getImage(IMG_COACH),coachParts[indexA][0],coachParts[indexA][1],coachParts[indexA][2],coachParts[indexA][3],0,x+coachParts[indexA][4],y+coachParts[indexA][5],Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_COACH),coachParts[indexB][0],coachParts[indexB][1],coachParts[indexB][2],coachParts[indexB][3],0,x+coachParts[indexB][4],y+coachParts[indexB][5],Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_COACH),coachParts[indexC][0],coachParts[indexC][1],coachParts[indexC][2],coachParts[indexC][3],0,x+coachParts[indexC][4],y+coachParts[indexC][5]-shakeOffset,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Drawn in layers: the tiled top border, the counter piece at the top right (with the second
     * piece under it when dots is true), pictogram currentPage at (17,17), title text titleId in
     * font 5, and the name centered over the counter at (216,13) in font 0.
     */
    public final void drawHeader(Graphics g,String name,int titleId,boolean dots){
        for(int r=0;r<240/getImageWidth(IMG_BORDURE_UP)+1;r++){
            g.drawImage(getImage(IMG_BORDURE_UP),(getImageWidth(IMG_BORDURE_UP))*r,0,20);
        }
        drawSprite(g,getImage(IMG_COMPTEUR),titleRects[0][0],titleRects[0][1],titleRects[1][2],titleRects[0][3],0,240,0, Graphics.TOP|Graphics.RIGHT);
        if(dots){
            drawSprite(g,getImage(IMG_COMPTEUR),titleRects[1][0],titleRects[1][1],titleRects[1][2],titleRects[1][3],0,240,titleRects[0][3]>>1,Graphics.TOP|Graphics.RIGHT);
        }
        drawIcon(g,17,17,currentPage);
        GameUtil.selectFont(5);
        GameUtil.drawEncoded(g,titleId,34,17,6);
        GameUtil.selectFont(0);
        GameUtil.drawString(g,name,240-(titleRects[0][2]>>1)+2,(titleRects[0][3]>>1)-3, Graphics.HCENTER|Graphics.VCENTER);
        clipFull(g);
    }

    public final void drawChart(Graphics g,int exercise,boolean daily){
        // Fixed layout from chartFrameRects. baseX=(240-229)/2=5 and baseY=((241-209)>>1)+34=50.
        // Here chartW=228 and chartH=252 are the right and bottom edge coordinates, not sizes.
        baseX=(240-(chartFrameRects[5][2]+chartFrameRects[5][2]+7*(chartFrameRects[4][2]-1)))/2;
        baseY=(241-(7*(chartFrameRects[4][3]-1)+chartFrameRects[2][3]+1+2*chartFrameRects[5][3])>>1)+34;
        chartW=baseX+chartFrameRects[5][2]+7*(chartFrameRects[4][2]-1);
        chartH=baseY+chartFrameRects[5][3]+7*chartFrameRects[4][3];
        g.setColor(255,255,255);
        g.fillRect(baseX,baseY+chartFrameRects[5][3],chartW-baseX+chartFrameRects[5][2],chartH-baseY-chartFrameRects[5][3]); //le milieu
        // Edge pieces are tiled along the top, turned with transform 3, and along the bottom. The
        // last piece is cropped with Math.min so nothing runs past chartW.
        for(int i=baseX+chartFrameRects[5][2];i<chartW;i+=chartFrameRects[2][2]){
            drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[2][0],chartFrameRects[2][1],Math.min(chartFrameRects[2][2],chartW-i),chartFrameRects[2][3],3,i,baseY,Graphics.TOP|Graphics.LEFT);
            drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[2][0],chartFrameRects[2][1],Math.min(chartFrameRects[2][2],chartW-i),chartFrameRects[2][3],0,i,chartH,Graphics.TOP|Graphics.LEFT);
        }
        for(int i=0;i<6;i++){
            drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[1][0],chartFrameRects[1][1],chartFrameRects[1][2],chartFrameRects[1][3],0,baseX+chartFrameRects[5][2],baseY+chartFrameRects[4][3]/2+chartFrameRects[5][3]+i*(chartFrameRects[4][3]-1),Graphics.TOP|Graphics.LEFT);
        }
        // Grid cells step by 31 and 27 pixels, one less than their 32 by 28 size, so neighbouring
        // cells share a border line. Column 0 holds the six label cells drawn just above.
        for(int i=1;i<6;i++){
            for(int x0=1;x0<7;x0++){
                drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[4][0],chartFrameRects[4][1],chartFrameRects[4][2],chartFrameRects[4][3],0,baseX+chartFrameRects[5][2]+x0*(chartFrameRects[4][2]-1),baseY+chartFrameRects[5][3]+i*(chartFrameRects[4][3]-1),Graphics.TOP|Graphics.LEFT);
            }
        }
        //corner
        drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[5][0],chartFrameRects[5][1],chartFrameRects[5][2],chartFrameRects[5][3], 2, baseX, baseY, Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[5][0],chartFrameRects[5][1],chartFrameRects[5][2],chartFrameRects[5][3], 0, chartW, baseY, Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[3][0],chartFrameRects[3][1],chartFrameRects[3][2],chartFrameRects[3][3], 2, baseX, baseY+chartFrameRects[5][3]+7*chartFrameRects[4][3], Graphics.TOP|Graphics.LEFT);
        drawSprite(g,getImage(IMG_CADRE_GRAPH),chartFrameRects[3][0],chartFrameRects[3][1],chartFrameRects[3][2],chartFrameRects[3][3], 0, chartW, baseY+chartFrameRects[5][3]+7*chartFrameRects[4][3], Graphics.TOP|Graphics.LEFT);
        
        // scratch[0] becomes the newest entry index: the daily cursor, or the larger of the two
        // series cursors. The chart shows entries chartOffset to chartOffset+6.
        if(daily){
            scratch[0]=dayHistoryCursor();
        }
        else {
            scratch[0]=historyCursor(exercise,0);
            if(scratch[0]<historyCursor(exercise,1)) scratch[0]=historyCursor(exercise,1);
        }
        // The left arrow (4) appears when entries lie before chartOffset, and the right arrow (3)
        // when the newest index is at least 6+chartOffset. When both show they sit 16 pixels
        // either side of x 120; a single arrow is centered at 120.
        if(chartOffset>0 && scratch[0]>=6+chartOffset){ //fleches gauche et droite
            drawArrow(g,4,120-(chartFrameRects[4][2]>>1),baseY+chartFrameRects[5][3]+6*(chartFrameRects[4][3]-1)+(chartFrameRects[4][3]+(chartFrameRects[2][3]<<1)>>1),true);
            drawArrow(g,3,120+(chartFrameRects[4][2]>>1),baseY+chartFrameRects[5][3]+6*(chartFrameRects[4][3]-1)+(chartFrameRects[4][3]+(chartFrameRects[2][3]<<1)>>1),true);
        }
        else {
            if(chartOffset>0) drawArrow(g,4,120,baseY+chartFrameRects[5][3]+6*(chartFrameRects[4][3]-1)+(chartFrameRects[4][3]+(chartFrameRects[2][3]<<1)>>1),true);
            if(scratch[0]>=6+chartOffset) drawArrow(g,3,120,baseY+chartFrameRects[5][3]+6*(chartFrameRects[4][3]-1)+(chartFrameRects[4][3]+(chartFrameRects[2][3]<<1)>>1),true);
        }
        GameUtil.selectFont(4);
        for(int i=0;i<6;i++){
            GameUtil.drawString(g,chartLabels[i],baseX+chartFrameRects[5][2]+(chartFrameRects[1][2]>>1),baseY+chartFrameRects[5][3]+chartFrameRects[1][3]+i*(chartFrameRects[1][3]-1),3);
        }
        clipFull(g);
    }

    public final void drawLines(Graphics g){
        baseX=(240-(chartFrameRects[5][2]+chartFrameRects[5][2]+7*(chartFrameRects[4][2]-1)))/2;
        // The plot area is 5 grid rows, 135 pixels, so baseY is ((241-155)>>1)+34=77.
        baseY=(241-(5*(chartFrameRects[4][3]-1)+chartFrameRects[2][3]+1+2*chartFrameRects[5][3])>>1)+34;
        for(int i=0;i<=1;i++){
            // On screen 14 the selected series is skipped while tickTime%1000 is above 500, so it
            // blinks once per second; daily training does not blink.
            if(GameUtil.currentScreen==14){
                // blink the selected series
                if(!dailyTraining && lastSeries==i && tickTime%1000>500){
                    continue;
                }
            }
            if(i==0){ g.setColor(0x0093C4); } else g.setColor(0xF52424);
            for(byte x0=0;x0<7;x0++){
                // Row 1 of chartPoints holds targets and is rewritten for each series, so each
                // series animates right after its own targets are set. For a value of 60, chartH
                // is 135-81=54 and the target y is 77+6+54-1=136. The first point's x is
                // 5+6+31=42, and each next point is 31 pixels further right.
                chartH=5*(chartFrameRects[4][3]-1)-5*(chartFrameRects[4][3]-1)*chartData[x0+chartOffset][i]/100;
                chartPoints[0][x0]=baseX+chartFrameRects[5][2]+(x0+1)*(chartFrameRects[4][2]-1);
                chartPoints[1][x0]=baseY+chartFrameRects[5][3]+chartH-1;
                // A current y of -1 is treated as unset and starts at the baseline, so new points
                // rise from the bottom.
                if(chartPoints[i+2][x0]==-1) chartPoints[i+2][x0]=baseY+chartFrameRects[5][3]+((chartFrameRects[4][3]-1)*5);
            }
            // move only the first point that has not reached its target yet
            for(byte x0=0;x0<7;x0++){
                // Only the first point that has not reached its target moves, by up to 32 pixels
                // per call, so the points settle one after another from left to right.
                if(chartPoints[i+2][x0]<chartPoints[1][x0]){
                    chartPoints[i+2][x0]=Math.min(chartPoints[i+2][x0]+32,chartPoints[1][x0]);
                }
                else if(chartPoints[i+2][x0]>chartPoints[1][x0]) {
                    chartPoints[i+2][x0]=Math.max(chartPoints[i+2][x0]-32,chartPoints[1][x0]);
                }
                else continue;
                break;
            }
            // The value in chartData's last row is the index of the newest point: segment x0 is
            // drawn only while x0+chartOffset is below it, and a dot up to and including it.
            for(byte x0=0;x0<6;x0++){
                if(x0+chartOffset<chartData[chartData.length-1][i]){
                    g.drawLine(chartPoints[0][x0],chartPoints[i+2][x0],chartPoints[0][x0+1],chartPoints[i+2][x0+1]);
                    // The line is doubled for a 2-pixel stroke: shifted one pixel down when the
                    // rise is under 50 pixels, and one pixel right for steeper segments.
                    if(Math.abs(chartPoints[i+2][x0+1]-chartPoints[i+2][x0])<50){
                        g.drawLine(chartPoints[0][x0],chartPoints[i+2][x0]+1,chartPoints[0][x0+1],chartPoints[i+2][x0+1]+1);
                    } else g.drawLine(chartPoints[0][x0]+1,chartPoints[i+2][x0],chartPoints[0][x0+1]+1,chartPoints[i+2][x0+1]);
                }
            }
            for(byte x0=0;x0<7;x0++) {
                if(x0+chartOffset<=chartData[chartData.length-1][i]) g.drawImage(getImage(IMG_PUCE),chartPoints[0][x0],chartPoints[i+2][x0],3);
            }
            // In daily training only series 0 is drawn.
            if(dailyTraining) break;
        }
    }

    //dessine le score
    public final void drawDigitPair(Graphics g, int number){
        // Expects 0 to 99. The tens glyph is right-aligned one pixel before x 214, the counter's
        // center, and the units glyph starts at 214, so the pair stays centered whatever the glyph
        // widths. Both are anchored at their bottom at y 42.
        digitsBuf[0]=number/10;digitsBuf[1]=number-digitsBuf[0]*10;
        for(int i=0;i<2;i++){
            drawSprite(g,getImage(IMG_TYPO_YELLOW),digitRects[digitsBuf[i]][0],digitRects[digitsBuf[i]][1],digitRects[digitsBuf[i]][2],digitRects[digitsBuf[i]][3],0,240-(titleRects[0][2]>>1)-(digitRects[digitsBuf[i]][2]+1)+i*(digitRects[digitsBuf[i]][2]+1),(titleRects[0][3]>>1)+titleRects[1][3]-10,Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Shifts both digits left by half the icon width and draws the icon at x 225-width/2, 16
     * pixels above the digits' baseline. The x uses the width of digit 0 as a nominal digit width,
     * so the icon's place does not depend on which digits are shown.
     */
    public final void drawDigitsWithIcon(Graphics g, int number, int imageId, int region[]){
        digitsBuf[0]=number/10;digitsBuf[1]=number-digitsBuf[0]*10;
        for(int i=0;i<2;i++){
            drawSprite(g,getImage(IMG_TYPO_YELLOW),digitRects[digitsBuf[i]][0],digitRects[digitsBuf[i]][1],digitRects[digitsBuf[i]][2],digitRects[digitsBuf[i]][3],0,240-(titleRects[0][2]>>1)-(digitRects[digitsBuf[i]][2]+1)+i*(digitRects[digitsBuf[i]][2]+1)-region[2]/2,(titleRects[0][3]>>1)+titleRects[1][3]-10,Graphics.BOTTOM|Graphics.LEFT);
        }
        drawSprite(g, getImage(imageId), region[0],region[1],region[2],region[3], 0, 240-(titleRects[0][2]>>1)-(digitRects[0][2]+1)+2*(digitRects[0][2]+1)-region[2]/2,(titleRects[0][3]>>1)+titleRects[1][3]-10-digitRects[0][3],Graphics.TOP|Graphics.LEFT);
    }

    /**Affiche un pictogramme centré
     * @param g Graphics g
     * @param x, y position x,y,
     * @param id index du pictogramme
     * */
    public final void drawIcon(Graphics g,int x,int y,int id){
        // iconRects has 8 entries, so id must be 0 to 7.
        drawSprite(g, getImage(IMG_PICTO), iconRects[id][0],iconRects[id][1],iconRects[id][2],iconRects[id][3], 0, x, y, Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * type selects one of the five 20 by 17 smiley frames, drawn 2 pixels right of the post-it's
     * left edge; anchor 20 is TOP|LEFT.
     */
    public final void drawSmiley(Graphics g,int x,int y,int type){
        g.drawImage(getImage(IMG_POSTIT),x+2,y+2,20);
        drawSprite(g,getImage(IMG_SMILEY),smileyRects[type][0],smileyRects[type][1],smileyRects[type][2],smileyRects[type][3],0,x+4,y+2,20);
    }

    /**
     * Centers an 8 by 4 frame at ((240-169)>>1, (320-106)>>1)=(35,107) and wraps text 137 in font
     * 1, centered on (120,160) within a width of 160.
     */
    public final void drawDialog1(Graphics g){ //boite de dialogue simple
        clipFull(g);
        drawMenuBackground(g);
        drawFrame(g,(240-(framePieces[5][2]+(8*framePieces[2][2])))>>1,(320-((2*framePieces[5][3])+(4*framePieces[0][3])))>>1,8,4);
        drawSoftKeys(g,false,false,-1,-1,false);
        //texte du diag
        GameUtil.selectFont(1);
        GameUtil.drawWrappedText(g,137,120,160,8*framePieces[2][2],160,0,3);
        clipFull(g);
    }

    /**
     * The frame is centered at (31,120), and text 196 is drawn through drawText() in an 8 by 3
     * area from the same corner, with no scroll.
     */
    public final void drawDialog2(Graphics g){
        clipFull(g);
        drawMenuBackground(g);
        drawFrame(g,(240-(2*framePieces[5][2]+(8*framePieces[2][2])))>>1,(320-(4*framePieces[5][3] +(3*framePieces[2][2])))>>1,8,4);
        drawSoftKeys(g,false,false,-1,-1,false);
        drawText(g,196,0,240-((2*framePieces[5][2])+(8*framePieces[2][2]))>>1,320-((4*framePieces[5][3])+(3*framePieces[2][2]))>>1, 8, 3);
    }

    /**
     * Draws the black transition bars.
     *
     * @param g
     */
    public final void drawTransitionBars(Graphics g){
        // Resets the clip first, so bars cover the whole screen even if an earlier draw left a
        // narrower clip. Bar i starts at x=i*40 and is as wide as advanceBar() last set.
        g.setClip(0,0,240,320);
        for(int i=0;i<6;i++){
            g.setColor(0,0,0);
            g.fillRect(i*barStep,0,barWidths[i],barHeight);
        }
    }

    /**
     * Draws the menu background.
     * @param g
     */
    public final void drawMenuBackground(Graphics g){
        // Two copies are drawn side by side from x 0; anchor 0 is treated as TOP|LEFT.
        for(int i=0;i<2;i++){
            g.drawImage(getImage(IMG_FOND_MENU),i*240,0,0);
        }
    }

    // draws the play area background between the bounds
    public final void drawFloor(Graphics g){
        // Needs initBounds() first. With the bounds it sets, areaHeight is 241, so the strip below
        // y 275 is 0 pixels high. The clip is left at the play area, so callers reset it with
        // clipFull().
        g.setColor(950977);
        g.fillRect(0,275,240,areaHeight-241);
        g.setClip(0,bounds[0],240,areaHeight);
        for(int c=0;c<2;c++){
            g.drawImage(getImage(IMG_FOND),c*240,bounds[0],0);
        }
    }

    /**
     * Initializes the top and bottom of the play area.
     */
    public final void initBounds(){
        // A 34-pixel top matches the +34 offset used by the constructor and layoutCells(), and a
        // bottom at 275 leaves the lower 45 pixels of the screen for the softkeys.
        bounds[0]=34;
        bounds[1]=275;
        areaHeight=(short)(bounds[1]-bounds[0]);
    }

    /**
     * Spawns one particle at each corner of a rectangle.
     */
    public final void spawnParticles(int x,int y,int w,int h,boolean flash){
        // The four corners take the free slots in order, and drawParticles() pairs slot i with
        // slot (i+3)%24 as a rectangle's opposite corner; that pairing matches only when the four
        // spawn into consecutive slots.
        spawnParticle(x,y,(byte)0); //Top-left
        spawnParticle(x+w,y,(byte)1); //Top-right
        spawnParticle(x,y+h,(byte)2); //Bottom-left
        spawnParticle(x+w,y+h,(byte)3); //Bottom-right
        if(flash) particleDelay=2;
    }

    public final void spawnParticle(int x,int y,byte direction){
        // Uses the first slot whose life step is 0. If all 24 are alive, nothing is spawned.
        for(scratch[0]=0;scratch[0]<24;scratch[0]++){
            if(particles[scratch[0]][2]==0){
                particles[scratch[0]][0]=(short)x;particles[scratch[0]][1]=(short)y;particles[scratch[0]][2]=1; //Alive
                particles[scratch[0]][3]=direction; //direction
                // (nextInt()&0x7FFFFFFF) keeps the value non-negative before the modulo, so the
                // speed is 3+(n%4), from 3 to 6.
                particles[scratch[0]][4]=(short)(randomRange[0]+(GameUtil.random.nextInt()&0x7FFFFFFF)%(randomRange[1]-randomRange[0]+1)); //speed
                particlesDirty=true;
                break;
            }
        }
    }

    public final void updateParticles(){
        // The delay counts down only to 1; drawParticles() clears it after drawing a flash frame.
        // After a flashing spawn, the update lowers 2 to 1, the next draw flashes and clears it,
        // and only the update after that starts the sparks moving.
        if(particleDelay>1) particleDelay--;
        if(particlesDirty && particleDelay ==0){
            particlesDirty=false;
            for(scratch[0]=0;scratch[0]<24;scratch[0]++){
                if(particles[scratch[0]][2]>0){
                    // Directions 0 to 3 move toward the top-left, top-right, bottom-left and
                    // bottom-right corners, matching the corners spawnParticles() assigns.
                    switch(particles[scratch[0]][3]){
                        case 0:
                            particles[scratch[0]][0]-=particles[scratch[0]][4];
                            particles[scratch[0]][1]-=particles[scratch[0]][4]; // -sx,-sy
                            break;
                        case 1:
                            particles[scratch[0]][0]+=particles[scratch[0]][4];
                            particles[scratch[0]][1]-=particles[scratch[0]][4]; // +sx,-sy
                            break;
                        case 2:
                            particles[scratch[0]][0]-=particles[scratch[0]][4];
                            particles[scratch[0]][1]+=particles[scratch[0]][4]; // -sx,+sy
                            break;
                        case 3:
                            particles[scratch[0]][0]+=particles[scratch[0]][4];
                            particles[scratch[0]][1]+=particles[scratch[0]][4]; // +sx,+sy
                            break;
                        default:
                            break;
                    }
                    // A particle lives for five moves: its life step rises from 1 to 5 and is then
                    // cleared to 0. particlesDirty is set again only while some particle still has
                    // steps left.
                    if(particles[scratch[0]][2]<blinkPattern.length-1){
                        particles[scratch[0]][2]++;
                        particlesDirty=true;
                    }
                    else particles[scratch[0]][2]=0;
                    // Speed drops by one after every move, so a spark starting at 5 moves 5, 4, 3,
                    // 2 and then 1 pixels and slows down.
                    if(particles[scratch[0]][4]>0)particles[scratch[0]][4]--;
                }
            }
        }
    }

    public final void clearParticles(){
        for(scratch[0]=0;scratch[0]<24;scratch[0]++){
            particles[scratch[0]][2]=0; //die
        }
        particleDelay=0;
    }

    public final void drawParticles(Graphics g){
        // scratch[1] counts the alive particles within each group of four, so only the first of
        // each group draws the flash. The flash clips to the group's rectangle and fills it 3
        // pixels inside each edge, and the clip is left set.
        scratch[1]=0;
        if(particlesDirty){
            for(scratch[0]=0;scratch[0]<24;scratch[0]++){
                if(particles[scratch[0]][2]>0){
                    if(particleDelay>0){
                        // flash the rectangle spanned by each group of four particles
                        if(scratch[1]==0){
                            g.setColor(255,255,255);
                            g.setClip(particles[scratch[0]][0],particles[scratch[0]][1],particles[(scratch[0]+3)%24][0]-particles[scratch[0]][0],particles[(scratch[0]+3)%24][1]-particles[scratch[0]][1]);
                            g.fillRect(particles[scratch[0]][0]+3,particles[scratch[0]][1]+3,particles[(scratch[0]+3)%24][0]-particles[scratch[0]][0]-6,particles[(scratch[0]+3)%24][1]-particles[scratch[0]][1]-6);
                        }
                        scratch[1]=(scratch[1]+1)%4;
                    }
                    else drawSprite(g,getImage(IMG_SCINTILLE),particleRegions[blinkPattern[particles[scratch[0]][2]]][0],particleRegions[blinkPattern[particles[scratch[0]][2]]][1],particleRegions[blinkPattern[particles[scratch[0]][2]]][2],particleRegions[blinkPattern[particles[scratch[0]][2]]][3], 0, particles[scratch[0]][0],particles[scratch[0]][1], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // A delay of 1 means the flash has now been drawn, and clearing it lets
            // updateParticles() start moving the sparks on its next call.
            if(particleDelay==1) particleDelay=0;
        }
    }

    // validates a score: marks the game passed or unlocks a random item
    public final void validateScore(int score,int category,int series){
        // Outside daily training, levelPassed and pickDone are cleared first, so the flags read
        // afterwards describe only this call. Screen 42 is then set in every branch, and
        // saveState() runs only when a pass is recorded or an item is unlocked.
        lastSeries=series;
        // In dailyTraining mode the score is only buffered in roundResults for finishRound() and nothing
        // is unlocked yet.
        if(dailyTraining){
            roundResults[category]=(byte)score;
            GameUtil.currentScreen=47;
            pendingReset=true;
        }
        else{
            levelPassed=false;
            pickDone=false;
            // A score counts as a pass only when the game was not passed before and score reaches
            // passScore (80). A repeat pass of series 1 unlocks an item instead.
            if(unlocked[currentPage][MenuState.current.exerciseIndex][1] || score<passScore){
                if(series==1 && unlocked[currentPage][MenuState.current.exerciseIndex][1] && score>=passScore){
                    boolean foundLocked=false; // a locked item was found
                    scratch[0]=0;
                    // Starting from category and wrapping modulo 4, this finds the first category that
                    // still has a locked item; scratch[3] keeps that category's size for the
                    // random pick.
                    while(scratch[0]<4){
                        // The category sizes come from the GameUtil text tables, so the unlocked
                        // array's second dimension must be at least as large as each table.
                        switch((category+scratch[0])%4){
                            case 0: scratch[3]=GameUtil.firstCategoryTexts.length;break;
                            case 1: scratch[3]=GameUtil.secondCategoryTexts.length;break;
                            case 2: scratch[3]=GameUtil.thirdCategoryTexts.length;break;
                            case 3: scratch[3]=GameUtil.fourthCategoryTexts.length;break;
                            default: break;
                        }
                        for(scratch[1]=0;scratch[1]<scratch[3];scratch[1]++){
                            if(!unlocked[(category+scratch[0])%4][scratch[1]][0]){
                                foundLocked=true;
                            }
                        }
                        if(foundLocked){
                            break;
                        }
                        scratch[0]++;
                    }
                    // When every category is fully unlocked, nothing is picked, pickDone stays
                    // false and nothing is saved.
                    if(foundLocked){
                        int pickCategory = (category+scratch[0])%4;
                        // This loops until a locked index is drawn, which is guaranteed to exist
                        // because foundLocked was set.
                        while(!pickDone){
                            byte rnd=(byte)((GameUtil.random.nextInt()&0x7FFFFFFF)%(scratch[3]));
                            pickDone=false;
                            if(!unlocked[pickCategory][rnd][0]){
                                unlocked[pickCategory][rnd][0]=true;
                                lastPick[0]=(byte)pickCategory;
                                lastPick[1]=rnd;
                                pickDone=true;
                            }
                        }
                        saveState();
                    }
                }
            }
            else{
                // A first pass records the game as passed on the current page; a later pass of
                // series 0 only changes the screen.
                unlocked[currentPage][MenuState.current.exerciseIndex][1]=true;
                levelPassed=true;
                saveState();
            }
            GameUtil.currentScreen=42;
        }
    }

    /**
     * advanceBar() resets elapsedTime and barTimes when it finishes, so a re-armed transition
     * starts from zero.
     */
    public final void restartTransition(){
        animating=true;
    }

    public final int getPage(){
        return currentPage;
    }

    public final int getChartOffset(){
        return chartOffset;
    }

    /**
     * Height of a frame with the given number of rows, borders included.
     */
    public final int frameHeight(int rows){
        // Adds one corner height above and one below the rows, so 8 rows give 8*24+10=202.
        return rows*framePieces[0][3]+(framePieces[5][3]<<1);
    }

    public final int textLineCount(int textId,int columns){
        // Uses the same wrap width as drawText(), so the line count matches what is drawn.
        return GameUtil.getLineCount(textId,columns*framePieces[0][2]+framePieces[5][2]);
    }
    
    public final int linesInRows(int rows){
        // The number of text lines that fit in this many grid rows.
        return rows*framePieces[0][3]/GameUtil.ascent;
    }

    public final boolean isFinished(){
        return finished;
    }

    public final boolean isFirstRun(){
        return firstRun;
    }

    public final boolean isTodayMatched(){
        return isToday;
    }

    public final boolean isDailyTraining(){
        return dailyTraining;
    }

    public final boolean isPendingReset(){
        return pendingReset;
    }

    public final int historyCursor(int exercise,int series){
        // Entry 30 of each exercise row holds the index of that series' newest score.
        return history[exercise][history[exercise].length-1][series];
    }

    public final byte historyAt(int entry,int series){
        // Reads from the exercise selected by MenuState.current.gameType.
        return history[MenuState.current.gameType][entry][series];
    }

    public final byte historyValue(int category,int entry){
        return historyRows[category][entry];
    }

    public final byte dayHistoryCursor(){
        // All four category rows share this cursor, so reading it from row 0 is enough.
        return historyRows[0][historyRows[0].length-1];
    }

    /**
     * Get an unsigned byte value
     * @param index index
     * @return result int
     */
    public final int dayLogAt(byte index){
        // index is a byte, so it must be 0 to 30.
        if(dayLog[index]<0) return dayLog[index]+256;
        else return dayLog[index];
    }

    public final byte lastScore(){
        // Returns dayLog's last entry, which finishRound() sets to the same slot cursor as
        // historyRows, not a score.
        return dayLog[dayLog.length-1];
    }

    // first series index of the calendar's day walk: one above the newest while today has no series
    public final int dayWalkStart(){
        // For example, with the cursor at 4 this returns 4 when today already has a series and 5
        // otherwise.
        return dayHistoryCursor()+(isToday?0:1);
    }

    public final byte historyLast(int series){
        return history[MenuState.current.gameType][history[0].length-1][series];
    }

    public final boolean isPickDone(){
        return pickDone;
    }

    public final boolean isLevelPassed(){
        return levelPassed;
    }

    public final int getDayNumber(){
        return dayNumber;
    }

    public final int averageScore(){
        return averageOf(dayHistoryCursor());
    }

    // average of the four categories at one history entry
    public final int averageOf(int entry){
        // Integer division truncates: 70, 80, 65 and 90 sum to 305, giving 76. As a side effect
        // setLabel() sets labelIndex from the average, here to 130.
        scratch[0]=0;
        for(scratch[1]=0;scratch[1]<4;scratch[1]++) scratch[0]+=historyRows[scratch[1]][entry];
        scratch[0]/=4;
        setLabel((byte)scratch[0]);
        return scratch[0];
    }

    public final short getBound(int num){
        // 0 is the top bound and 1 the bottom bound, as set by initBounds().
        return bounds[num];
    }

    public final short getAreaHeight(){
        return areaHeight;
    }

    public final boolean isVibrateOn(){
        return vibrateOn;
    }

    public final boolean isHintsOn(){
        return hintsOn;
    }

    public final boolean isHintVisible(){
        return hintVisible;
    }

    public final int getLabelIndex(){
        return labelIndex;
    }

    public final int getScrollPos(){
        return scrollPos;
    }

    public final int getScrollSteps(){
        return scrollSteps;
    }

    private void addScrollSteps(int value){
        // Kept private so scrollByKey() stays the only place that changes the count, together with
        // scrollPos.
        scrollSteps+=value;
    }

    private void adjustScroll(int rows,boolean up){
        // Moves one full visible page of lines, the same amount scrollByKey() checks before
        // scrolling down.
        if(up) scrollPos-=linesInRows(rows);
        else scrollPos+=linesInRows(rows);
    }

    public final void setHintVisible(boolean value){
        hintVisible=value;
    }

    /**
     * Computes the days elapsed since the saved date.
     *
     * @param year year
     * @param month month
     * @param day day
     */
    public final void setDate(int year,int month,int day){
        // Only the first call in a session computes the gap; clearHistory() resets dayNumber to -1
        // so resetAll() can compute it again. With no finished series saved, the gap is 0 and
        // today counts as not matched.
        if(dayNumber !=-1) return;
        if(savedDate[0]==-1){
            isToday=false;
            dayNumber = 0;
        }
        else{
            // Every year counts as 365 days from 2008, and daysInMonth holds February as 28, so
            // leap days are ignored. For example, 2009 month 1, day 5 gives 365+5+31=401. month
            // is zero-based, as from Calendar.MONTH, so the loop adds only the full months before
            // it.
            dayNumber=((year-2008)*365)+day;
            for(scratch[1]=0;scratch[1]<month;scratch[1]++) dayNumber+=daysInMonth[scratch[1]];
            dayNumber-=((savedDate[0]-2008)*365)+savedDate[2];
            for(scratch[1]=0;scratch[1]<savedDate[1];scratch[1]++) dayNumber-=daysInMonth[scratch[1]];
            // A gap that is negative or of 256 days or more erases all history, because the
            // count could not be stored in dayLog's unsigned byte range.
            if(dayNumber<256 && dayNumber>=0){
                if(dayNumber>0) isToday=false;
                else if(dayNumber==0) isToday=true;
            }
            else{ clearHistory();isToday=false;dayNumber=0;} // out of range: tout effacer
        }
        // Stores the session date for finishRound() to copy into savedDate.
        sessionYear=(short)year;sessionMonth=(short)month;sessionDay=(short)day;
    }

    public final void setSavedDate(int year,int month,int day){
        // Changes only the session date; savedDate, dayNumber and isToday stay as they are.
        sessionYear=(short)year;sessionMonth=(short)month;sessionDay=(short)day;
    }

    public final void clearFirstRun(){
        firstRun=false;
    }

    public final void clearPickDone(){
        pickDone=false;
    }

    public final void clearLevelPassed(){
        levelPassed=false;
    }

    public final void setChartOffset(int offset){
        chartOffset=offset;
    }

    public final void setPage(int page){
        currentPage=page;
    }

    public final int[][] layoutCells(int columns,int rows,int additionalElements){
        int cellNum=0;
        int rowNb=0;
        // Each cell is a 3-tile panel, 45 pixels wide and 45 high, with 3-pixel gaps. For 2
        // columns by 3 rows, x starts at ((240-90-3)>>1)=73, so the centers are 95 and 143, and y
        // starts at ((241-135)>>1)=53, giving centers 109, 157 and 205.
        int cellWidth=(barPieces[0][2]<<1)+barPieces[2][2]*3;
        // Returns cell centers in row-major order; additionalElements must be at least 2 because
        // entries 0 and 1 are written here.
        int[][] cells=new int[columns*rows][additionalElements];
        for(int i=0;i<columns*rows;i++){
            cells[i][0]=(240-cellWidth*columns-(3*(columns-1))>>1)+(cellNum*(cellWidth+3))+(cellWidth>>1);
            cells[i][1]=(241-barPieces[0][3]*rows>>1)+(rowNb*(barPieces[0][3]+3))+(barPieces[0][3]>>1)+34;
            cellNum++;
            if(cellNum==columns){
                cellNum=0;
                rowNb++;
            }
        }
        return cells;
    }
    
    public final void setupStatusBox(){
        // The current font is remembered so it can be restored after measuring with font 1.
        // savedFont is static, so it keeps its last non-(-1) value across calls.
        if(GameUtil.currentFont !=-1) savedFont=GameUtil.currentFont;
        GameUtil.selectFont(1);
        // The box holds three lines of font 1. With an ascent of 16, textHeight is 48, rowCount is
        // 48/24+1=3, and rowY is 320-(45+12+72+4)=187.
        textHeight=3*GameUtil.ascent;
        rowCount=(textHeight/framePieces[0][3])+1;
        rowY=320-(45+(framePieces[5][3]+framePieces[3][3])+rowCount*framePieces[0][3]+4);
        if(savedFont!=-1){
            GameUtil.selectFont(savedFont);
        }
    }

    /**
     * Undo clipping for full-screen scene
     *
     * @param g
     */
    public static void clipFull(Graphics g){
        // Static, so code without an instance can reset the clip after a clipped draw.
        g.setClip(0,0,240,320);
    }
    
    public final void setFinished(boolean value){
        finished=value;
    }
    
    public final void setDailyTraining(boolean value){
        dailyTraining=value;
    }

    public final void setPendingReset(boolean value){
        pendingReset=value;
    }

    public final byte getLanguage(){
        return language;
    }

    public final void setLanguage(byte index){
        language=index;
    }

    public final void setSaveVersion(byte v){
        saveVersion =v;
    }

    public final boolean isSoundOnFlag(){
        return soundOn;
    }
    
    public final void setSoundOn(boolean value){
        soundOn=value;
    }

    public final void toggleSound(){
        soundOn= !soundOn;
    }

    public final void clearVibrate(boolean value){
        vibrateOn=false;
    }

    public final void clearHints(boolean value){
        hintsOn=false;
    }

    /**
     * Enregistre le score d'une série dans l'historique d'un exercice
     * 
     * @param exercise exercice
     * @param score score
     * @param series  série (0 ou 1)
     */
    public final void record(int exercise,byte score,int series){
        int slot;
        slot=history[exercise][history[exercise].length-1][series];
        // The cursor starts at 0 and is incremented before writing, so entry 0 of a fresh row
        // stays 0 and the first score lands in entry 1. Once the cursor reaches 29, each new score
        // shifts entries 1 to 29 down by one and is written at 29, keeping the newest 30 entries.
        if(slot +1 > history[exercise].length-2){ // full: shift entries left
            slot=history[exercise].length-2;
            for(int a=0;a<history[exercise].length-2;a++){
                history[exercise][a][series]=history[exercise][a+1][series];
            }
        } else slot++;
        history[exercise][slot][series]=score;
        history[exercise][history[exercise].length-1][series]=(byte)slot;
        // Saves first, then picks the result label from this score and resets scrolling and
        // progress, so drawResult() counts up from 0 for the new result.
        saveState();
        setLabel(score);
        resetScores();
    }

    private void setLabel(byte score){
        // Buckets of 15 points: 80 gives 130 and 100 gives 131, and any score of 15 or less,
        // negatives included, gives 125.
        if(score<=15)labelIndex=125;
        else if(score<=30)labelIndex=126;
        else if(score<=45)labelIndex=127;
        else if(score<=60)labelIndex=128;
        else if(score<=75)labelIndex=129;
        else if(score<=90)labelIndex=130;
        else labelIndex=131;
    }

    public final void clearRoundResults(){
        // finishRound() reads these four values, so they are cleared before a new daily series
        // fills them.
        for(int a=0;a<4;a++) roundResults[a]=0;
    }

    // stores the results of a finished series and unlocks a random item
    public final void finishRound(){
        int slot=historyRows[0][historyRows[0].length-1];
        // Same rolling buffer as record(): the cursor is read from row 0 only, so all four rows
        // and dayLog must keep sharing one cursor value.
        if(slot +1 > historyRows[0].length-2){
            slot=historyRows[0].length-2;
            // All four rows and dayLog shift together, so each entry keeps its day.
            for(int c=0;c<historyRows[0].length-2;c++){
                for(int a=0;a<4;a++) historyRows[a][c]=historyRows[a][c+1];
                dayLog[c]=dayLog[c+1];
            }
        } else slot++;
        // The cursor is written into all four rows even though only row 0's copy is read back.
        for(int a=0;a<4;a++){
            historyRows[a][slot]=roundResults[a];
            historyRows[a][historyRows[0].length-1]=(byte)slot;
        }
        // dayNumber is stored as a byte, so a value above 127 reads back negative; dayLogAt()
        // adds 256 to recover it, for example -2 becomes 254.
        dayLog[slot]=(byte)dayNumber;
        dayLog[dayLog.length-1]=(byte)slot;
        int found=0;
        int pos=0;
        int count=0;
        byte[] order = {0,1,2,3};

        // sort the results ascending, keeping the category order alongside
        for(int a=0;a<4;a++){
            byte tempResult=roundResults[a];
            byte tempId=order[a];
            for(int b=a;b<4;b++){
                if(tempResult>roundResults[b]){
                    roundResults[a]=roundResults[b];
                    roundResults[b]=tempResult;
                    order[a]=order[b];
                    order[b]=tempId;
                    tempResult=roundResults[a];
                    tempId=order[a];
                }
            }
        }

        // unlock a random item in the weakest category that still has a locked one
        while(found==0){
            switch(order[pos]){
                case 0:count=GameUtil.firstCategoryTexts.length;break;
                case 1:count=GameUtil.secondCategoryTexts.length;break;
                case 2:count=GameUtil.thirdCategoryTexts.length;break;
                case 3:count=GameUtil.fourthCategoryTexts.length;break;
                default:break;
            }
            found=0;
            for(int c=0;c<count;c++){
                if(!unlocked[order[pos]][c][0]) found=1;
            }
            if(found!=0){
                while(!pickDone){
                    byte item=(byte)((GameUtil.random.nextInt()&0x7FFFFFFF)%(count));
                    pickDone=false;
                    if(!unlocked[order[pos]][item][0]){
                        unlocked[order[pos]][item][0]=true;
                        lastPick[0]=order[pos];
                        lastPick[1]=item;
                        pickDone=true;
                    }
                }
                continue;
            }
            if(++pos==4) found=1;
            pickDone=false;
        }

        // The series is dated with the session date, saved, and today is then treated as done.
        savedDate[0]=sessionYear;savedDate[1]=sessionMonth;savedDate[2]=sessionDay;
        saveState();
        isToday=true;
    }

    // sauvegarde les données en mémoire RMS
    public final void saveState(){
        // Writes 6 header bytes, 12 date bytes, 2*20*31 history bytes, 4*31 row bytes, 31 day
        // bytes and 40 unlock bytes, 1453 bytes in all. Any exception ends the save without any
        // signal to the caller.
        if(suppressSave) return;
        try {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(bytes);
            // The field order is the on-disk layout and must match loadState() exactly: header
            // bytes, three ints, then history for series 0 across all 20 exercises, then series 1,
            // then historyRows, dayLog and unlock pairs.
            out.writeByte(language);
            out.writeByte(saveVersion);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrateOn);
            out.writeBoolean(hintsOn);
            out.writeInt(savedDate[0]);
            out.writeInt(savedDate[1]);
            out.writeInt(savedDate[2]);
            for(int j=0;j<=1;j++) {
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[0][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[1][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[2][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[3][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[4][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[5][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[6][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[7][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[8][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[9][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[10][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[11][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[12][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[13][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[14][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[15][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[16][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[17][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[18][i][j]);
                }
                for(byte i=0;i<history[0].length;i++) {
                    out.writeByte(history[19][i][j]);
                }
            }
            for(byte i=0;i<historyRows[0].length;i++) {
                out.writeByte(historyRows[0][i]);
            }
            for(byte i=0;i<historyRows[1].length;i++) {
                out.writeByte(historyRows[1][i]);
            }
            for(byte i=0;i<historyRows[2].length;i++) {
                out.writeByte(historyRows[2][i]);
            }
            for(byte i=0;i<historyRows[3].length;i++) {
                out.writeByte(historyRows[3][i]);
            }
            for(byte i=0;i<dayLog.length;i++) {
                out.writeByte(dayLog[i]);
            }
            for(scratch[0]=0;scratch[0]<unlocked.length;scratch[0]++){
                for(scratch[1]=0;scratch[1]<unlocked[scratch[0]].length;scratch[1]++){
                    out.writeBoolean(unlocked[scratch[0]][scratch[1]][0]);
                    out.writeBoolean(unlocked[scratch[0]][scratch[1]][1]);
                }
            }
            // Flushing before the buffer goes to GameUtil.saveData() puts every written byte into
            // the stored data.
            out.flush();bytes.flush();
            GameUtil.saveData(0,bytes);
            out.close();
            bytes.close();
        } catch (Exception e){
        }
    }

    // charge la sauvegarde
    public final void loadState(){
        // Returns at once when loaded is set; it is not set here.
        if(loaded) return;
        try {
            ByteArrayInputStream inByteTab;
            if((inByteTab=GameUtil.loadData(0))!=null){
                DataInputStream in = new DataInputStream(inByteTab);
                language=in.readByte();
                in.readByte(); // save version, not restored
                soundOn=in.readBoolean();
                musicOn=in.readBoolean();
                vibrateOn=in.readBoolean();
                hintsOn=in.readBoolean();
                savedDate[0] = in.readInt();
                savedDate[1] = in.readInt();
                savedDate[2] = in.readInt();
                for(int j=0;j<=1;j++) {
                    for(byte i=0;i<history[0].length;i++) {
                        history[0][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[1][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[2][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[3][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[4][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[5][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[6][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[7][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[8][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[9][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[10][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[11][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[12][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[13][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[14][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[15][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[16][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[17][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[18][i][j] = in.readByte();
                    }
                    for(byte i=0;i<history[0].length;i++) {
                        history[19][i][j] = in.readByte();
                    }
                }
                for(byte i=0;i<historyRows[0].length;i++) {
                    historyRows[0][i] = in.readByte();
                }
                for(byte i=0;i<historyRows[1].length;i++) {
                    historyRows[1][i] = in.readByte();
                }
                for(byte i=0;i<historyRows[2].length;i++) {
                    historyRows[2][i] = in.readByte();
                }
                for(byte i=0;i<historyRows[3].length;i++) {
                    historyRows[3][i] = in.readByte();
                }
                for(byte i=0;i<dayLog.length;i++) {
                    dayLog[i] = in.readByte();
                }
                for(scratch[0]=0;scratch[0]<unlocked.length;scratch[0]++){
                    for(scratch[1]=0;scratch[1]<unlocked[scratch[0]].length;scratch[1]++){
                        unlocked[scratch[0]][scratch[1]][0]=in.readBoolean();
                        unlocked[scratch[0]][scratch[1]][1]=in.readBoolean();
                    }
                }
                // Compares with Calendar.MONTH, which is zero-based, so savedDate[1] holds a
                // zero-based month too.
                Calendar now = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));
                if(savedDate[0]==now.get(Calendar.YEAR) &&
                        savedDate[1]==now.get(Calendar.MONTH) &&
                        savedDate[2]==now.get(Calendar.DAY_OF_MONTH)) {
                    isToday = true;
                }
                else isToday=false;
                firstRun=false;
                in.close();inByteTab.close();
            }
            else { //première fois ici, mettre à jour les flags
                // With no saved data, the first game of each page is unlocked, nothing is marked
                // passed, and firstRun stays true.
                vibrateOn=true;
                for(scratch[0]=0;scratch[0]<unlocked.length;scratch[0]++){
                    for(scratch[1]=0;scratch[1]<unlocked[scratch[0]].length;scratch[1]++){
                        unlocked[scratch[0]][scratch[1]][1]=false;
                        if(scratch[1]==0)unlocked[scratch[0]][scratch[1]][0]=true;
                        else unlocked[scratch[0]][scratch[1]][0]=false;
                    }
                }
                isToday=false;
                firstRun=true;
            }
        } catch (Exception e) {
        }
    }

    public final void markAllUnlocked(){
        // Sets both the unlocked and passed flags on every game in memory; it does not call
        // saveState().
        for(scratch[0]=0;scratch[0]<unlocked.length;scratch[0]++){
            for(scratch[1]=0;scratch[1]<unlocked[scratch[0]].length;scratch[1]++){
                unlocked[scratch[0]][scratch[1]][0]=true;
                unlocked[scratch[0]][scratch[1]][1]=true;
            }
        }
    }

    public final boolean isUnlocked(int page,int game){
        return unlocked[page][game][0];
    }

    public final void resetScores(){
        // Returns the result and status screens to the first text line and restarts the count-up.
        scrollSteps=0;
        scrollPos=0;
        progress=0;
    }

    // Réinitialiser scores et déblocages
    public final void resetAll(){
        // Restores the same unlock pattern as a first launch. Because clearHistory() reset
        // dayNumber and savedDate, setDate() then yields a day gap of 0 with today unmatched, and
        // the reset is saved.
        clearHistory();
        for(scratch[0]=0;scratch[0]<unlocked.length;scratch[0]++){
            for(scratch[1]=0;scratch[1]<unlocked[scratch[0]].length;scratch[1]++){
                unlocked[scratch[0]][scratch[1]][1]=false;
                if(scratch[1]==0)unlocked[scratch[0]][scratch[1]][0]=true;
                else unlocked[scratch[0]][scratch[1]][0]=false;
            }
        }
        setDate(sessionYear,sessionMonth,sessionDay);
        saveState();
    }

    /* Réinitialiser l'historique et la date */
    private void clearHistory(){
        // Zeroing the cursors as well means the next record() or finishRound() writes entry 1
        // again.
        for(scratch[0]=0;scratch[0]<=1;scratch[0]++){
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[0][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[1][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[2][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[3][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[4][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[5][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[6][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[7][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[8][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[9][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[10][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[11][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[12][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[13][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[14][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[15][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[16][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[17][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[18][scratch[1]][scratch[0]]=0;
            }
            for(scratch[1]=0;scratch[1]<history[0].length;scratch[1]++){
                history[19][scratch[1]][scratch[0]]=0;
            }
        }
        scratch[1]=0;while(scratch[1]<historyRows[0].length) {historyRows[0][scratch[1]]=0;scratch[1]++;}
        scratch[1]=0;while(scratch[1]<historyRows[1].length) {historyRows[1][scratch[1]]=0;scratch[1]++;}
        scratch[1]=0;while(scratch[1]<historyRows[2].length) {historyRows[2][scratch[1]]=0;scratch[1]++;}
        scratch[1]=0;while(scratch[1]<historyRows[3].length) {historyRows[3][scratch[1]]=0;scratch[1]++;}
        scratch[1]=0;while(scratch[1]<dayLog.length) {dayLog[scratch[1]]=0;scratch[1]++;}
        // -1 marks the date as unset, which setDate() checks.
        savedDate[0]=-1;savedDate[1]=-1;savedDate[2]=-1;
        dayNumber=-1;
        isToday=false;
    }
    
    public final void onKeyPress(int key,int score,int category,int series){
        // Keys 32, 4096 and 16384 validate only while hintVisible is true, which drawResult()
        // grants only after the count-up ends and the text has been scrolled to its end.
        // Validation then clears progress and releases the blue digits and counter images.
        switch(key){
            case 32:
            case 4096:
            case 16384:
                if(hintVisible){ // validation allowed
                    validateScore(score,category,series);
                    progress=0;unloadImage(IMG_TYPO_BLUE);unloadImage(IMG_COMPTEUR);
                }
                break;
            default:
                break;
        }
        // Runs for every key, including validation keys, with the 5-row, 6-column text area that
        // drawResult() draws.
        scrollByKey(key,labelIndex,5,6);
    }

    public final void scrollByKey(int key,int textId, int rows, int columns){
        switch(key){
            // Keys 4 and 131072 scroll up, and 256 and 262144 scroll down. Font 1 is selected
            // first so that textLineCount() and linesInRows() measure with the font drawText()
            // uses.
            case 4:
            case 131072:
                GameUtil.selectFont(1);
                if(scrollSteps>0){
                    adjustScroll(rows,true);
                    addScrollSteps(-1);
                    return;
                }
                break;
            case 256:
            case 262144:
                GameUtil.selectFont(1);
                // Scrolling down is allowed while the remaining text height exceeds the visible
                // rows. scrollSteps counts scroll steps, so scrolling up can undo exactly that
                // many.
                if(textLineCount(textId,columns)-scrollPos>linesInRows(rows)){
                    adjustScroll(rows,false);
                    addScrollSteps(1);
                }
                break;
            default:
                break;
        }
    }

    public static void playMenuMusic(){
        GameUtil.playSound(32768,-1);
    }

    /**
     * Advances the transition bars.
     *
     * @param stepState 0 closes the bars, 1 opens them.
     * @param delta     Elapsed milliseconds.
     * @return true when no transition is running.
     */
    public final boolean advanceBar(int stepState,long delta){
        // Once animating is cleared, the method returns true until restartTransition() re-arms it.
        if(animating){
            // Each of the six bars starts 100 ms after the previous one and takes 500 ms, so a
            // full transition lasts 1000 ms. While closing at 350 ms, bar 0 is 40*350/500=28 wide,
            // bar 3 is 4 wide, and bars 4 and 5 have not started.
            elapsedTime+=delta;
            barStep=40;
            barHeight=320;
            for(int i=0;i<6;i++){
                if(elapsedTime>i*100){
                    barTimes[i]=(elapsedTime-i*100);
                    if(stepState !=0){
                        barWidths[i]=barStep-(int)(barStep*barTimes[i]/500L);
                        if(barWidths[i]<0) barWidths[i]=0;
                    }
                    else{
                        barWidths[i]=(int)(barStep*barTimes[i]/500L);
                        if(barWidths[i]>barStep) barWidths[i]=barStep;
                    }
                }
                else{
                    if(stepState == 0) barWidths[i]=0;
                    else barWidths[i]=barStep;
                }
            }
            // The transition ends when the last bar is full (closing) or empty (opening). That
            // call still returns false; only the next call returns true.
            if((barWidths[5]>=barStep && stepState == 0) || (barWidths[5]<=0 && stepState ==1)){
                elapsedTime=0;
                for(int i=0;i<6;i++){
                    barTimes[i]=0;
                }
                animating=false;
            }
        }
        else return true;
        return false;
    }
    
    /**
     * Slides the banner down, holds it for a second, then slides it back up.
     *
     * @return true once the banner is back at the top.
     */
    public final boolean advanceBanner(long delta){
        // The banner moves 20 pixels per call and stops at 160. After more than 1000 ms there, it
        // reverses, and once above the top it returns true and is set to move down again. Hold
        // time beyond 1000 ms is kept for the next banner unless resetBanner() clears it.
        bannerY+=bannerDelta;
        if(bannerY>160){
            bannerHoldTime+=delta;
            bannerY=160;
            if(bannerHoldTime>1000){
                bannerHoldTime-=1000;
                bannerDelta=-(bannerStep<<1);
            }
        }
        else if(bannerY<0){
            bannerY=0;
            bannerDelta=bannerStep<<1;
            return true;
        }
        return false;
    }

    public final boolean isBannerSlidingIn(){
        // bannerDelta is positive while the banner descends and during its pause at the bottom.
        if(bannerDelta>0) return true;
        return false;
    }

    public final void resetBanner(){
        // Also clears leftover hold time, so the next banner pauses for a full second.
        bannerY=0;bannerHoldTime=0;bannerDelta=bannerStep<<1;
    }

    public final void resetScrollX(){
        scrollX=0;
    }

    // coach animation step
    public final void advanceCoach(long delta){
        // One step per 200 ms, with leftover time kept. A normal step toggles variant between 0
        // and 1, and at step 10 switches indexA to 5. It adds part 3 with 10 percent chance,
        // otherwise starts the flash phase with 5 percent, 4.5 percent overall. After step 50 the
        // next call restarts everything.
        frameTimer+=delta;
        if(bonusActive){
            if(frameTimer>200){
                holdNext=false;indexC=9;
                // 1+(n%100) gives 1 to 100, so values above 90 happen 10 times in 100 and values
                // above 95 happen 5 times in 100.
                if((1+(GameUtil.random.nextInt()&0x7FFFFFFF)%(100))>90) holdNext=true;
                if((1+(GameUtil.random.nextInt()&0x7FFFFFFF)%(100))>95) bonusActive=false;
                sparkle=!sparkle;
            }
            else return;
        }
        else {
            if(resetPending){
                stepCount=0;
                indexA=4;
                indexB=7;
                variant=0;
                indexC=10;
                flashOn=false;
                resetPending=false;
                sparkle=false;
                frameTimer=0;
                return;
            }
            else if(flashOn){
                // In the flash phase, after 900 ms shakeOffset alternates between 0 and 2 on each
                // call. After 1500 ms the phase gives way to the bonus phase, and 1500 ms is
                // subtracted.
                if(frameTimer>300*3){
                    if(shakeOffset==0)shakeOffset=2;
                    else shakeOffset=0;
                }
                if(frameTimer>500*3){
                    flashOn=false;
                    bonusActive=true;
                    variant=0;
                    indexA=5;
                    indexB=7;
                    shakeOffset=0;
                    frameTimer-=500*3;
                    return;
                }
                else return;
            }
            else if(frameTimer>(200)){
                indexC=10;sparkle=false;
                if(variant==0)variant=1;
                else variant=0;
                stepCount++;
                if(stepCount==10){
                    indexA=5;
                    indexB=7;
                }
                holdNext=false;
                if((1+(GameUtil.random.nextInt()&0x7FFFFFFF)%(100))>90) holdNext=true;
                else if((1+(GameUtil.random.nextInt()&0x7FFFFFFF)%(100))>95){
                    variant=2;
                    flashOn=true;
                }
                // stepCount is not cleared by the bonus phase, so the count toward 50 continues
                // once the bonus ends.
                if(stepCount>50)resetPending=true;
            }
            else return;
        }
        // Reached only after a 200 ms step, so leftover time carries into the next step; every
        // other branch returns before this.
        frameTimer-=(200);
    }
}
