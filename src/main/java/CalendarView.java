/*
 * Shows a month calendar whose cells carry history entries as smiley levels, plus a second screen
 * that draws four values of one history page as an animated quadrilateral. The caller drives it
 * through update(delta), paint(g) and keyPressed(code), and all three switch on the one state
 * field. In S_INIT, update builds the grid and maps entries onto day cells. S_PLAY and S_SHOWCOMIC
 * run month slides, and S_MENU_START prepares the picker that S_MENU_PLAY animates. Year, month
 * and day are static, so a new instance resumes the last shown month unless the saved date is no
 * longer today, and dispose nulls the arrays, so nothing may run after it.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * update must run before the first paint, because only S_INIT fills dayNumbers; paint in S_PLAY
 * would otherwise index a null array.
 */
public final class CalendarView
{
	/**
	 * States shared by update, paint and keyPressed; S_INIT and S_MENU_START are one-tick setup
	 * states that always hand over to a display state in the same update call.
	 */
	private static final int  S_INIT          = 0;
	private static final int  S_PLAY          = 1;
	private static final int  S_SHOWCOMIC     = 2;
	private static final int  S_QUIT          = 3;
	private static final int  S_SHOWTOMMORROW = 4;
	private static final int  S_MENU_START         = 5;
	private static final int  S_MENU_PLAY          = 6;
	private static final int  S_MENU_PLAY_SHOWCOMIC       = 7;
	private static final int  S_MENU_PLAY_SHOWTOMMORROW       = 8;
	// columns of a region in sheetRegions
	private static final int   L           = 0;
    private static final int   T               = 1;
    private static final int   W       = 2;
    private static final int   H       = 3;
    // rows of sheetRegions
    private static final int   TODAY_B         = 0;
    private static final int   BLANK_B         = 1;
    private static final int   DAY_B           = 3;
    private static final int   BORDER_L        = 4;
    private static final int   BACK_B          = 5;
    private static final int   PIC_BORDER_T    = 6;
    private static final int   PIC_BORDER_B    = 7;
	private static final int   DAYS_IN_WEEK      = 7;
	/**
	 * Six rows of seven cells; the first row uses the taller DAY_B sprite that also holds the
	 * weekday header.
	 */
	private static final int   CELLS_IN_GRID     = 42;
	/**
	 * Used as a count of blank-row pitches: six pitches cover the five blank rows plus the extra
	 * slot where the month hints are drawn.
	 */
	private static final int   EXTRA_ROW         = 6;
    /**
     * Shared calendar; S_INIT sets it to day 1 of the shown month, and changeMonth reads year,
     * month and day back from it.
     */
    private Calendar 	c;
    private GameCanvas 		engine;
    /**
     * Starts as S_INIT, so the first update builds the grid whatever the constructor decides.
     */
    private int              state          = S_INIT;
    /**
     * Top-left of the drawn block; S_INIT sets it for the grid and S_MENU_START recomputes it for
     * the picker box, so its meaning follows the current mode.
     */
    private int              x              = 0;
    private int              y              = 0;
    /**
     * Scratch slots reused as loop counters and coordinates by update, drawPicker and
     * updateTargets; only indices 0 to 2 are used, and each user sets them before reading.
     */
    private int[]             ts   = new int[5];
	/**
	 * February is stored as 28; leapMask adds the extra day wherever a month length is needed.
	 */
	private int[]    MONTH_DAYS      = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Day number per grid cell, 1 to 31, with 0 marking padding before day 1 and after the last
     * day; a fresh array is made on each S_INIT.
     */
    private int[]             dayNumbers;
    /**
     * Per grid cell, the history index of the entry shown there, or -1 for none; drawGrid draws a
     * smiley for any value above -1.
     */
    private byte[]                    dayEntries = new byte[CELLS_IN_GRID];
    /**
     * Static, so the shown month and selected day outlive one instance and are only reset when day
     * is -1 in the constructor.
     */
    private static int             year          = -1;
    private static int             month         = -1;
    private static int day              = -1;
    /**
     * Calendar.DAY_OF_WEEK of the 1st of the shown month, 1 to 7; day d sits in cell d + dayOfWeek
     * - 2.
     */
    private int                    dayOfWeek      = 0;
    /**
     * 1 only for February of a leap year, otherwise 0.
     */
    private int                    leapMask       = 0;
    /**
     * Today's date, read once in the constructor; it marks the today cell and bounds forward
     * navigation.
     */
    private int              todayYear      = 0;
    private int                 todayMonth     = 0;
    private int        todayDay       = 0;
    /**
     * Horizontal shift of the whole grid in pixels, kept within -240 to 240; drawing and key moves
     * treat 0 as at rest.
     */
    private int        slideOffset         = 0;
    /**
     * True during the outgoing half of a slide; cleared when the month changes so the incoming
     * grid slides back to 0.
     */
    private boolean            isAnimation = false;
    private String              title;
    /**
     * History page the picker shows; key moves keep it within 1 to dayHistoryCursor().
     */
    private byte               pageIndex;
    /**
     * Per axis: [0] is the current value and [1] is the direction towards axisTargets (1 up, 0 down,
     * -1 arrived).
     */
    private byte[][]             axisStates         = new byte[4][2];
    /**
     * Value each axis is moving towards, taken from historyValue for pageIndex.
     */
    private byte[]                    axisTargets       = new byte[4];
    /**
     * Pixel length of each picker axis, scaled from axisStates[i][0] by percent.
     */
    private short[]                    axisLengths   = new short[4];
    /**
     * Set when the backward walk in S_INIT reaches entry index 0; it then stops both the
     * previous-month hint and moving to the previous month.
     */
    private boolean                 hasEmptyBlock = false;
    /**
     * Axis with the lowest value of at most 25 on the newest page, or -1 if every value is above
     * 25; S_MENU_START sets it and the confirm key reads it.
     */
    public static int           weakestAxis;
    /**
     * Repaint flag for S_PLAY, which only redraws when this is set; slides, selection moves,
     * S_INIT and engine.dirty set it.
     */
    private boolean                 isUpdated    = false;
    /**
     * Source rectangles in IMG_CALENDAR, one row per region constant, each as left, top, width and
     * height indexed by L, T, W and H.
     */
    private int[][] sheetRegions={{0,     0,     32, 28},
                                       {0,     29,     32, 28},
                                       {33,   0,     32, 28},
                                       {66,   0,     32, 50},
                                       {33,  29,     5,  22},
                                       {66,   50,     32, 7},
                                       {44,   29,     6,  6},
                                       {54,   29,     6,  6}};
   
    /**
     * Distance from the picker centre to the tab positions, and also the size of one picker
     * quadrant sprite.
     */
    private int[]             offset      =
        { 68, 70 };
    /**
     * Scale in percent from axis value to pixel length; for example a value of 100 gives 100 * 49
     * / 100 = 49 pixels.
     */
    private int   percent  = 49;

    /**
     * Reads today from the system clock, then decides whether the view resumes the static year,
     * month and day or starts on today.
     */
    public CalendarView( GameCanvas engine )
    {
    	this.engine= engine;
    	this.engine.setupStatusBox();   
    	c = Calendar.getInstance();
        c.setTime( new Date( System.currentTimeMillis() ) );
        todayYear = c.get( Calendar.YEAR );
        todayMonth = c.get( Calendar.MONTH );
        todayDay = c.get( Calendar.DAY_OF_MONTH );
        // When savedDate[0] is -1 this comparison is skipped and the static fields are kept as
        // they are.
        if ( engine.savedDate[0] != -1 )
        {
            // The saved date differs from today: the pending index and the selected day are
            // cleared and today is saved; the setup below then starts the view on today.
            if ( todayYear != engine.savedDate[0]
                    || todayMonth != engine.savedDate[1]
                    || todayDay != engine.savedDate[2] )
            {
                state = S_INIT;
                engine.dayNumber =(-1);
                day  =(-1);
                engine.setSavedDate( todayYear, todayMonth, todayDay );
                engine.setDate( todayYear, todayMonth, todayDay );
            }
        }
        // Runs in every case, so the engine always holds today's date, whichever month the view
        // shows.
        engine.setDate( todayYear, todayMonth, todayDay );
        // day is -1 on the first instance or after the reset above; the view then opens on today
        // and saves it.
        if (  day  == -1 )
        {
             year= todayYear;
             month = todayMonth;
             day = todayDay;
            engine.setSavedDate( todayYear, todayMonth, todayDay );
        }
        // state already holds S_INIT here, so the grid is built on the first update either way;
        // the else branch only raises engine.dirty so the first S_PLAY paint redraws.
        if ( engine.isFirstRun() )
            state = S_INIT;
        else
            engine.dirty = true;
    }
    /**
     * In S_QUIT, update only advances the coach, and keyPressed sends any key to selectDay.
     */
    public final void finish()
    {
        state = S_QUIT;
    }
    /**
     * Text ids 211 to 222 hold the month names by month index, as the arrow labels in drawGrid
     * also rely on.
     */
    private void updateTitle()
    {
        title = GameUtil.getText( 211 +  month).toUpperCase() + " "
                +  year;
    }
    /**
     * Takes a month index that may be one step out of range: -1 wraps to December of the previous
     * year and 12 to January of the next.
     */
    private void changeMonth( int m )
    {
        if ( m < 0 )
        {
            year--;
            c.set( Calendar.YEAR,  year);
            c.set( Calendar.MONTH, 11 );
        }
        else if ( m > 11 )
        {
            year++;
            c.set( Calendar.YEAR,  year);
            c.set( Calendar.MONTH, 0 );
        }
        else
        {
            c.set( Calendar.MONTH, m );
        }
        // Reading back from the calendar keeps the fields consistent with it; S_INIT has set its
        // day to 1, so the read-back day is 1.
        year = c.get( Calendar.YEAR );
        month = c.get( Calendar.MONTH );
        day = c.get( Calendar.DAY_OF_MONTH );
        updateTitle();
    }
    /**
     * Grid states redraw the whole screen, while picker states redraw every frame because the axes
     * may be moving.
     */
    public final void paint( Graphics g )
    {
        // engine.dirty is consumed here and turned into isUpdated, so an external request forces
        // one S_PLAY repaint.
        if (engine.dirty)
        {
            isUpdated=true;
            engine.dirty = false;
        }
        switch ( state )
        {
        case S_PLAY:
        	{
	        	// Skipping the draw when nothing changed leaves the previous frame on screen.
	        	if (isUpdated)
	        	{
	        		engine.drawMenuBackground(g );
		            drawGrid(g,  x,  y ); 
		            drawDayNumbers( g );
			        // The soft keys differ by daily-training mode and by whether the selected day
			        // is today or has an entry, as isDayAvailable reports.
			        if ( engine.isDailyTraining() )
		            {
			        	if (isDayAvailable()) 
							engine.drawSoftKeys( g, true, false, 1, -1, false );
							else
							engine.drawSoftKeys( g, false, false,-1, -1, false );
		            }
			        else
			        {
			        	if (isDayAvailable()) 
							engine.drawSoftKeys( g, true, true, 1, 3, false );
						else
							engine.drawSoftKeys( g, false, true, -1, 3, false );
			        }
		            isUpdated=false;
	        	}
            }
            break;
        // Drawn unconditionally, since update moves the axis lengths every tick in this state.
        case S_MENU_PLAY:
            {   
            	engine.drawMenuBackground( g );
	            drawPicker(g);
	            engine.drawSoftKeys( g, true, false, 1, -1, false );
            }
            break;
        // Shows the grid under status text 198 and redraws every frame while the coach advances;
        // the confirm soft key only appears once the hint is visible.
        case S_SHOWCOMIC:
        	{
	            engine.drawMenuBackground(g );
	            drawGrid(g,  x,  y );
	            drawDayNumbers( g );
	            engine.drawStatus( g, 198 );
	            if ( engine.isHintVisible() )
	                engine.drawSoftKeys( g, true, false, 1, -1, false );
	            else
	                engine.drawSoftKeys( g, false, false, -1, -1, false );
            }
            break;
        // The picker is shown under status text 200; the three picker message states differ only
        // in the text id.
        case S_SHOWTOMMORROW:
        	{
				engine.drawMenuBackground( g );
	            drawPicker(g );
	            engine.drawStatus( g, 200 );
	            if ( engine.isHintVisible() )
	                engine.drawSoftKeys( g, true, false, 1, -1, false );
	            else
	                engine.drawSoftKeys( g, false, false, -1, -1, false );
            }
            break;
        case S_MENU_PLAY_SHOWCOMIC:
        	{
        		engine.drawMenuBackground( g );
	            drawPicker(g );
	            engine.drawStatus( g, 236 );
	            if ( engine.isHintVisible() )
	                engine.drawSoftKeys( g, true, false, 1, -1, false );
	            else
	                engine.drawSoftKeys( g, false, false,-1, -1, false );
	            
            }
            break;
        case S_MENU_PLAY_SHOWTOMMORROW:
        	{
	            engine.drawMenuBackground( g );
	            drawPicker(g );
	            engine.drawStatus( g, 237 );
	            if ( engine.isHintVisible() )
	                engine.drawSoftKeys( g, true, false, 1, -1, false );
	            else
	                engine.drawSoftKeys( g, false, false, -1, -1, false );   
	           
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Draws the title, the weekday header and the numbers of days without entries, all shifted by
     * slideOffset together with the grid.
     */
    private void drawDayNumbers(Graphics g)
    {
        GameUtil.selectFont( 4 );
    	GameUtil.drawString( g, title,slideOffset + 120, 17 ,Graphics.VCENTER| Graphics.HCENTER );
        // Weekday labels are text ids 204 to 210; column i is centred at x + 6 + 16 + i * 31, for
        // example 27 for i = 0 when x is 5, because cells overlap by one pixel.
        for(int i=0;i<DAYS_IN_WEEK;i++)
        	GameUtil.drawEncoded( g, i + 204, slideOffset + x + sheetRegions[PIC_BORDER_T][W] + (sheetRegions[DAY_B][W] >> 1) + i*(sheetRegions[DAY_B][W] - 1),y +sheetRegions[PIC_BORDER_T][H] + 11,Graphics.VCENTER| Graphics.HCENTER);
        GameUtil.selectFont( 5 );
        boolean isNormal=true;
        int column = 0;
        int row = 0;
        // Walks all 42 cells in row order; column and row are counted alongside k, so padding
        // cells still advance the position.
        for(int k=0;k<CELLS_IN_GRID;k++)
        {
	        // days with an entry show an icon instead of the number
	        if(dayNumbers[k]!=0 && dayEntries[k]==-1)
	        {
	        	// Today's number uses font 4; the flag restores font 5 after this one cell.
	        	if ( dayNumbers[k] == todayDay && month == todayMonth
		                    && year == todayYear )
		            {
		                GameUtil.selectFont( 4 );
		                isNormal=false;
		            }
	        	// For cell k = 9 (row 1, column 2) with x = 5 and y = 45 the centre is 5 + 6 + 16
	        	// + 62 = 89 across and 45 + 6 + 22 + 14 + 27 = 114 down, the middle of that blank
	        	// row.
	        	GameUtil.drawString( g, dayNumbers[k]+"", slideOffset + x + sheetRegions[PIC_BORDER_T][W] + (sheetRegions[DAY_B][W] >> 1) + (column)*(sheetRegions[DAY_B][W] - 1),y +sheetRegions[PIC_BORDER_T][H] + 22
			                    + (sheetRegions[BLANK_B][H] >> 1) + (row)*(sheetRegions[BLANK_B][H] - 1),Graphics.VCENTER| Graphics.HCENTER);
	        	
	        }
	        if ( !isNormal )
            {
                GameUtil.selectFont( 5 );
                isNormal=true;
            }
	        // Wraps to the next row after column 6.
	        if ( ++column > 6 )
	        {
	        	column = 0;
	        	row++;
	        }
        }
        // Restores the full clip that the drawing calls may have narrowed.
        GameCanvas.clipFull( g );
    }
    /**
     * Paints the grid at gridX + slideOffset: white backing, header row, five blank rows, smileys
     * or today marks, the selection frame, borders and, at rest, the month hints.
     */
    private void drawGrid(Graphics g,  int gridX,  int gridY )
    {
        int left =  gridX + slideOffset;
        // The main fill is 7 * 31 = 217 wide and 6 + 50 + 6 * 27 = 218 high; the two narrow fills
        // cover the side margins below the top corners.
        g.setColor( 255, 255, 255 );
        g.fillRect( left + sheetRegions[PIC_BORDER_T][W],  gridY, 
                (DAYS_IN_WEEK)*(sheetRegions[DAY_B][W] - 1), sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]
                        +(EXTRA_ROW)*(sheetRegions[BLANK_B][H] - 1));
        g.fillRect( left,  gridY + sheetRegions[PIC_BORDER_T][H], 
                sheetRegions[PIC_BORDER_T][W], sheetRegions[DAY_B][H] - 1
                        +(EXTRA_ROW)*(sheetRegions[BLANK_B][H] - 1));
        g.fillRect( left + sheetRegions[PIC_BORDER_T][W]+(DAYS_IN_WEEK)
                *(sheetRegions[DAY_B][W] - 1),  gridY
                + sheetRegions[PIC_BORDER_T][H],  sheetRegions[PIC_BORDER_T][W],  
                sheetRegions[DAY_B][H] - 1+(EXTRA_ROW)*(sheetRegions[BLANK_B][H] - 1));
       
        // First row: a bottom strip piece per column, then the tall header cell, whose lower part
        // is the row for cells 0 to 6.
        for ( int k=0;k<DAYS_IN_WEEK;k++)
        {
        	 GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[BACK_B][L],sheetRegions[BACK_B][T], sheetRegions[BACK_B][W],
                     sheetRegions[BACK_B][H], Sprite.TRANS_NONE, left + sheetRegions[PIC_BORDER_T][W] + k * (sheetRegions[BACK_B][W] - 1),
                     gridY + sheetRegions[PIC_BORDER_T][H] + (sheetRegions[DAY_B][H]-1) +(EXTRA_ROW)
                             * (sheetRegions[BLANK_B][H] - 1), Graphics.TOP | Graphics.LEFT );
        	GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[DAY_B][L],sheetRegions[DAY_B][T], sheetRegions[DAY_B][W],
                    sheetRegions[DAY_B][H], Sprite.TRANS_NONE, left + sheetRegions[PIC_BORDER_T][W] + k * (sheetRegions[DAY_B][W] - 1),
                    gridY + sheetRegions[PIC_BORDER_T][H], Graphics.TOP | Graphics.LEFT );
        	// An entry wins over the today mark; its smiley level comes from the entry's average
        	// through toLevel.
        	if ( dayEntries[k] > -1 )
	            engine.drawSmiley( g, left + sheetRegions[PIC_BORDER_T][W] + k * (sheetRegions[DAY_B][W] - 1),
	                    gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H] / 2,
	                    toLevel( engine.averageOf( dayEntries[k] ) ) );
	        else
            if ( dayNumbers[k] == todayDay && month == todayMonth
                    && year == todayYear )
            {
            	GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[TODAY_B][L],sheetRegions[TODAY_B][T], sheetRegions[TODAY_B][W],
                        sheetRegions[TODAY_B][H], Sprite.TRANS_NONE, left + sheetRegions[PIC_BORDER_T][W] + k * (sheetRegions[DAY_B][W] - 1),
                        gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H],
                        Graphics.BOTTOM | Graphics.LEFT );
            }
	        // Padding cells hold 0 and day is at least 1, so the selection frame lands only on a
	        // real day.
	        if (dayNumbers[k] == day)
	        {
	        	g.drawImage(this.engine.getImage( GameCanvas.IMG_DAILY_SELECT ),left + sheetRegions[PIC_BORDER_T][W]+ k * (sheetRegions[DAY_B][W] - 1) + sheetRegions[DAY_B][W]/2,
	            		gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]-sheetRegions[TODAY_B][H]/2,(Graphics.VCENTER |Graphics.HCENTER) );
	        }
        }
        // Rows 1..5 map to dayEntries indices 7..41.
        for (int m = 0; m < 5; m++ )
        {
            for (int j = 0; j <DAYS_IN_WEEK; j++ )
            {
                // A cell without entry or today mark gets the plain blank sprite; cells with a
                // smiley or today mark skip it.
                if ( dayEntries[ (m + 1) *DAYS_IN_WEEK + j] > -1 )
                	engine.drawSmiley( g, left + sheetRegions[PIC_BORDER_T][W] + j *(sheetRegions[BLANK_B][W] - 1),
                            gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]-1 + m
                                    * (sheetRegions[BLANK_B][H] - 1),
                            toLevel( engine.averageOf( dayEntries[ (m + 1)
                                    *DAYS_IN_WEEK + j] ) ) );
                else if ( dayNumbers[ (m + 1) *DAYS_IN_WEEK + j] == todayDay
                        && month == todayMonth
                        && year == todayYear )
                {
                	GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[TODAY_B][L],sheetRegions[TODAY_B][T], sheetRegions[TODAY_B][W],
                            sheetRegions[TODAY_B][H], Sprite.TRANS_NONE, left + j *(sheetRegions[BLANK_B][W] - 1) + sheetRegions[PIC_BORDER_T][W],
                            gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]-1 + m
                                    * (sheetRegions[BLANK_B][H] - 1), Graphics.TOP | Graphics.LEFT );
                }
                else
                	 GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[BLANK_B][L],sheetRegions[BLANK_B][T], sheetRegions[BLANK_B][W],
                             sheetRegions[BLANK_B][H], Sprite.TRANS_NONE, left + j *(sheetRegions[BLANK_B][W] - 1) + sheetRegions[PIC_BORDER_T][W],
                             gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]-1 + m
                                     * (sheetRegions[BLANK_B][H] - 1), Graphics.TOP | Graphics.LEFT );
            }
        }
        // Day numbers are unique in the grid, so at most one cell matches and the loops end at the
        // first match.
        for (int m = 0; m < 5; m++ )
        {
            for (int j = 0; j <DAYS_IN_WEEK; j++ )
	            if (dayNumbers[ (m + 1) *DAYS_IN_WEEK + j] == day)
	            {
	                g.drawImage(engine.getImage( GameCanvas.IMG_DAILY_SELECT ),left + j *(sheetRegions[BLANK_B][W] - 1) + sheetRegions[PIC_BORDER_T][W]+sheetRegions[BLANK_B][W]/2,
	                        		gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]-1 + m
	                                * (sheetRegions[BLANK_B][H] - 1)+sheetRegions[BLANK_B][H]/2 ,(Graphics.VCENTER |Graphics.HCENTER) );
	                    // leave both loops
	                    j =10;m= 10;
	            }
        }
      
        // Top corners come from the same region, mirrored on the left, then the side borders and
        // bottom corners follow the same left-mirrored pattern.
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[PIC_BORDER_T][L],sheetRegions[PIC_BORDER_T][T], sheetRegions[PIC_BORDER_T][W],
                sheetRegions[PIC_BORDER_T][H], Sprite.TRANS_MIRROR,left,gridY, Graphics.TOP | Graphics.LEFT );
        
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[PIC_BORDER_T][L],sheetRegions[PIC_BORDER_T][T], sheetRegions[PIC_BORDER_T][W],
                sheetRegions[PIC_BORDER_T][H], Sprite.TRANS_NONE, left + sheetRegions[PIC_BORDER_T][W] + DAYS_IN_WEEK * (sheetRegions[DAY_B][W] - 1),
                     gridY, Graphics.TOP | Graphics.LEFT );
        
        // The right border is anchored by its right edge at the end of the seventh column, so both
        // borders sit inside the cell area.
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[BORDER_L][L],sheetRegions[BORDER_L][T], sheetRegions[BORDER_L][W],
                sheetRegions[BORDER_L][H], Sprite.TRANS_MIRROR, left + sheetRegions[PIC_BORDER_T][W], 
                gridY + sheetRegions[PIC_BORDER_T][H], Graphics.TOP | Graphics.LEFT );
        
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[BORDER_L][L],sheetRegions[BORDER_L][T], sheetRegions[BORDER_L][W],
                sheetRegions[BORDER_L][H], Sprite.TRANS_NONE,left + sheetRegions[PIC_BORDER_T][W] + DAYS_IN_WEEK * (sheetRegions[DAY_B][W] - 1), 
                gridY + sheetRegions[PIC_BORDER_T][H],  Graphics.TOP | Graphics.RIGHT );
        
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[PIC_BORDER_B][L],sheetRegions[PIC_BORDER_B][T], sheetRegions[PIC_BORDER_B][W],
                sheetRegions[PIC_BORDER_B][H], Sprite.TRANS_MIRROR, left, 
                gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H] - 1
                + (EXTRA_ROW) * (sheetRegions[BLANK_B][H] - 1), Graphics.TOP | Graphics.LEFT );
        
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CALENDAR ), sheetRegions[PIC_BORDER_B][L],sheetRegions[PIC_BORDER_B][T], sheetRegions[PIC_BORDER_B][W],
                sheetRegions[PIC_BORDER_B][H], Sprite.TRANS_NONE,
                 left + sheetRegions[PIC_BORDER_T][W] + DAYS_IN_WEEK * (sheetRegions[DAY_B][W] - 1),
                 gridY + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H] - 1
                + (EXTRA_ROW) * (sheetRegions[BLANK_B][H] - 1), Graphics.TOP | Graphics.LEFT );
        
        GameUtil.selectFont( 1 );
        // Hints are only drawn with the grid at rest and outside daily training, which are also
        // the cases where moveSelection can change month.
        if ( slideOffset == 0 && !engine.isDailyTraining() )
        {
            // previous month hint when the selection is in the first column or on day 1
            if ( ( ( day + dayOfWeek) % DAYS_IN_WEEK - 1 == 1 || day == 1)
                    && !this.hasEmptyBlock )
            {
                // Placed in the slot after the fifth blank row: 6 + 49 + 5 * 27 + (28 + 7) / 2 =
                // 207 below gridY, and 16 pixels in from the left edge.
                engine.drawArrow( g, 4,
                                         left + sheetRegions[DAY_B][W] / 2,
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                                         true );
                // Month index 0 has no earlier index, so December's name, id 222, is shown
                // instead.
                if ( month - 1 < 0 )
                	GameUtil.drawEncoded( g, 222, left
                                              + sheetRegions[DAY_B][W],
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                            Graphics.VCENTER | Graphics.LEFT );
                else
                	GameUtil.drawEncoded( g,
                            		211 + month - 1, left
                                              + sheetRegions[DAY_B][W],
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                            Graphics.VCENTER | Graphics.LEFT );
            }
            // Clip is reset again between the two hints, as each drawString or drawArrow call may
            // change it.
            GameCanvas.clipFull( g );
            // next month hint, only for months before the current one
            if ( ( ( day + dayOfWeek) % DAYS_IN_WEEK - 1 == 0 || day == MONTH_DAYS[month] + leapMask)
                         && ( month < todayMonth || year < todayYear ) )
            {
                // Mirrors the left hint across the 240-pixel width: with left = 5 the arrow sits
                // at 219 and the label ends at 203.
                engine.drawArrow( g, 3, 240
                                            - left - sheetRegions[DAY_B][W]
                                            / 2,
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                                         true );
                // After month 11 the label wraps to January's name, id 211.
                if ( month + 1 > 11 )
                	GameUtil.drawEncoded( g, 211, 240 - left
                                              - sheetRegions[DAY_B][W],
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                            Graphics.VCENTER | Graphics.RIGHT );
                else
                	GameUtil.drawEncoded( g,
                        211 + month + 1, 240 - left - sheetRegions[DAY_B][W],
                                         gridY + sheetRegions[PIC_BORDER_T][H]
                                                + sheetRegions[DAY_B][H] - 1 + 5
                                                * (sheetRegions[BLANK_B][H] - 1)
                                                + ( (sheetRegions[BLANK_B][H] + sheetRegions[BACK_B][H]) >> 1 ),
                            Graphics.VCENTER | Graphics.RIGHT );
            }

        }
    }
    /**
     * Maps an average to one of five smiley levels in steps of 20, lower averages giving higher
     * levels; for example 55 gives 2 and 81 gives 0.
     */
    private static int toLevel( int value )
    {
        if ( value <= 20 ) return 4;
        if ( value <= 40 ) return 3;
        if ( value <= 60 ) return 2;
        if ( value <= 80 ) return 1;
        return 0;
    }
    /**
     * Four panel quarters around a centre, a label at each corner, and a quadrilateral whose
     * corners lie on the four diagonals at distance axisLengths[i].
     */
    private void drawPicker( Graphics g )
    {
        // The centre is the middle of the screen width and of the engine's area below bound 0;
        // later coordinates are offsets from ts[0] and ts[1].
        ts[ 0 ] = 120;
        ts[ 1 ] = this.engine.getAreaHeight()  / 2
                        + this.engine.getBound( 0 );
        GameUtil.selectFont( 4 );
        GameUtil.drawEncoded( g, 193, 120,
        		this.engine.getBound( 0 ) / 2, Graphics.VCENTER | Graphics.HCENTER );
        GameCanvas.clipFull( g );
        // The box is 10 by 8 pieces, the same counts S_MENU_START uses when it centres x and y
        // from framePieces.
        engine.drawBox( g,  x,
                 y, DAYS_IN_WEEK + 3, EXTRA_ROW + 2 );
        // One tab per quadrant: the two upper ones end offset[1] above the centre, and the two
        // lower ones start offset[1] below it.
        g.drawImage( this.engine.getImage( GameCanvas.IMG_TAB ), ts[ 0 ]
                -offset[ 0 ],
                     ts[ 1 ] - offset[ 1 ], Graphics.BOTTOM | Graphics.HCENTER );
        g.drawImage( this.engine.getImage( GameCanvas.IMG_TAB ), ts[ 0 ]
                + offset[ 0 ],
                     ts[ 1 ] - offset[ 1 ], Graphics.BOTTOM | Graphics.HCENTER );
        g.drawImage( this.engine.getImage( GameCanvas.IMG_TAB ), ts[ 0 ]
                -offset[ 0 ],
                     ts[ 1 ] + offset[ 1 ], Graphics.TOP | Graphics.HCENTER );
        g.drawImage( this.engine.getImage( GameCanvas.IMG_TAB ), ts[ 0 ]
                + offset[ 0 ],
                     ts[ 1 ] + offset[ 1 ], Graphics.TOP | Graphics.HCENTER );
        
        GameUtil.selectFont( 1 );
        // Labels match the corners of the quadrilateral: 145 for axis 0 top-left, 147 for axis 1
        // top-right, 148 for axis 2 bottom-left and 146 for axis 3 bottom-right.
        GameUtil.drawEncoded( g, 145, ts[ 0 ] - offset[ 0 ],
                     ts[ 1 ] - offset[ 1 ], Graphics.BOTTOM | Graphics.HCENTER );
        GameUtil.drawEncoded( g, 147, ts[ 0 ] + offset[ 0 ],
                     ts[ 1 ] - offset[ 1 ], Graphics.BOTTOM | Graphics.HCENTER );
        GameUtil.drawEncoded( g, 148, ts[ 0 ] - offset[ 0 ],
                     ts[ 1 ] + offset[ 1 ], Graphics.TOP | Graphics.HCENTER );
        GameUtil.drawEncoded( g, 146, ts[ 0 ] + offset[ 0 ],
                     ts[ 1 ] + offset[ 1 ], Graphics.TOP | Graphics.HCENTER );
        GameCanvas.clipFull( g );
        // The same offset[0] by offset[1] region at 0,0 is drawn four times, rotated or mirrored
        // and anchored at the centre so each copy fills a different quadrant.
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CIBLE ), 0,
                0, offset[ 0 ], offset[ 1 ], Sprite.TRANS_ROT180, ts[ 0 ],
                ts[ 1 ], Graphics.TOP | Graphics.RIGHT );
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CIBLE ), 0,
                0, offset[ 0 ], offset[ 1 ], Sprite.TRANS_MIRROR_ROT180,
                ts[ 0 ], ts[ 1 ], Graphics.TOP | Graphics.LEFT );
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CIBLE ), 0,
                0, offset[ 0 ], offset[ 1 ], Sprite.TRANS_MIRROR,
                ts[ 0 ], ts[ 1 ], Graphics.BOTTOM | Graphics.RIGHT );
        GameCanvas.drawSprite(  g, this.engine.getImage( GameCanvas.IMG_CIBLE ), 0,
                0, offset[ 0 ], offset[ 1 ], Sprite.TRANS_NONE,
                ts[ 0 ], ts[ 1 ], Graphics.BOTTOM
                        | Graphics.LEFT );
        g.setColor( 37828 );
        // Edges run from corner 0 to 1, 1 to 3, 3 to 2 and 2 back to 0; each corner is on its
        // diagonal, so a length of 0 puts it on the centre.
        drawThickLine( g, ts[ 0 ] - axisLengths[ 0 ], ts[ 1 ] - axisLengths[ 0 ],
                                    ts[ 0 ] + axisLengths[ 1 ], ts[ 1 ] - axisLengths[ 1 ], false );
        drawThickLine( g, ts[ 0 ] + axisLengths[ 1 ], ts[ 1 ] - axisLengths[ 1 ],
                                    ts[ 0 ] + axisLengths[ 3 ], ts[ 1 ] + axisLengths[ 3 ], true );
        drawThickLine( g, ts[ 0 ] + axisLengths[ 3 ], ts[ 1 ] + axisLengths[ 3 ],
                                    ts[ 0 ] - axisLengths[ 2 ], ts[ 1 ] + axisLengths[ 2 ], false );
        drawThickLine( g, ts[ 0 ] - axisLengths[ 2 ], ts[ 1 ] + axisLengths[ 2 ],
                                    ts[ 0 ] - axisLengths[ 0 ], ts[ 1 ] - axisLengths[ 0 ], true );
        // Arrow 4 (left) appears when an earlier page exists above 1, and arrow 3 (right) while
        // pageIndex is below dayHistoryCursor().
        if ( pageIndex > 1 && pageIndex < engine.dayHistoryCursor() )
        {
            engine.drawArrow( g, 4, ts[ 0 ]
                                      - offset[ 0 ], ts[ 1 ], false );
            engine.drawArrow( g, 3, ts[ 0 ]
                                    + offset[ 0 ], ts[ 1 ], false );
        }
        else if ( pageIndex > 1 )
        {
            engine.drawArrow( g, 4, ts[ 0 ]
                                                                      - offset[ 0 ], ts[ 1 ], false );
        }
        else if ( pageIndex < engine.dayHistoryCursor() )
        {
            engine.drawArrow( g, 3, ts[ 0 ]
                                                                      + offset[ 0 ], ts[ 1 ], false );
        }
    }
    /**
     * Thickens a line to two pixels: true doubles it one pixel to the left for the steep sides,
     * false one pixel up for the top and bottom edges.
     */
    private static void drawThickLine( Graphics g, int x, int y, int x2,
            int y2, boolean style )
    {
        g.drawLine( x, y, x2, y2 );
        if ( style )
        {
            g.drawLine( x - 1, y, x2 - 1, y2 );
        }
        else
        {
            g.drawLine( x, y - 1, x2, y2 - 1 );
        }
    }
    /**
     * Advances one tick for the current state; setup states do their work once and switch state
     * within this call.
     */
    public final void update( long delta )
    {
        switch ( state )
        {
        case S_INIT:
        	{
	            // Centres the grid in 240 pixels: (240 - (217 + 12)) / 2 = 5.
	            this.x = (240 - (((DAYS_IN_WEEK)*(sheetRegions[DAY_B][W] - 1)) + (sheetRegions[PIC_BORDER_T][W] << 1))) / 2;
	            // Centres the grid block, with 34 pixels above and 45 below it, in 320 pixels:
	            // (320 - 297) / 2 + 34 = 45.
	            this.y = (320 - (34 + sheetRegions[PIC_BORDER_T][H] + sheetRegions[DAY_B][H]
	                    + (EXTRA_ROW* (sheetRegions[BLANK_B][H] - 1))+45)) / 2 + 34;
	            
	            engine.loadImage( GameCanvas.IMG_CALENDAR );
	            engine.loadImage( GameCanvas.IMG_DAILY_SELECT );
	            // The old array is dropped so the new one starts with every cell at 0, the padding
	            // value.
	            if ( dayNumbers != null ) 
	            {
	                dayNumbers = null;
	            }
	            dayNumbers = new int[CELLS_IN_GRID];
	            // DAY_OF_WEEK of the 1st of the shown month sets the column where day 1 is placed.
	            c.set( Calendar.DATE, 1 );
	            c.set( Calendar.YEAR, year );
	            c.set( Calendar.MONTH, month );
	            // Day 1 goes in cell dayOfWeek - 1, so Sunday, value 1, is column 0.
	            dayOfWeek =  c.get(Calendar.DAY_OF_WEEK);
	            leapMask = 0;
	            boolean isLeapYear = false;
	            int YEAR = year;
	            // Gregorian rule: 2000 is a leap year, 1900 is not.
	            if ( (YEAR % 400 == 0) || ((YEAR % 4 == 0) && !(YEAR % 100 == 0)) )
	            	isLeapYear = true;

	            if ( isLeapYear && month == 1 )
	            {
	                leapMask = 1;
	            } 
	            // A 31-day month starting on a Saturday (dayOfWeek 7) ends in cell 31 + 7 - 2 =
	            // 36, inside the 42 cells.
	            for ( int i = 0; i < MONTH_DAYS[month]
	                    + leapMask; i++ )
	            {
	                dayNumbers[ i + dayOfWeek - 1 ] = i + 1;
	            }
	            updateTitle();
	            hasEmptyBlock = false;
	            // Every cell starts with no entry; only the walk below assigns entries.
	            for ( ts[ 0 ] = 0; ts[ 0 ] < dayEntries.length; ts[ 0 ]++ )
	                dayEntries[ts[ 0 ]] = -1;
	            // entries are only mapped onto the current month and past months
	            if ( month < todayMonth || year < todayYear
	                    || ( month == todayMonth && year == todayYear ) )
	            {
	                // The anchor cell is today and its distance to today is 0, so the walk starts
	                // assigning entries there.
	                if ( month == todayMonth && year == todayYear )
	                {
	                    for ( ts[ 2 ] = 0; ts[ 2 ] < dayNumbers.length; ts[ 2 ]++ )
	                        if ( dayNumbers[ts[ 2 ]] == todayDay )
	                            break;
	                    ts[ 0 ] = 0;
	                }
	                else
	                {
	                    // distance in days from the last day of this month to today
	                    ts[ 0] = ( todayYear
	                            - 2008) * 365 + todayDay;
	                    for ( ts[ 1 ] = 0; ts[ 1 ] < todayMonth;
	                        ts[ 1 ]++ )
	                    {
	                        ts[ 0 ] += MONTH_DAYS[ts[ 1 ]];
	                    }
	                    // The distance counts every year as 365 days and February as 28; for
	                    // January 2009 with today on 5 March 2009 it is (365 + 5 + 31 + 28) - (365
	                    // + 31) = 33.
	                    ts[ 0 ] -= ( year
	                              - 2008) * 365
	                            + MONTH_DAYS[month];
	                    for ( ts[ 1 ] = 0; ts[ 1 ] < month;
	                        ts[ 1 ]++ )
	                   {
	                        ts[ 0 ] -= MONTH_DAYS[ts[ 1 ]];
	                   }
	                    // The anchor for a past month is its last day's cell, whose distance to
	                    // today is ts[0].
	                    for ( ts[ 2 ] = 0; ts[ 2 ] < dayNumbers.length;
	                        ts[ 2 ]++ )
	                    {
	                        if ( dayNumbers[ts[ 2 ]] == MONTH_DAYS[month] + leapMask )
	                            break;
	                    }
	                }
	                // Entries are counted down from the top index. j sums the days each entry
	                // spans, using dayLogAt for indices up to dayHistoryCursor and getDayNumber above
	                // it.
	                ts[ 1 ] = engine.dayWalkStart();
	                // j is the number of days covered by the entries passed so far and k is how
	                // many cells the walk has stepped back from the anchor.
	                int  j = 0, k = 0;
	                // walk back through the entries until the last shown day is reached,
	                // then assign the following entries to the days going backwards
	                do
	                {
	                    // Entries newer than the anchor are skipped in the outer loop until they
	                    // cover ts[0] days; from then on the inner loop walks cells backwards.
	                    if ( ts[ 0 ] <= j )
	                    {
	                        for ( ; ; )
	                        {
	                            // ts[0] is the distance from today to cell ts[2] - k; the next
	                            // entry lands on a cell only when that equals j, so an entry
	                            // spanning 2 days leaves one cell empty before the next.
	                            if ( ts[ 0 ] == j )
	                            {
	                                if ( engine.dayHistoryCursor() >= ts[ 1 ] )
	                                {
	                                    // Indices up to dayHistoryCursor() are stored; higher ones
	                                    // still take up their days but leave the cell at -1.
	                                    dayEntries[ts[ 2 ] - k] = (byte)ts[ 1 ];
	                                    j += engine.dayLogAt( (byte)ts[ 1 ] ); 
	                                }
	                                else
	                                {
	                                	dayEntries[ts[ 2 ] - k] = -1;
	                                    j += engine.getDayNumber();
	                                }
	                                ts[ 1 ]--;
	                            }
	                            // Reaching index 0 inside this month is what sets hasEmptyBlock,
	                            // which later blocks moving to the previous month.
	                            if ( ts[ 1 ] == 0 ) hasEmptyBlock = true;
	                            if ( ts[ 1 ] < 0 )
	                                break;
	                            // Stops once day 1's cell, index dayOfWeek - 1, has been handled,
	                            // or earlier when the entries run out.
	                            if ( ts[ 2 ] - k < this.dayOfWeek )
	                                break;
	                            // One cell back is one more day from today.
	                            ts[ 0 ]++;
	                            k++;
	                        }
	                        break;
	                    }
	                	// Skips one entry that is newer than the anchor, counting its days into j.
	                	if ( engine.dayHistoryCursor() >= ts[ 1 ] ) j+= engine.dayLogAt( (byte)ts[ 1 ] );
	                    else j += engine.getDayNumber();
	                    ts[ 1 ]--;
	                }
	                while ( ts[ 1 ] >= 0 );
	            }
	            // With hints on, the grid opens under the coach text in S_SHOWCOMIC; otherwise it
	            // opens directly in S_PLAY.
	            if ( engine.isHintsOn() )
	            {
	                GameUtil.stopIfCurrent( 32768 );
	                state = S_SHOWCOMIC;
	                GameCanvas.playMenuMusic();
	            }
	            else
	            {
	            	state = S_PLAY;
	            }
	            isUpdated=true;
	            return;
        	}
        // Only slide work is needed here; key handling happens in keyPressed.
        case S_PLAY:
            slide();
            return;
        case S_SHOWCOMIC:
            engine.advanceCoach( delta );
            slide();
            return;
        // These states only advance the coach text; their screens change through keyPressed.
        case S_QUIT:
        case S_SHOWTOMMORROW:
        case S_MENU_PLAY_SHOWCOMIC:
        case S_MENU_PLAY_SHOWTOMMORROW:
            engine.advanceCoach( delta );
            return;
        // Runs once after setPage: loads the picker images, centres the 10 by 8 piece box and sets
        // the starting axis values.
        case S_MENU_START:
            {
            	engine.loadImage( GameCanvas.IMG_CIBLE );
                engine.loadImage( GameCanvas.IMG_TAB );
                engine.initBounds();
                // Centres the box width of ten framePieces[0] widths plus two framePieces[3]
                // widths in 240 pixels.
                x = ( 240-((engine.framePieces[0][2] * 10) + (engine.framePieces[3][2] << 1))) / 2;
                y= engine.getBound( 0 )
                            + ((engine.getAreaHeight()
                                  - ((engine.framePieces[0][3] << 3)
                                          + engine.framePieces[5][3] + engine.framePieces[3][3])) / 2);
                // Values above 25 never qualify; with <= a later axis wins a tie.
                int lowestValue = 25;
                weakestAxis = -1;
                for ( ts[ 2 ] = 0; ts[ 2 ] < 4; ts[ 2 ]++ )
                {
                    // The animation starts from the previous page's values, or from 0 for page 1,
                    // so the shape grows from the last page's shape.
                    if ( pageIndex <= 1 )
                        axisStates[ts[ 2 ]][0] = 0;
                    else
                        axisStates[ts[ 2 ]][0] = engine.historyValue(  ts[ 2 ], pageIndex - 1) ;
                    if ( engine.historyValue( ts[ 2 ], engine.dayHistoryCursor() ) <= lowestValue)
                    {
                        weakestAxis =  ts[ 2 ];
                        lowestValue = engine.historyValue( ts[ 2 ], engine.dayHistoryCursor() );
                    }
                }
                // Sets targets and directions before the first S_MENU_PLAY tick reads them.
                updateTargets();
                state = S_MENU_PLAY;
                return;
            }
        case S_MENU_PLAY:
        	{                      
	            // move every value 10 steps per tick towards its target
	            for (  ts[ 2 ] = 0; ts[ 2 ] < 4; ts[ 2 ]++ )
	            {
	                // Moves 10 per tick and clamps at the target; for example from 0 towards 35
	                // the values are 10, 20, 30, then 35, after which the direction is -1 and the
	                // value stays.
	                if ( axisStates[ts[ 2 ]][1] == 1 )
	                {
	                    axisStates[ts[ 2 ]][0] += 10;
	                    if (  axisStates[ts[ 2 ]][0] > axisTargets[ts[ 2 ]] )
	                    {
	                        axisStates[ts[ 2 ]][0] = axisTargets[ts[ 2 ]];
	                        axisStates[ts[ 2 ]][1] = -1;
	                    }
	                }
	                else if ( axisStates[ts[ 2 ]][1] == 0 )
	                {
	                    axisStates[ts[ 2 ]][0] -= 10;
	                    if (  axisStates[ts[ 2 ]][0] < axisTargets[ts[ 2 ]] )
	                    {
	                        axisStates[ts[ 2 ]][0] = axisTargets[ts[ 2 ]];
	                        axisStates[ts[ 2 ]][1] = -1;
	                    }
	                }
	                // Recomputed every tick from the current value, so the quadrilateral follows
	                // the animation.
	                axisLengths[ts[ 2 ]] = (short)(axisStates[ts[ 2 ]][0] * percent / 100);
	            }
	            return;
        	}
        default:
            break;
        }
    }
    /**
     * Runs one step of a month slide per tick: the old grid moves 80 pixels per step until it is
     * off screen, the month changes, and the new grid moves in from the other side.
     */
    private void slide()
    {
        // Positive offset means the grid moves right, used when going to the previous month.
        if ( slideOffset > 0 )
        {
            isUpdated=true;
            if ( isAnimation )
            {
                // At the edge the offset jumps to -240, the month steps back and S_INIT rebuilds
                // the grid, which then slides in from the left; the selection starts on day 1.
                if ( slideOffset == 240)
                {
                    slideOffset = -240;
                    changeMonth( month - 1 );
                    day = 1;
                    state = S_INIT;
                    isAnimation = false;
                }
                else
                {
                    // moveSelection starts the slide at 1, so the steps are 1, 81, 161, then 240.
                    slideOffset = Math.min( slideOffset + 80, 240 );
                }
            }
            else
            {
                if ( slideOffset == 0 )
                {
                	slideOffset = 0;
                    state = S_INIT;
                }
                else
                {
                    // Incoming phase: moves back towards 0 and stops there.
                    slideOffset = Math.max( slideOffset - 80, 0 );
                }
            }
        }
        else if ( slideOffset < 0 )
        {
        	isUpdated=true;
            // Negative offset means the grid moves left, used when going to the next month.
            if ( isAnimation )
            {
                if ( slideOffset == -240 )
                {
                    // At the edge the offset jumps to 240 and the following month is built off
                    // screen on the right.
                    slideOffset = 240;
                    changeMonth( month + 1 );
                    day = 1;
                    state = S_INIT;
                    isAnimation = false;
                }
                else
                {
                    slideOffset = Math.max( slideOffset - 80, -240 );
                }
            }
            else
            {
                if ( slideOffset == 0 )
                {
                    slideOffset = 0;
                    state = S_INIT;
                }
                else
                {
                    slideOffset = Math.min( slideOffset + 80, 0 );
                }
            }
        }
    }
    /**
     * Keys are routed by state; the codes grouped in each case lead to the same action.
     */
    public final void keyPressed( int keyCode )
    {
        switch ( state )
        {
        case S_PLAY:
            switch ( keyCode )
            {
            // A row step of 7 days never changes month; moveSelection ignores it when it leaves
            // the month.
            case 4:
            case 131072:
                moveSelection( -DAYS_IN_WEEK );
                return;
            case 16:
            case 32768:
                 moveSelection( -1 );
                return;
            case 32:
            case 4096:
            case 16384:
                selectDay();
                return;
            case 64:
            case 65536:
                 moveSelection( 1 );
                return;
            case 256:
            case 262144:
             	 moveSelection( DAYS_IN_WEEK );
                break;
            // Outside daily training this sets GameUtil.currentScreen to 27 and leaves; in daily
            // training only stopIfCurrent runs.
            case 8192:
            	GameUtil.stopIfCurrent( 32768 );
            	if ( !engine.isDailyTraining() )
            	{
            		GameUtil.currentScreen=27;
            		return;
            	}
            	break;
            default:
                break;
            }
            return;
        // Confirm leaves the coach text only once the hint is visible, clearing hints and
        // resetting scores before S_PLAY.
        case S_SHOWCOMIC:
            switch ( keyCode )
            {
            case 32:
            case 4096:
            case 16384:
                if ( engine.isHintVisible() )
                {
                    state = S_PLAY;
                    engine.clearHints( false );
                    engine.resetScores();
                }
                break;
            default:
                break;
            }
            // Every key, including the confirm, is also passed to the scroll of text 198.
            engine.scrollByKey( keyCode,198,2,7 );
            return;
        // Any key tries to open the selected day's entry.
        case S_QUIT:
        	selectDay();
            return;
        case S_SHOWTOMMORROW:
            switch ( keyCode )
            {
            case 32:
            case 4096:
            case 16384:
                if ( engine.isHintVisible() )
                {
                    state = S_PLAY;
                    GameUtil.currentScreen=43;
                }
                break;
            default:
                break;
            }
            engine.scrollByKey( keyCode,200,2,7 );
            return;
        // Arrow keys page through history and the confirm key picks the next screen.
        case S_MENU_PLAY:
            switch ( keyCode )
            {

            case 16:
            case 32768:
                // Left and right keep pageIndex within 1..dayHistoryCursor() and retarget the axes.
                pageIndex = (byte)Math.max( pageIndex - 1, 1 );
                updateTargets();
                return;

            case 32:
            case 4096:
            case 16384:
            	// Checks run in order: lock first, then the top key value, then weakestAxis, and
            	// only then back to the grid.
            	GameUtil.stopIfCurrent( 32768 );
            	if ( engine.isDailyTraining() )
            	{
            		state = S_SHOWTOMMORROW;
                	GameCanvas.playMenuMusic();
            		return;
            	}
            	if ( engine.averageScore() <= 25 )
            	{
            		state = S_MENU_PLAY_SHOWCOMIC;
            		return;
            	}
            	// weakestAxis comes from the newest page in S_MENU_START, not from the page
            	// currently shown.
            	if ( weakestAxis != -1 )
                {
                	state = S_MENU_PLAY_SHOWTOMMORROW;
                    return;
                }
                state = S_PLAY;
                GameUtil.currentScreen=43;
                return;
            case 64:
            case 65536:
                // Capped at dayHistoryCursor(), so the newest page is the last.
                pageIndex = (byte)Math.min( pageIndex + 1, engine.dayHistoryCursor() );
                updateTargets();
                break;
            default:
                break;
            }
            return;
        // On confirm, a set weakestAxis leads on to its own message; otherwise the view goes back
        // to the grid.
        case S_MENU_PLAY_SHOWCOMIC:
            switch ( keyCode )
            {
            case 32:
            case 4096:
            case 16384:
            	GameUtil.stopIfCurrent( 32768 );
                if ( engine.isHintVisible() )
                {
                    if ( weakestAxis != -1 ) 
                    {
                    	state = S_MENU_PLAY_SHOWTOMMORROW;
                    	break;
                    }
                    state = S_PLAY;
                    GameUtil.currentScreen=43;
                }
                break;
            default:
                break;
            }
            engine.scrollByKey( keyCode,236,2,7 );
            return;
        // The last message before the grid; confirm sets S_PLAY and screen 43 once the hint is
        // visible.
        case S_MENU_PLAY_SHOWTOMMORROW:
            switch ( keyCode )
            {
            case 32:
            case 4096:
            case 16384:
            	GameUtil.stopIfCurrent( 32768 );
                if ( engine.isHintVisible() )
                {
                    state = S_PLAY;
                    GameUtil.currentScreen=43;
                }
                break;
            default:
                break;
            }
            engine.scrollByKey( keyCode,237,2,7 );
            break;
        default:
            break;
        }
    }
    /**
     * Moves the selected day by offset days; a single step past the first or last column, or past
     * the month's ends, starts a slide instead.
     */
    private void moveSelection( int offset )
    {
        // Key moves are ignored while a slide is running.
        if ( slideOffset != 0 ) return;
        if ( offset == -1 )
        {
            // (day + dayOfWeek) % 7 - 1 == 1 means column 0; for example day 8 with dayOfWeek 1
            // sits in cell 7 and a left step slides to the previous month instead of going to day
            // 7.
            if ( ( ( day + dayOfWeek) % DAYS_IN_WEEK - 1 == 1 )
                    || ( day + offset )  <= 0 )
            {
                // The slide is refused when the walk found no earlier entries or in daily
                // training; the key then does nothing.
                if ( !hasEmptyBlock && !engine.isDailyTraining() )
                {
                    slideOffset++;
                    isAnimation = true;
                    return;
                }
                return;
            }
        }
        else if ( offset == 1 )
        {
            // (day + dayOfWeek) % 7 - 1 == 0 means column 6; the step then goes to the next month.
            if ( ( ( day + dayOfWeek) % DAYS_IN_WEEK - 1 == 0 )
                    || ( day + offset )  > MONTH_DAYS[month] + leapMask )
            {
                // No slide past the current month, and none in daily training.
                if ( ( month == todayMonth && year == todayYear ) || engine.isDailyTraining() ) return;
                slideOffset--;
                isAnimation = true;
                return;
            }
        }
        // Row steps that would leave the month are dropped; for example day 3 with offset -7 gives
        // -4 and is ignored.
        if ( offset < 0 )
        {
            if ( ( day + offset )   <= 0 )
            {
                return;
            }
        }
        else if ( offset > 0 )
        {
            if ( ( day + offset )  > MONTH_DAYS[month] + leapMask )
            {
                return;
            }
        }
        // isUpdated makes the next S_PLAY paint draw the new selection.
        day += offset;
        isUpdated=true;
    }
    /**
     * Opens the picker for the entry on the selected day; for example day 10 with dayOfWeek 4
     * reads cell 12, and a cell holding -1 does nothing.
     */
    private void selectDay()
    {
        if ( dayEntries[ day + dayOfWeek - 2] > -1 )
            {
        	setPage( dayEntries[ day + dayOfWeek - 2] );
            }
    }
    /**
     * True for today or for a day with an entry; paint uses it to choose the soft keys.
     */
    private boolean isDayAvailable()
    {
        if ( ( ( day== todayDay && month== todayMonth && year== todayYear ) ) || dayEntries[day + dayOfWeek - 2] > -1 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Opens the picker on the newest history page.
     */
    public final void openLastPage()
    {
        setPage( engine.dayHistoryCursor() );
    }
    /**
     * The picker only starts on the next update, when S_MENU_START runs.
     */
    private void setPage( byte page )
    {
        pageIndex = page;
        state = S_MENU_START;
    }
    /**
     * Sets each axis target for pageIndex and the direction towards it from the current value.
     */
    private void updateTargets()
    {
        // Each direction is set against the current value, so a page change in mid-animation turns
        // the motion from where it is.
        for ( ts[ 2 ] = 0; ts[ 2 ] < 4 ; ts[ 2 ]++ )
        {
            axisTargets[ts[ 2 ]] = engine.historyValue(  ts[ 2 ], pageIndex );
            if ( axisTargets[ts[ 2 ]] > axisStates[ts[ 2 ]][0] )
                axisStates[ts[ 2 ]][1] = 1;
            else if (  axisTargets[ts[ 2 ]] < axisStates[ts[ 2 ]][0] )
                axisStates[ts[ 2 ]][1] = 0;
            else
                axisStates[ts[ 2 ]][1] = -1;
            // Updated at once so the first frame after a page change shows the current lengths.
            axisLengths[ts[ 2 ]] = (short)(axisStates[ts[ 2 ]][0] * this.percent / 100);
        }
    }
    /**
     * Frees the four images and the arrays; paint, update and keyPressed must not be called
     * afterwards, as they read these arrays.
     */
    public final void dispose()
    {
        engine.unloadImage( GameCanvas.IMG_CALENDAR );
        engine.unloadImage( GameCanvas.IMG_CIBLE );
        engine.unloadImage( GameCanvas.IMG_TAB );
        engine.unloadImage( GameCanvas.IMG_DAILY_SELECT );
        ts = null;
        MONTH_DAYS = null;
        dayNumbers = null;
        dayEntries = null;
        axisStates = null;
        axisTargets = null;
        axisLengths = null;
        sheetRegions = null;
        offset = null;
        c = null;
    }
}
