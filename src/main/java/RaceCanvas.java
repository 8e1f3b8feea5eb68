/*
 * Runs a high-score screen on a MIDP canvas: it keeps a nine-row table of local and server scores,
 * lets the player type a name and a second value on an on-screen keyboard, and shows short message
 * screens while network work runs. The integer `state` picks what paint, keyPressed and the run
 * loop do, and setState both switches it and starts or stops the worker thread that blinks the
 * caret or scrolls the highlight stripe. Scores live in parallel arrays indexed [page][row], are
 * written to a record store named "HS" plus the page, and are reloaded from it in the constructor.
 * Network calls send an XOR-chained, hex-encoded query as one HTTP GET and check the reply for an
 * "ss:OK" or "ss:ER" prefix. The static helpers at the end let the upload and validation threads
 * reach private members and state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RaceCanvas extends Canvas implements Runnable {

    /**
     * Rows per page; every record array's second dimension, and every loop over rows, uses this
     * count.
     */
    private static final int k_maxRecords = 9;

    /**
     * Static landscape flag, shared by all instances, set by paint from the canvas aspect ratio;
     * while true only the rotate warning is drawn.
     */
    private static boolean isLS = false;

    /**
     * Worker thread for the caret blink and animation; run keeps looping only while this field
     * still refers to the running thread, so setting it to null or to a new thread ends the old
     * loop.
     */
    private Thread thread = null;
    
    private Font font = null;

    /**
     * Wrapped message lines for states 3 to 8; drawMenu draws all but the last two elements.
     */
    private Vector menuItems = null;
  
    private Renderer ui = null;

    private StringBuffer nameBuffer = new StringBuffer();
    
    private StringBuffer valueBuffer = new StringBuffer();

    private boolean isShowingCaret = false;
    
    /**
     * One-character string taken from the keyboard or touch key table; insertChar reads only its
     * first char.
     */
    private String pressedChar = null;

    /**
     * 0 when the name field has focus, 1 when the value field has focus.
     */
    private int currentFieldIndex = 0;

    public int currentPage = 0;
    
    /**
     * Caret index in the focused buffer; setEntry puts it at the buffer end and insertChar caps it
     * at 8.
     */
    private int caretPos = 0;

    /**
     * Selected table row, also set to the row where insertScore places a new entry.
     */
    public int currentScoreIndex = 0;

    // paging
    private int pageCount = 0;

	/**
	 * Softkey codes kept as absolute values, so key codes are compared through Math.abs.
	 */
	private int leftSoftkey = 0;
	
	private int rightSoftkey = 0;
	
    private int rowHeight = 0;

    public int nameLabelY = 0;

    private int nameLabelX = 0;

	public int nameFieldY = 0;

    private int nameFieldX = 0;

    private int nameFieldWidth = 0;
    
    private int valueLabelY = 0;

	private int valueLabelX = 0;

    private int valueFieldY = 0;

	private int valueFieldX = 0;

    private int valueFieldWidth = 0;

    private int state = 0;
    
    private int width = 0;

    private int height = 0;

    // menu animation
    private int animationFrame = 0;

    private int highlightX = 0;

    private int highlightY = 0;

    private int highlightWidth = 0;

    /**
     * Colour of the scrolling checker stripe drawn in states 3, 5 and 8.
     */
    private int highlightColor = 0xFFFFFF;

    /**
     * Side of one stripe square, a multiple of 5 derived from canvas width in the constructor.
     */
    private int cellSize = 0;

    private int xOffset = 0;

    private int yOffset = 0;

	private int tableWidth = 0;

	private int tableHeight = 0;

	private int leftSoftkeyText = 0;
	
    /**
     * Touch key letters in keyboard row order, 26 letters plus a space; pointerReleased indexes it
     * with currentIndex.
     */
    private final String[] keys = { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M", " "}; 

	private int gap; 

	// touch interface
	private int currentIndex = -99;

    private long lastTime = 0;
    
	// records
    private int[][] m_recordsIds = null;

	/**
	 * Displayed ranks; -1 means the row is drawn without a rank number and may be asked for one in
	 * syncScores.
	 */
	private int[][] m_recordsRanks = null;
    
    /**
     * True for rows that came from or were already sent to the server; chooses the Update or Send
     * softkey label.
     */
    private boolean[][] m_recordsOnline = null;

	/**
	 * True for rows entered on this device; at most four are kept per page by insertScore.
	 */
	private boolean[][] m_recordsLocal = null;

	private String[][] m_recordsNames = null;

	private String[][] m_recordsValues = null;

	private int[][] m_recordsScores = null;

	/**
	 * Last entered name, static so it survives new canvases, saved after the rows in the record
	 * store and used as the default for new entries.
	 */
	private static String lastName = "";
	
	/**
	 * The TEXT_ values are indices into GameMidlet.gameCanvas.texts, chosen by paint and setState.
	 */
	private static int TEXT_E_MAIL = 1;
	
    private static int TEXT_OK = 2;

	private static int TEXT_DELETE = 3;
	
	private static int TEXT_SEND = 4;
	
	private static int TEXT_ENTER_E_MAIL = 5;
	
	private static int TEXT_CHECKING = 6;
	
	private static int TEXT_CONNECTION_FAILED = 7;

	private static int TEXT_WRONG_ENTRY = 8;

	private static int TEXT_SENDING = 9;

	private static int TEXT_BACK = 10;

	private static int TEXT_UPDATE = 11;

	private static int TEXT_LOADING = 12;

    private boolean rightKeyPressed;

    private boolean leftKeyPressed;

    private static String scoreUrl = "http://scores.example/scoreservice.php?a=";

    /**
     * Reply prefixes checked by uploadScore, syncScores and validateEntry; OK is five characters
     * long.
     */
    private static String OK = "ss:OK";

    private static String ERROR = "ss:ER";

	private String m_prefix = null;

    /**
     * Record id of each page's store entry, -1 until the first save adds a record.
     */
    private int[] m_RMS_IDs = null;

	/**
	 * Counts rows marked local on the current page, 0 to 9.
	 */
	private int countLocalRecords() {
		int localRecords = 0;
		for (int i = k_maxRecords-1; i >= 0; i--) {
			if (m_recordsLocal[currentPage][i]) {
			    localRecords++;
			}
		}
		return localRecords;
	}

    public final boolean canAddScore(int score) {
    	// A score is refused when it does not beat the bottom row and four local rows already
    	// exist; with fewer than four, insertScore can still make room by dropping a non-local
    	// row.
    	if (m_recordsScores[currentPage][k_maxRecords-1]>=score && countLocalRecords()>=4) return false;
    	// Zero and negative scores are never stored.
    	if (score <= 0)return false;
    	return true;
    }

    /**
     * Builds the canvas full screen, fills every row with defaults, then loadScores overwrites
     * them from storage or saves the defaults. Any exception is swallowed, so fields set before a
     * failure keep their values.
     */
    public RaceCanvas(String scorePrefix, Renderer ui, Font menuFont, int leftKey, int rightKey, int x, int y, int w, int h, int width, int height) {
		this.setFullScreenMode(true);
		try {
			m_prefix = scorePrefix;
			this.ui = ui;
			this.font = menuFont;

			state = 2;
			pageCount = 1;

			this.xOffset = x;
			this.yOffset = y;
			
			this.tableWidth = w;
			this.tableHeight = h;

			this.width = width;
			this.height = height;
			// Example: width 240 gives (240-20)/10 = 22.
			gap = (width-20)/10;
			leftSoftkeyText = TEXT_BACK;

			leftSoftkey = Math.abs(leftKey);
			rightSoftkey = Math.abs(rightKey);
			pressedChar = "";
			// Integer division first, so a 240-wide canvas gives 240/50 = 4, times 5 = 20.
			cellSize = this.getWidth()/50*5;

			// Defaults: ids -1 (no server id), ranks 1 to 9, blank names, empty values, zero
			// scores, not local, online.
			m_RMS_IDs = new int[pageCount];

			m_recordsIds = new int[pageCount][k_maxRecords];
			m_recordsRanks = new int[pageCount][k_maxRecords];
			m_recordsLocal = new boolean[pageCount][k_maxRecords];
			m_recordsOnline = new boolean[pageCount][k_maxRecords];

			m_recordsNames = new String[pageCount][k_maxRecords];
			m_recordsValues = new String[pageCount][k_maxRecords];
			m_recordsScores = new int[pageCount][k_maxRecords];
			for (int j = 0; j < pageCount; j++) {
			    m_RMS_IDs[j] = -1;
			    
				for (int i = 0; i < k_maxRecords; i++) {
					m_recordsIds[j][i] = -1;
					m_recordsRanks[j][i] = i+1;
					m_recordsNames[j][i] = " ";
					m_recordsValues[j][i] = "";
					m_recordsScores[j][i] = 0;
					m_recordsLocal[j][i] = false;
					m_recordsOnline[j][i] = true;
				}
			}
			// Must run after the arrays exist and while currentPage is 0, since it reads and
			// writes the current page.
			loadScores();
			currentPage = 0;
			
			// Field height is one text line plus 6 pixels of padding.
			rowHeight = GameMidlet.gameCanvas.fontRenderer.getLineHeight()+6;
			
			setNameFieldX(10);
			
			setNameLabelY(0);
		
			setValueFieldX(10);
			
			// First layout packs the labels from the top: with line height 14 and row height 20,
			// name label 0, name field 14, value label 14+20+14 = 48, value field 62.
			setValueLabelY(nameFieldY+rowHeight+GameMidlet.gameCanvas.fontRenderer.getLineHeight());

			// If the value field ends above the table bottom, the spare space is split into
			// thirds. Example with y 0, h 300 and the numbers above: 82 < 300, vG = (300-82)/3 =
			// 72, name label 72, value label 144+20+14 = 178.
			boolean updateVertical = (valueFieldY+rowHeight<y+h);
			int vG = (y+h-(valueFieldY+rowHeight))/3;
			if (updateVertical) {
				setNameLabelY(vG);
			
				setValueLabelY(vG*2+rowHeight+GameMidlet.gameCanvas.fontRenderer.getLineHeight());
			}

			// Both fields take three quarters of the width, e.g. 180 of 240.
			nameFieldWidth = width-(width>>2);
			valueFieldWidth = width-(width>>2);

			this.highlightX = cellSize+2;
			// The stripe is one cell high, placed two cells plus 2 pixels above the bottom edge.
			this.highlightY = height-(cellSize<<1)-2;
			this.highlightWidth = width-(cellSize<<1)-4;
			
			// skusime font
   		    Keyboard.init(ScreenSize.width, menuFont);
		    		    
		} catch (Exception e) {
		}
	}
	
	protected final void sizeChanged(int w, int h) {
		// Only repaints; the field layout from the constructor is not recomputed.
		refresh();
	}
	
	/**
	 * Enters a new local score under lastName and opens name entry on its row; a refused score
	 * leaves state and table as they were.
	 */
	public final void onSubmit(int score) {
		if (canAddScore(score)) {
			setState(0);
		    insertScore(-1, lastName, "", score, true, false);
		    // insertScore has already moved currentScoreIndex to the new row, so the buffers load
		    // that row's name with the name field focused.
		    setEntry(m_recordsNames[currentPage][currentScoreIndex], m_recordsValues[currentPage][currentScoreIndex], 0);
		    leftSoftkeyText = TEXT_OK;
		}
	}

    public final void refresh() {
        // serviceRepaints blocks until the paint finishes, so the screen is current when refresh
        // returns.
        repaint();
        serviceRepaints();
    }
    
	/**
	 * Draws the screen for the current state, or only a rotate warning while the canvas is wider
	 * than tall.
	 */
	public final void paint(Graphics g) {

		// On entering landscape hideNotify stops the worker, and on returning to portrait
		// showNotify restarts it through setState.
		if (this.getWidth()>this.getHeight()) {
			if (!isLS) {
				hideNotify();
			}
			isLS = true;
		} else {
			if (isLS) showNotify();
			isLS = false;
		}
		
		if (isLS) {
			if (GameCanvas.landscapeWarning==null) {
				try {
					// Loaded once into a static field shared with GameCanvas; if loading fails,
					// only the black screen is drawn.
					GameCanvas.landscapeWarning = Image.createImage("/warning_landscape.png");
				} catch (IOException e) {
				}
			}

			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			if (GameCanvas.landscapeWarning!=null) g.drawImage(GameCanvas.landscapeWarning, (this.getWidth()-GameCanvas.landscapeWarning.getWidth())>>1, (this.getHeight()-GameCanvas.landscapeWarning.getHeight())>>1, 0);
			
			return;
		}
		
        switch (state) {        
	        case 0:
	        case 1:
        
	        	// name/value input
        	    this.ui.drawBackground(g);
	            g.setFont(font);
	            
	            // The caret is drawn in the focused field only, on the blink phases where run has
	            // set isShowingCaret.
	            boolean isFirst = (currentFieldIndex==0);
	            
	            // INPUT NAME
				GameMidlet.drawPanel(g);
				
            	g.setColor(0xFFFFFF);
				GameMidlet.gameCanvas.fontRenderer.drawString(g, nameLabelX, nameLabelY, GameMidlet.gameCanvas.texts[0]);
				
				this.ui.drawInputField(g, nameFieldX, nameFieldY, nameFieldWidth, rowHeight);
				GameMidlet.gameCanvas.fontRenderer.drawString(g, nameFieldX+3, nameFieldY+3, nameBuffer.toString());
				
				if (isFirst && isShowingCaret) {
					// The caret goes after the last character, because editing only appends and
					// deletes at the end.
					int valueEndPos = nameFieldX+3+GameMidlet.gameCanvas.fontRenderer.stringWidth(nameBuffer.toString());
	                g.drawLine(valueEndPos, nameFieldY+3, valueEndPos , nameFieldY+3+GameMidlet.gameCanvas.fontRenderer.getLineHeight());
				}
				
	        	// INPUT VALUE
				if (state==1) {
		            g.setFont(font);
					boolean isSecond = (currentFieldIndex==1);
					
	            	g.setColor(0xFFFFFF);
					// State 1 adds the second field below the name field.
					GameMidlet.gameCanvas.fontRenderer.drawString(g, valueLabelX, valueLabelY, GameMidlet.gameCanvas.texts[TEXT_E_MAIL]);
					
					this.ui.drawInputField(g, valueFieldX, valueFieldY, valueFieldWidth, rowHeight);
					GameMidlet.gameCanvas.fontRenderer.drawString(g, valueFieldX+3, valueFieldY+3, valueBuffer.toString());
					
					if (isSecond && isShowingCaret) {
						int valueEndPos = valueFieldX+3+GameMidlet.gameCanvas.fontRenderer.stringWidth(valueBuffer.toString());
		                g.drawLine(valueEndPos, valueFieldY+3, valueEndPos , valueFieldY+3+GameMidlet.gameCanvas.fontRenderer.getLineHeight());
					}
				}
	            
	            this.ui.drawLeftSoftkey(g, GameMidlet.gameCanvas.texts[TEXT_OK]);
	            // With an empty buffer the right softkey leaves entry, otherwise it deletes a
	            // character, matching keyPressed.
	            this.ui.drawRightSoftkey(g, GameMidlet.gameCanvas.texts[caretPos==0?TEXT_BACK:TEXT_DELETE]);

	            Keyboard.paint(g);

	        break;

	        // score table
	        case 2:
	        	
				this.ui.drawBackground(g);

				System.out.println("kreslim score table");

				// Row height is the line height plus padding above and below; nameX leaves room
				// for a three-digit rank.
				int tableRowHeight = (this.ui.getPadding()<<1)+GameMidlet.gameCanvas.fontRenderer.getLineHeight();
	            int nameX = this.ui.getPadding()+GameMidlet.gameCanvas.fontRenderer.stringWidth("999")+3;

	            // scroll so that the selected row stays visible
	            int top = 0;
	            // Example: row height 20, table height 150, selected row 8: 20*9 = 180 > 150, so
	            // top = -30 and the table moves up by 30.
	            if (tableRowHeight*(currentScoreIndex+1)>tableHeight) {
	            	top = tableHeight-tableRowHeight*(currentScoreIndex+1);
	            }
	            if (top>0) {
	            	System.out.println("sipkaaa");
	            }
	            
	            // Translating makes row 0 start at the table origin; the clip is shifted by -top
	            // so it still covers the on-screen table area.
	            g.translate(xOffset, yOffset+top);

	            g.setFont(font);
	            g.setClip(0, 0-top, tableWidth, tableHeight);

	            boolean skipFinished = false, skipHighlight = false;
	            
	            int valueRight = tableWidth-this.ui.getPadding()-3;
	            
	            for (int i = 0; i < k_maxRecords; i++) {

	            	int ytop = tableRowHeight*i;

	            	// The first row whose next row is unranked, or whose next rank is not exactly
	            	// one higher, is drawn as "..." to mark the gap, and only once; skipHighlight
	            	// records whether that row is selected.
	            	if (!skipFinished&&i<k_maxRecords-1&&(m_recordsRanks[currentPage][i+1]==-1||m_recordsRanks[currentPage][i+1]>m_recordsRanks[currentPage][i]+1)) {
        				skipFinished = true;
        				skipHighlight = (i==currentScoreIndex);
        				this.ui.drawRow(g, ytop, tableWidth, tableRowHeight, (i==currentScoreIndex));
        				GameMidlet.gameCanvas.fontRenderer.drawString(g, nameX, ytop+this.ui.getPadding(), "...");
		        		continue;
	            	}
	            	
	                this.ui.drawRow(g, tableRowHeight*i, tableWidth, tableRowHeight, (i==currentScoreIndex));
	                
	                String valueStr = String.valueOf(m_recordsScores[currentPage][i]);
	                int valueWidth = GameMidlet.gameCanvas.fontRenderer.stringWidth(valueStr);
		            
	                // draw rank
	                if (m_recordsRanks[currentPage][i]!=-1) GameMidlet.gameCanvas.fontRenderer.drawString(g, nameX-3-GameMidlet.gameCanvas.fontRenderer.stringWidth(String.valueOf(m_recordsRanks[currentPage][i])), ytop+this.ui.getPadding(), String.valueOf(m_recordsRanks[currentPage][i]));
	                	
	                // draw name
	                GameMidlet.gameCanvas.fontRenderer.drawString(g, nameX, ytop+this.ui.getPadding(), fitText(m_recordsNames[currentPage][i], valueRight-valueWidth-nameX));

	                // draw value
	                GameMidlet.gameCanvas.fontRenderer.drawString(g, valueRight-GameMidlet.gameCanvas.fontRenderer.stringWidth(valueStr), ytop+this.ui.getPadding(), valueStr);
	            }

	            // Undo the translation and restore the full clip before drawing the softkeys.
	            g.translate(-xOffset, -yOffset-top);

	            g.setClip(0, 0, width, height);
	            this.ui.drawLeftSoftkey(g, GameMidlet.gameCanvas.texts[leftSoftkeyText]);
	            
	            if (GameMidlet.gameCanvas.onlineEnabled) {
		            // The right softkey only exists when online play is enabled.
		            this.ui.drawRightSoftkey(g, GameMidlet.gameCanvas.texts[(m_recordsOnline[currentPage][currentScoreIndex] || skipHighlight)?TEXT_UPDATE:TEXT_SEND]);
	            }
	        	break;
	            
	        // menu
	        case 3:
	        case 8:
	        case 5:
	        	
				this.ui.drawBackground(g);
	            drawMenu(g);
	            
	            // draw high
	            g.setClip(highlightX, highlightY, highlightWidth, cellSize);
	            
	            boolean draw = true;
	            g.setColor(highlightColor);
	            // Fills every other cell along the stripe, offset by animationFrame, so the
	            // checker pattern scrolls as run advances it; the clip keeps it inside the stripe
	            // area.
	            for (int x = 0; x <= width/cellSize; x++) {
	                if (draw) g.fillRect((x*cellSize)+animationFrame, highlightY, cellSize, cellSize);
	                draw = !draw;
	            }
	            
	        break;

	        case 4:
	        case 6:
	        case 7:
	        	
				this.ui.drawBackground(g);
	            drawMenu(g);

	            // States 4, 6 and 7 are dismissed with the right softkey, which keyPressed
	            // handles.
	            this.ui.drawRightSoftkey(g, GameMidlet.gameCanvas.texts[TEXT_OK]);
	            break;
	        }
    }

    // shortens the text with "..." until it fits into maxWidth
    private static String fitText(String text, int maxWidth) {
    	// Cuts one more character each pass and adds "..." after the first cut. Example: if
    	// "Racer" is too wide, "Race..." is tried, then "Rac...", until one is narrower than
    	// maxWidth.
    	int length = text.length();
    	for (int cut = 0; cut < length; cut++) {
    		String shortened = text.substring(0, length-cut);
    		if (cut>0) shortened = shortened.concat("...");
    		if (GameMidlet.gameCanvas.fontRenderer.stringWidth(shortened)<maxWidth) return shortened;
    	}
    	// When nothing fits, the first three characters (or the whole shorter text) are returned
    	// without "...".
    	return text.substring(0, length<3?length:3);
    }

    private void drawMenu(Graphics g) {

		GameMidlet.drawPanel(g);
		
        // Centres the drawn lines vertically between the softkey bars and margins, then moves down
        // by two margins.
        int y = (ScreenSize.height-(GameCanvas.softkeyBarHeight()<<1)-(GameCanvas.margin<<2)-(GameCanvas.margin<<1)-((menuItems.size()-2)*GameMidlet.gameCanvas.fontRenderer.getLineHeight())>>1)+(GameCanvas.margin<<1);
        
        g.setColor(GameMidlet.bgColor);
        // The last two elements of menuItems are never drawn, which is why state 8 pads its one
        // text line with two "0" entries.
        for (int j = 0; j < menuItems.size()-2; j++) {
        	// vycentrujeme dookola
        	GameMidlet.gameCanvas.fontRenderer.drawString(g, width-GameMidlet.gameCanvas.fontRenderer.stringWidth((String)menuItems.elementAt(j))>>1, y, (String)menuItems.elementAt(j));
        	y += GameMidlet.gameCanvas.fontRenderer.getLineHeight();
        }
    }
    
    public final void setNameLabelY(int y) {
    	nameLabelY = y;
    	// The field sits one text line below its label.
    	nameFieldY = nameLabelY+GameMidlet.gameCanvas.fontRenderer.getLineHeight();
    }

    public final void setNameFieldX(int x) {
    	nameFieldX = x;
    	nameLabelX = nameFieldX+3;
    }

    
    public final void setValueLabelY(int y) {
		// 480-wide screens taller than 360 get the value label 20 pixels lower.
		boolean correction = (ScreenSize.width==480&&ScreenSize.height>360);
		if (correction) {
			y += 20;
		}
		
    	valueLabelY = y;
    	valueFieldY = valueLabelY+GameMidlet.gameCanvas.fontRenderer.getLineHeight();
    }

    public final void setValueFieldX(int x) {
    	valueFieldX = x;
    	valueLabelX = valueFieldX+3;
    }

	/**
	 * Handles keys per state; touch input also comes through here with softkey or digit codes.
	 */
	protected final void keyPressed(int keyCode) {
		
		// These flags are read by Keyboard.update in the run loop; only a left or right press in
		// this call sets one again.
		rightKeyPressed = false;
		leftKeyPressed = false;
		
		switch (state) {
        
		
	        // name/value input
	        case 0:
	        case 1:

	           lastTime = 0;

	           if (lastTime+500<System.currentTimeMillis()) {
	
		       	int gameAction = 9999;
		       	// getGameAction is skipped for softkeys so they cannot also be read as a direction
		       	// or fire.
		       	if (Math.abs(keyCode)!=leftSoftkey&&Math.abs(keyCode)!=rightSoftkey) gameAction = getGameAction(keyCode);
		       	
		       	boolean isExitScr = (caretPos==0);

		       	// Right softkey with nothing typed leaves entry for the table without saving; with
		       	// text it deletes the character before the caret.
		       	if (isExitScr&&Math.abs(keyCode)==rightSoftkey) {
		       		setState(2);
	        		refresh();
	        	} else if (Math.abs(keyCode)==rightSoftkey) {
		       		switch(this.currentFieldIndex) {
			            case 0:
			            	if (caretPos>0) {
			            		caretPos--;
			            		nameBuffer.deleteCharAt(caretPos);
			            	}
			            break;
			            case 1:
			            	if (caretPos>0) {
			            		caretPos--;
			            		valueBuffer.deleteCharAt(caretPos);
			            	}
			            break;
				    }

		       	} else if (gameAction==RIGHT||Math.abs(keyCode)==KEY_NUM6) {
		       		
		       		// picni kurzor
		       		rightKeyPressed = true;
		       		
		       	} else if (gameAction==LEFT||Math.abs(keyCode)==KEY_NUM4) {
		       		
		       		leftKeyPressed = true;
		       		
		       	} else if (gameAction==FIRE||Math.abs(keyCode)==KEY_NUM5) {
		       		
		       		// Fire takes the letter currently chosen on the on-screen keyboard and appends
		       		// it to the focused field.
		       		pressedChar = Keyboard.getChar();
		       		insertChar(currentFieldIndex, true);

		       	} else if (gameAction==DOWN||Math.abs(keyCode)==KEY_NUM8) {

		       		// Down and up move focus between fields only in state 1, putting the caret at
		       		// the end of the newly focused buffer.
		       		if (state==1&&currentFieldIndex==0) {
		       			setEntry(nameBuffer.toString(), valueBuffer.toString(), 1);
		       		}
		       		
		       	} else if (gameAction==UP||Math.abs(keyCode)==KEY_NUM2) {

		       		if (state==1&&currentFieldIndex==1) {
		       			setEntry(nameBuffer.toString(), valueBuffer.toString(), 0);
		       		}
		       		
		       	} else if (Math.abs(keyCode)==leftSoftkey) {
		       		
		       		// In state 1 the left softkey remembers the row's name and starts server
		       		// validation of both fields on another thread.
		       		if (state==1) {
		       			
						lastName = m_recordsNames[currentPage][currentScoreIndex];
		       			startNameEdit();
		       			
		       		} else {
		       			
				        // ZAPIS DO TABULKY
				        state = -1;
		       			// State -1 matches no case in paint or run while the row is written and
		       			// saved.
		       			m_recordsNames[currentPage][currentScoreIndex] = nameBuffer.toString();
						lastName = m_recordsNames[currentPage][currentScoreIndex];
	        			GameMidlet.soundManager.play(2, 2);
				        GameCanvas.lastKey = 0;
			        	saveScores();
			        	
		       			setState(2);
		       			refresh();
		       		}
		       	}
		       	
	        }
	        
            refresh();
            lastTime = System.currentTimeMillis();
            // Lets the on-screen keyboard finish its handling of this key before the final
            // repaint.
            Keyboard.keyHandled();
            refresh();
                
            lastTime = System.currentTimeMillis();
            break;
		
            // score table
            case 2:
            
	           int gameAction = 9999;
	           if (Math.abs(keyCode)!=leftSoftkey&&Math.abs(keyCode)!=rightSoftkey) gameAction = getGameAction(keyCode);

		       // Right softkey on the table: online rows, or the last ranked row just above
		       // unranked ones, go to the upload thread; other rows first need a value.
		       if (Math.abs(keyCode)==rightSoftkey) {
			       	if (GameMidlet.gameCanvas.onlineEnabled) {
				       	boolean isLastPrevious = false;
				       	if (currentScoreIndex<k_maxRecords-1&&m_recordsRanks[currentPage][currentScoreIndex]!=-1&&m_recordsRanks[currentPage][currentScoreIndex+1]==-1) {
				       		isLastPrevious = true;
				       	}
			       		if (m_recordsOnline[currentPage][currentScoreIndex]||isLastPrevious) {
			       			setState(8);
			       			// Returns at once; the thread is given this canvas and works through
			       			// the static helpers below.
			       			new ScoreUploadThread(this).start(); // submit score
			       			return;
			       		}

			       		// edit record
			       		if (m_recordsValues[currentPage][currentScoreIndex].equals("")) {
			       			
			       			// doplnime zhodne vysledky pre existujuce zaznamy s rovnakym menom, ak existuju
			       			String name = m_recordsNames[currentPage][currentScoreIndex];
			       			String possible = null;
			       			for (int i = 0; i < k_maxRecords; i++) {
			       				// Looks for one non-empty value shared by all local rows with the
			       				// same name. Example: two "Ann" rows both holding the same value
			       				// give that value; two different values give null.
			       				if (m_recordsLocal[currentPage][i]&&m_recordsNames[currentPage][i].equals(name)&&!m_recordsValues[currentPage][i].equals("")) {
			       					if (possible==null || possible.equals(m_recordsValues[currentPage][i])) possible = m_recordsValues[currentPage][i];
			       					else {
			       						possible = null;
			       						break;
			       					}
			       				}
			       			}
			       			// No usable value shows the state 4 message, whose right softkey opens
			       			// the value field.
			       			if (possible==null || possible.equals("")) {

			       				// zly email
			       				setState(4);
			       				refresh();
			       				return;
			       				
			       			}

			       			m_recordsValues[currentPage][currentScoreIndex] = possible;
			       			
			       		}
			       		
			       		// Both buffers get the row's name and value before validation starts.
			       		nameBuffer = new StringBuffer(m_recordsNames[currentPage][currentScoreIndex]);
				        valueBuffer = new StringBuffer(m_recordsValues[currentPage][currentScoreIndex]);
			       		startNameEdit();
			       		
			       	}
		       		
		       	} else if (Math.abs(keyCode)==leftSoftkey) {
		       		
		       		System.out.println("BEHEHEHEHEHEHEHE");
		       		
					// The left softkey hands control back to the screen set up by the Renderer.
					this.ui.showMainScreen();
					
		       	} else if (gameAction==DOWN||keyCode==KEY_NUM8) {
		       		
			       // Row selection stops at the first and last rows without wrapping.
			       if (currentScoreIndex<k_maxRecords-1) {
			    	   currentScoreIndex++;
			    	   refresh();
			       } else break;
			       
		       } else if (gameAction==UP||keyCode==KEY_NUM2) {
		       		
			       if (currentScoreIndex>0) {
			    	   currentScoreIndex--;
			    	   refresh();
			       } else break;
			       
		       } else if (gameAction==LEFT) {
		       		
			       // Page changes stay inside 0 to pageCount-1.
			       if (currentPage>0) {
			    	   currentPage--;
			    	   refresh();
			       } else break;
			       
		       } else if (gameAction==RIGHT) {

			       if (currentPage<pageCount-1) {
			    	   currentPage++;
			    	   refresh();
			       } else break;
			       
		       }
		       	
			break;

			case 4:
				if (Math.abs(keyCode)==rightSoftkey) {
					// Opens the input screen with the value field focused so the player can type
					// it.
					setState(1);
					setEntry(m_recordsNames[currentPage][currentScoreIndex], m_recordsValues[currentPage][currentScoreIndex], 1);
					refresh();
					return;
				}
				break;
		
			case 6:
				if (Math.abs(keyCode)==rightSoftkey) {
					// Connection-failed message returns to the table.
					setState(2);
					refresh();
					return;
				}
				break;

			case 7:
				if (Math.abs(keyCode)==rightSoftkey) {
					// Wrong-entry message leads to the enter-value message.
					setState(4);
					refresh();
					return;
				}
				break;
		    }

			
	}

	/**
	 * Replaces both buffers and focuses one field, with the caret at the end of the focused
	 * buffer's text.
	 */
	private void setEntry(String name, String value, int index) {

		nameBuffer = new StringBuffer(name);
		valueBuffer = new StringBuffer(value);
       	
  		currentFieldIndex = index;
  		
  		if (currentFieldIndex==0) caretPos = nameBuffer.length();
  		else caretPos = valueBuffer.length();
  		
	}

	private void startNameEdit() {
	    // Validation runs off the UI thread, since it makes an HTTP request.
	    new EntryValidationThread(this).start();
	}
	
	private void insertChar(int fieldIndex, boolean append) {
		// Up to 8 characters are appended; once the caret is at 8, each new character overwrites
		// the last one instead.
		if (caretPos<8) caretPos++;
		else append = false;
		
		switch(fieldIndex) {
		
		case 0: 
			if (append) nameBuffer.append(pressedChar.charAt(0));
			else {
			try {
			// Overwrites at index 7, the character before the caret.
			nameBuffer.setCharAt(caretPos-1, pressedChar.charAt(0));
			} catch (Exception e) {
				System.out.println("prepisujeme znak");
				System.out.println("activeCharIndex: "+caretPos);
				System.out.println("charOffsetIndex: "+0);
			}
			}
			break;

		case 1: 
			if (append) valueBuffer.append(pressedChar.charAt(0));
			else {
				valueBuffer.setCharAt(caretPos-1, pressedChar.charAt(0));
			}
			break;

		}
	}

	/**
	 * Worker loop: repaints each pass, toggles the caret about every 20 ms in states 0 and 1,
	 * advances the stripe every 100 ms in states 3, 5 and 8, and passes the left and right key
	 * flags to Keyboard.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
        // Exits as soon as setState, hideNotify or another start replaces the thread field.
        while (thread == currentThread) {
			Thread.yield();
			refresh();
            switch (state) {

                // cursor
                case 0:
                case 1:
                    isShowingCaret = !isShowingCaret;
                    
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                break;
            
                // animation
                case 3:
                case 5:
                case 8:
                    animationFrame++;
                    
                    // The frame wraps after two cells, one full period of the on/off pattern, so
                    // the scroll looks endless.
                    if (animationFrame==cellSize<<1) {
                        animationFrame = 0;
                    }
                    
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                break;
            }

            // KEY TRACKING
			Keyboard.update(leftKeyPressed, rightKeyPressed);
			
        }
    }


	protected final void hideNotify() {
		// State 3 keeps its worker running while the canvas is hidden.
		if (state==3) return;
		thread = null;
	}


	protected final void showNotify() {
		if (state==3) return;
		// Re-entering the same state starts a new worker where that state needs one.
		setState(state);
	}
    

    /**
     * States 0, 1, 3, 5 and 8 start a new worker thread; states 4, 6 and 7 build their message
     * lines and, like state 2, clear the thread field so any running loop stops.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {            
            case 0:
            case 1:
                thread = new Thread(this);
                thread.start();
            	return;

            case 3:
                // Message text is wrapped to the width minus six margins.
                menuItems = buildMenuItems(GameMidlet.gameCanvas.texts[TEXT_CHECKING], font, width-(GameCanvas.margin*6));
                thread = new Thread(this);
                thread.start();
            	return;

            case 4:
                menuItems = buildMenuItems(GameMidlet.gameCanvas.texts[TEXT_ENTER_E_MAIL], font, width-(GameCanvas.margin*6));
                break;

            case 5:
                menuItems = buildMenuItems(GameMidlet.gameCanvas.texts[TEXT_SENDING], font, width-(GameCanvas.margin*6));
                thread = new Thread(this);
                thread.start();
            	return;

            case 6:
                menuItems = buildMenuItems(GameMidlet.gameCanvas.texts[TEXT_CONNECTION_FAILED], font, width-(GameCanvas.margin*6));
                break;

            case 7:
                menuItems = buildMenuItems(GameMidlet.gameCanvas.texts[TEXT_WRONG_ENTRY], font, width-(GameCanvas.margin*6));
                break;

            case 8:
                menuItems = new Vector();
                menuItems.addElement(GameMidlet.gameCanvas.texts[TEXT_LOADING]);
                menuItems.addElement("0");
                menuItems.addElement("0");
                thread = new Thread(this);
                thread.start();
            	return;
	    }

        thread = null;
    }

    private static Vector buildMenuItems(String text, Font font, int maxWidth) {
        // Configures the shared wrapper for this font before wrapping, since it is shared through
        // GameMidlet.gameCanvas.
        GameMidlet.gameCanvas.textWrapper.wrapEnabled = true;
        GameMidlet.gameCanvas.textWrapper.reset();
        GameMidlet.gameCanvas.textWrapper.font = font;
        return GameMidlet.gameCanvas.textWrapper.wrap(text, maxWidth);
    }    
    
    /**
     * Sends one row to the server as "add,name,value,key,score". Returns -1 with no reply or an
     * error reply, 0 on OK, and 1 for any other reply.
     */
    private int uploadScore(int recordIndex) {

    	String urlQuery = "add,"
    	+ m_recordsNames[currentPage][recordIndex]+
    	","
    	+ m_recordsValues[currentPage][recordIndex]+
    	","
    	+ buildRecordKey()+
    	","
    	+ String.valueOf(m_recordsScores[currentPage][recordIndex]);

    	String result = httpGet(scoreUrl + toHexString(xorEncode(urlQuery.toCharArray())), true);

        if (result == null) {
            return -1;
        }

        if (result.startsWith(ERROR)) {
            return -1;
        }

        if (result.startsWith(OK)) {
        	try {
        		// Digits after the OK prefix are read as the row's server id; a non-numeric tail
        		// leaves the id unchanged.
        		int serverId = Integer.parseInt(result.substring(OK.length()));
        		m_recordsIds[currentPage][currentScoreIndex] = serverId;
        	} catch (Exception e) {
        	}
            return 0;
        }

        return 1;
    }


	/**
	 * Returns the row index holding a server id on the current page, or -1.
	 */
	private int findRank(int id) {
		for (int i = 0; i < k_maxRecords; i++) {
			if (m_recordsIds[currentPage][i]==id) return i;
		}
		return -1;
	}


	/**
	 * Inserts a row in score order on the current page, making room first when the local-row limit
	 * allows, then recomputes ranks.
	 */
	private void insertScore(int id, String name, String value, int score, boolean local, boolean online) {

        // index vstavenia zaznamu
        int i = findInsertIndex(score);

        int localRecords = countLocalRecords();

    	// A local entry needs fewer than four local rows; a server entry needs at most four. When
    	// this holds, the bottom-most non-local row is removed and the rows below it move up one.
    	if (local&&localRecords<4||!local&&localRecords<=4) {
 
         // zistime najnizsiu volnu pozicu
         int lastFreeIndex = 0;
         // If every row is local, lastFreeIndex stays 0 and row 0 is the one removed.
         for (int j = k_maxRecords-1; j >= 0; j--) {   
         	if (!m_recordsLocal[currentPage][j]) {
         		lastFreeIndex = j;
         		break;
         	}
         }

         // posun
         for (int j = lastFreeIndex; j < k_maxRecords-1; j++) {
    		m_recordsIds[currentPage][j] = m_recordsIds[currentPage][j+1];
        	m_recordsRanks[currentPage][j] = -1;
    		m_recordsNames[currentPage][j] = m_recordsNames[currentPage][j+1];
    		m_recordsValues[currentPage][j] = m_recordsValues[currentPage][j+1];
    		m_recordsScores[currentPage][j] = m_recordsScores[currentPage][j+1];
        	m_recordsLocal[currentPage][j] = m_recordsLocal[currentPage][j+1];
    		m_recordsOnline[currentPage][j] = m_recordsOnline[currentPage][j+1];
         }

		// The bottom row now repeats the row above it; zeroing its score lets findInsertIndex
		// place the new score there at the latest.
		m_recordsScores[currentPage][k_maxRecords-1] = 0; // nastavime najnizsiemu zaznamu zero
        i = findInsertIndex(score); // najdeme pozicie v zozname po uvolneni
    	}

		// A score that beats no row is not stored.
		if (i!=-1) {

            // posun
            for (int j = k_maxRecords-2; j >= i; j--) {
        		m_recordsIds[currentPage][j+1] = m_recordsIds[currentPage][j];
            	m_recordsRanks[currentPage][j+1] = m_recordsRanks[currentPage][j];
        		m_recordsNames[currentPage][j+1] = m_recordsNames[currentPage][j];
        		m_recordsValues[currentPage][j+1] = m_recordsValues[currentPage][j];
        		m_recordsScores[currentPage][j+1] = m_recordsScores[currentPage][j];
            	m_recordsLocal[currentPage][j+1] = m_recordsLocal[currentPage][j];
        		m_recordsOnline[currentPage][j+1] = m_recordsOnline[currentPage][j];
             }

     		m_recordsIds[currentPage][i] = id;
     		m_recordsRanks[currentPage][i] = i+1;
     		m_recordsNames[currentPage][i] = name;
     		m_recordsValues[currentPage][i] = value;
     		m_recordsScores[currentPage][i] = score;
    		m_recordsLocal[currentPage][i] = local;
     		m_recordsOnline[currentPage][i] = online;
     		
            // nastavenie index na tabulke
    		currentScoreIndex = i;
    		
    		boolean hide = false;
            // Scans upward: local rows at index 5 or below, with no non-local row beneath them,
            // lose their rank (-1); all others get index+1. Example: rows 7 and 8 local, row 6 not
            // local, gives ranks 1 to 7 and then -1, -1.
            for (int j = k_maxRecords-1; j >= 0; j--) {
            	if (j>=5&&!hide&&m_recordsLocal[currentPage][j]) {
                	m_recordsRanks[currentPage][j] = -1;
            	} else {
                	m_recordsRanks[currentPage][j] = j+1;
            	}
            	if (!m_recordsLocal[currentPage][j]) hide = true;
            }

		}
	}
	
	// SERVICE
	
	
    private static char[] xorEncode(char[] source) {
        // Each char is XORed with the previous plaintext char, the first with the input length,
        // and the array is changed in place. Example for "ab": 'a' (0x61) ^ 2 = 0x63, then 'b'
        // (0x62) ^ 'a' (0x61) = 0x03.
        char[] key = new char[] { (char) source.length };
        for (int keyIdx = 0, sourceIdx = 0; sourceIdx < source.length; keyIdx++, sourceIdx++) {
            if (keyIdx >= key.length) {
                keyIdx = 0;
            }
            char r = (char) (source[sourceIdx] ^ key[keyIdx]);
            key[keyIdx] = source[sourceIdx];
            source[sourceIdx] = r;
        }

        return source;
    }

    /**
     * Writes "0x" and two uppercase hex digits per char, taken from its low 8 bits only. Example:
     * 0x3F gives "3F" and 0x10A gives "0A".
     */
    private static String toHexString(final char[] source) {
        String result = "0x";
        for (int i = 0; i < source.length; i++) {
            byte c = (byte) ((source[i] >> 4) & 0x0f);
            if (c < 10) {
                result += (char) (48 + c);
            } else {
                result += (char) (65 + (c - 10));
            }
            c = (byte) (source[i] & 0x0f);
            if (c < 10) {
                result += (char) (48 + c);
            } else {
                result += (char) (65 + (c - 10));
            }
        }

        return result;
    }
    
	private String buildRecordKey() {
		// The first page uses the prefix alone; page 2 would add "3", since the suffix is page
		// index plus one.
		return m_prefix+((currentPage>0)?String.valueOf(currentPage+1):"");
	}
    
	/**
	 * Returns the first row whose score is strictly lower, so a tie goes below existing equal
	 * scores; -1 when none is lower.
	 */
	private int findInsertIndex(int score) {
        int i = 0;
        while (i < k_maxRecords) {
            if (score > m_recordsScores[currentPage][i]) {
                return i;
            }
            i++;
        }
        return -1;
	}
    
    /**
     * Empty fields between separators are kept but a trailing empty field is not. Example: "a,,b,"
     * gives "a", "", "b".
     */
    private static Vector splitString(String source, char separator) {
        char[] s = source.toCharArray();
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length; i++) {
            if (s[i] == separator) {
                String str = new String(s, start, i - start);
                start = i + 1;
                v.addElement(str);
            }
        }

        if (start < s.length) {
            String str = new String(s, start, s.length - start);
            v.addElement(str);
        }

        return v;
    }
    
	/**
	 * Returns the body with each byte turned into one char, or null on any exception. With network
	 * false only the first five chars are kept, exactly the length of the OK prefix.
	 */
	private static String httpGet(String url, boolean network) {
        InputStream is = null;
        HttpConnection hc = null;
        StringBuffer sb = new StringBuffer();
        try {

        	hc = (HttpConnection) Connector.open(url);
            if (hc == null) {
                throw new Exception();
            }
            hc.setRequestMethod(HttpConnection.GET);
			
            is = hc.openInputStream();
			
            int c;

            while ((c = is.read()) != -1) {
            	if (sb.length()<5||network) sb.append((char) c);
            }
			
            Thread.yield();
            
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null)
                	is.close();
                if (hc != null)
                	hc.close();
            } catch (IOException ioe) {
            }
        }
        return sb.toString();
    }
	
    /**
     * Reads the first record of the page's store: nine rows of id, rank, name, value, score, local
     * and online flags, then lastName.
     */
    private void loadScores() {
    	
    	RecordStore r = null;
    	
        try {
        	// The store is not created here, so on first run this throws and the catch saves the
        	// defaults, creating the store and its record.
        	r = RecordStore.openRecordStore("HS"+currentPage, false);
			RecordEnumeration recE = r.enumerateRecords(null, null, false);
			m_RMS_IDs[currentPage] = recE.nextRecordId();
            ByteArrayInputStream bais = new ByteArrayInputStream(r.getRecord(m_RMS_IDs[currentPage]));
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < k_maxRecords; i++) {
				m_recordsIds[currentPage][i] = dis.readInt();
				m_recordsRanks[currentPage][i] = dis.readInt();
				m_recordsNames[currentPage][i] = dis.readUTF();
				m_recordsValues[currentPage][i] = dis.readUTF();
				m_recordsScores[currentPage][i] = dis.readInt();
				m_recordsLocal[currentPage][i] = dis.readBoolean();
				m_recordsOnline[currentPage][i] = dis.readBoolean();
            }
            
    		lastName = dis.readUTF();

    		r.closeRecordStore();
            
        } catch (Exception e) {
        	saveScores();
        } finally {
            try {
    			r.closeRecordStore();
            } catch (Throwable e) {
            } 
        }
    }

    /**
     * Writes fields in the same order loadScores reads them; changing one requires changing the
     * other.
     */
    public final void saveScores() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("HS"+currentPage, true);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        for (int i = 0; i < k_maxRecords; i++) {
	            dos.writeInt(m_recordsIds[currentPage][i]);
	            dos.writeInt(m_recordsRanks[currentPage][i]);
	            dos.writeUTF(m_recordsNames[currentPage][i]);
	            dos.writeUTF(m_recordsValues[currentPage][i]);
	            dos.writeInt(m_recordsScores[currentPage][i]);
	            dos.writeBoolean(m_recordsLocal[currentPage][i]);
	            dos.writeBoolean(m_recordsOnline[currentPage][i]);
	        }

			dos.writeUTF(lastName);
			
	        // The first save adds a record and remembers its id; later saves overwrite that
	        // record.
	        if (m_RMS_IDs[currentPage] == -1) {
	        	m_RMS_IDs[currentPage] = r.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
	        } else {
	            r.setRecord(m_RMS_IDs[currentPage], baos.toByteArray(), 0, baos.toByteArray().length);
	        }
	        

			r.closeRecordStore();
			
		} catch (Exception e) {
		} finally {
	        try {
				r.closeRecordStore();
	        } catch (Throwable e) {
	        } 
		}
    }

	protected final void keyReleased(int keyCode) {
		// Lets the on-screen keyboard know the key was released.
		Keyboard.release();
	}

	protected final void pointerReleased(int x, int y) {
		// Only a pending touch key, marked by a value other than -99, inserts a character.
		if (currentIndex!=-99) {
			pressedChar = keys[currentIndex];
			insertChar(currentFieldIndex, true);
			currentIndex = -99;
		}
		
		Keyboard.release();
	}


	protected final void pointerPressed(int x, int y) {
		
		// A tap in the softkey bar acts as the left or right softkey, split at mid-width.
		if (y>ScreenSize.height-GameCanvas.softkeyBarHeight()-GameCanvas.margin) {
			if (x<ScreenSize.width>>1) {
				keyPressed(leftSoftkey);
			} else {
				keyPressed(rightSoftkey);
			}
		}	
		
		// On the table, a tap in the upper half moves the selection up and one in the lower half
		// moves it down.
		if (state==2&&y<ScreenSize.height-GameCanvas.softkeyBarHeight()-GameCanvas.margin) {
			if (y<(ScreenSize.height-GameCanvas.softkeyBarHeight()-GameCanvas.margin)>>1) keyPressed(KEY_NUM2);
			else keyPressed(KEY_NUM8);
		}
			
		// In entry states, a tap in the band just above the softkey bar acts as 4, 5 or 6 by
		// horizontal third: left, fire and right.
		if ((state==1||state==0)&&y>ScreenSize.height-(GameCanvas.softkeyBarHeight()<<1)-(GameCanvas.margin<<1)&&y<ScreenSize.height-GameCanvas.softkeyBarHeight()-GameCanvas.margin) {
			
			if (x<ScreenSize.width/3) {
				keyPressed(KEY_NUM4);
			} else if (x>ScreenSize.width-(ScreenSize.width/3)) { 
				keyPressed(KEY_NUM6);
			} else {
				keyPressed(KEY_NUM5);
			}
		}
        
	}
	
	

    /**
     * Fetches server rows for the page's record key and merges them, then asks for ranks of
     * unranked rows. Returns -1 with no reply and 1 otherwise, including when the reply is not OK.
     */
    static int syncScores(RaceCanvas gScr) {

    	String urlQuery = "synchronize"
    	+ ","
    	+ ","
    	+ ","
    	+ gScr.buildRecordKey();
    	
    	String result = httpGet(scoreUrl + toHexString(xorEncode(urlQuery.toCharArray())), true);
    	
    	if (result == null) {
            return -1;
        }
        
        if (result.startsWith(OK)) {
	        String resultString = result.substring(OK.length());
	        // Rows are separated by '|' and each holds "id,name,score".
	        Vector records = splitString(resultString, '|');
	        if (records.size()==0) return 1;
	        
	        int localRecords = gScr.countLocalRecords();
	        // Drops server rows from the end so they fit into the slots local rows leave free.
	        while(records.size()>k_maxRecords-localRecords) {
	        	records.removeElementAt(records.size()-1);
	        }
	        for (int i = 0; i < records.size(); i++) {
		        Vector oneRecord = splitString((String)records.elementAt(i), ',');	        
		        int ID = Integer.parseInt((String)oneRecord.elementAt(0));
		        String name = (String)oneRecord.elementAt(1);
		        int score = Integer.parseInt((String)oneRecord.elementAt(2));

		        // Rows whose id is already on the page are skipped, so syncing twice adds no
		        // duplicates.
		        if (gScr.findRank(ID)==-1) {
		        	gScr.insertScore(ID, name, "", score, false, true);
		        }
	        }
	        

	        String rankString = "getpos";
	        Vector rankLater = new Vector();
	        boolean missingRanks = false;
	        // Scans bottom to top, so the ids in the "getpos" query and in rankLater keep the same
	        // order.
	        for (int j = k_maxRecords-1; j >= 0; j--) {
	        	if (gScr.m_recordsRanks[gScr.currentPage][j]==-1&&gScr.m_recordsIds[gScr.currentPage][j]!=-1) {
	        		rankString += ","+gScr.m_recordsIds[gScr.currentPage][j];
	        		rankLater.addElement(new Integer(j));
	        		missingRanks = true;
	        	}
	        }

	        if (missingRanks) {
	            result = httpGet(scoreUrl + toHexString(xorEncode(rankString.toCharArray())), true);
		        if (result == null || !result.startsWith(OK)) {
		            return 1;
		        }
	            resultString = result.substring(OK.length());
		        Vector ranks = splitString(resultString, ',');
		        for (int i = 0; i < ranks.size(); i++) {
		        	if (i<rankLater.size()) {
		        		int rank = Integer.parseInt((String)ranks.elementAt(i));
		        		// Ranks pair with rows by position; extra ranks are ignored, and zero or
		        		// negative ranks leave the row unranked.
		        		if (rank>0) gScr.m_recordsRanks[gScr.currentPage][((Integer)rankLater.elementAt(i)).intValue()] = rank;
		        	}
		        }
	        	
	        }
	            
        }

        return 1;

    }

	/**
	 * Static bridges give other classes access to this canvas's private state; the arrays are
	 * returned by reference, so writes through them change the table.
	 */
	static void setStateOf(RaceCanvas s, int state) {
		s.setState(state);
	}

	static StringBuffer nameBufferOf(RaceCanvas s) {
		return s.nameBuffer;
	}

	static StringBuffer valueBufferOf(RaceCanvas s) {
		return s.valueBuffer;
	}

	/**
	 * Sends "valid,name,value" and keeps only five reply chars, so 0 means the reply starts with
	 * the OK prefix; -1 means no reply and 1 any other reply.
	 */
	static int validateEntry(RaceCanvas s, String name, String value) {
		String result = httpGet(scoreUrl + toHexString(xorEncode(("valid"+ "," + name + "," + value).toCharArray())), false);
		if (result == null) {
		    return -1;
		}
		
		if (result.equals(OK)) return 0;
		
		return 1;
	}

	static String[][] namesOf(RaceCanvas s) {
		return s.m_recordsNames;
	}

	static String[][] valuesOf(RaceCanvas s) {
		return s.m_recordsValues;
	}

	/**
	 * Runs uploadScore on the caller's thread and passes its -1, 0 or 1 result through.
	 */
	static int uploadScoreOf(RaceCanvas s, int index) {
		return s.uploadScore(index);
	}

	static boolean[][] onlineFlagsOf(RaceCanvas s) {
		return s.m_recordsOnline;
	}
}
