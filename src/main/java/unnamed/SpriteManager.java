/*
 * Holds the board animations for BattleThread as a single lazily created instance. Start methods
 * such as startSpriteMove, showOverlay, setAnimFrames and playCellAnimation store an effect's data
 * and start its Effect timer. Each renderFrame call then advances every active effect by elapsed
 * time and draws it into the shared screen buffer inside the board clip. The canvas is repainted
 * only if something was drawn, and message text is drawn last, outside the clip.
 * MenuController.startGame calls clear before each game.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager { 
    
    private Random random = new Random();
    
    private static SpriteManager instance = null;
    /**
     * Blink timer for the piece at the cursor; renderFrame flips frameIndex between 0 and 1 every
     * 500 ms.
     */
    private Effect mainTimer = new Effect(false);
    private int frameIndex = 0;
    /**
     * Zero means the blink runs until stopMainTimer; a non-zero start time ends it after 2 s.
     */
    private long startTime = 0L;
    private String[] messageLines = null;
    private boolean messageCentered;
    /**
     * Effects created by playCellAnimation, each carrying a FrameAnimation; renderFrame removes
     * them once they are inactive.
     */
    private Vector sprites = new Vector();
    private Effect flashTimer = new Effect(false);
    private int dx = 1;
    private int dy = 1;
    private Piece overlay = null;
    private int overlayRow;
    private int overlayCol;
    private Effect moveTimer = new Effect(false);
    private Piece movingSprite = null;
    private Piece trailSprite = null;
    /**
     * Number of 6-unit cursor steps left in the current move.
     */
    private int moveSteps;
    private int targetRow;
    private int targetCol;
    private int stepX;
    private int stepY;
    private Effect animTimer = new Effect(false);
    private int animRow;
    private int animCol;
    private Piece[] animFrames = new Piece[2];
    private int animIndex;
    private Image animBackground = null;
    /**
     * Board pieces whose idle animation renderFrame refreshes; set to null by clear.
     */
    public Piece[][] grid;
    
    

    public final void renderFrame() {  
        int redraw = 0; 
        Graphics graphics = GameScreen.getBufferGraphics();
        BattleThread.setBoardClip(graphics); 

        if (this.mainTimer.active) { 
            int col = BattleThread.pixelToCol(BattleThread.cursorX); 
            int row = BattleThread.pixelToRow(BattleThread.cursorY);
            BattleThread.drawCell(row, col); 
            
            // In state 2, the selected piece's animation frame under the cursor is drawn on odd
            // blink frames. The frame is chosen by the parity of row plus column.
            if ((BattleThread.state == 2) && (this.frameIndex == 1)) {
                GameScreen.getBufferGraphics().drawImage(BattleThread.selectedPiece.animation.frames[(row % 2 + col % 2) % 2], BattleThread.colToPixelX(col) , BattleThread.rowToPixelY(row) , Graphics.HCENTER | Graphics.VCENTER); 
            } 

            if ((this.frameIndex == 1) || (BattleThread.state == 2))
            BattleThread.selectedPiece.drawAt(GameScreen.getBufferGraphics(),  BattleThread.worldToScreenX(BattleThread.cursorX), BattleThread.worldToScreenY(BattleThread.cursorY)); 

            if (System.currentTimeMillis() - this.mainTimer.startTime >= 500L) {
                this.frameIndex = ((this.frameIndex + 1) % 2);
                this.mainTimer.restart();
            }

            // When the timed blink ends, the piece is drawn once more so it stays visible after
            // the timer stops.
            if ((this.startTime != 0L)
                    && (System.currentTimeMillis() - this.startTime >= 2000L)) {
            	 BattleThread.selectedPiece.drawAt(GameScreen.getBufferGraphics(),  BattleThread.worldToScreenX(BattleThread.cursorX), BattleThread.worldToScreenY(BattleThread.cursorY)); 
                stopMainTimer();
            }
            redraw = 1;
        }

        if (this.flashTimer.active) { 

            // The offset is negated every frame, so the overlay jitters by 1 px.
            this.dx *= -1;
            this.dy *= -1;

            BattleThread.drawCell(this.overlayRow, this.overlayCol);
             this.overlay.drawAt(GameScreen.getBufferGraphics(), 
            	BattleThread.colToPixelX(this.overlayCol) + this.dx, 
            	BattleThread.rowToPixelY(this.overlayRow) + this.dy);

            redraw |= 1; 

        } else if (this.overlay != null) { 
            BattleThread.drawCellWithPiece(this.overlayRow, this.overlayCol);
            this.overlay = null;
            redraw |= 1;
        }
        
  
        if ((this.moveTimer.active)
                && (System.currentTimeMillis() - this.moveTimer.startTime > 0L)) {
            // The timer is restarted on every frame, so each renderFrame call advances the move by
            // one step. After the last step the cursor snaps to the target cell.
            this.moveTimer.restart();
            if (this.moveSteps > 0) {
                this.moveSteps -= 1;

                BattleThread.cursorX += this.stepX * 6;
                BattleThread.cursorY += this.stepY * 6;
               
            } else {
                BattleThread.setCursorCell(this.targetRow, this.targetCol); 
                this.moveTimer.stop(); 
            }

            // The whole board is redrawn before the moving sprite, which erases the sprite's old
            // position. A trailing sprite is drawn 5 units down and right of it.
            BattleThread.redrawBoard(); 
           this.movingSprite.drawAt(GameScreen.getBufferGraphics(), BattleThread.worldToScreenX(BattleThread.cursorX), BattleThread.worldToScreenY(BattleThread.cursorY)); 
            if (this.trailSprite != null) {
                this.trailSprite.drawAt(GameScreen.getBufferGraphics(), BattleThread.worldToScreenX(BattleThread.cursorX + 5), BattleThread.worldToScreenY(BattleThread.cursorY + 5)); 
            }
            redraw |= 1;
        }

        if ((this.animTimer.active)
                && (System.currentTimeMillis() - this.animTimer.startTime > 500L)) {
            // The two frames alternate about every half second. animIndex starts at 0, so the
            // first frame drawn is frame 1.
            this.animIndex = ((this.animIndex + 1) % this.animFrames.length);
            Piece frame;
            if ((frame = this.animFrames[this.animIndex]) != null) {
                frame.drawCell(GameScreen.getBufferGraphics(), this.animRow, this.animCol);
            } else {
                // A null frame shows the plain cell, with the background image drawn over it if
                // one is set.
                BattleThread.drawCell(this.animRow, this.animCol);
                if (this.animBackground != null)
                    BattleThread
                            .drawSprite(GameScreen.getBufferGraphics(),
                                    this.animBackground, 
                                    this.animRow, 
                                    this.animCol); 
            }

            this.animTimer.restart(); 
            redraw |= 1;
        }

        // Iterating backward lets inactive effects be removed without skipping the next element.
        // Each animation steps every 180 ms. When an animation finishes, its cell is redrawn with
        // its piece and it is dropped on a later frame once it is inactive.
        for (int i = this.sprites.size() - 1; i >= 0; i--) { 
            Effect scheduler; 
            if ((scheduler = (Effect) this.sprites.elementAt(i)).active) {
                if (System.currentTimeMillis() - scheduler.startTime >= 180L) {
                    FrameAnimation anim;
                    if ((anim = scheduler.animation).isFinished()) {
                        scheduler.stop(); 
                        BattleThread.drawCellWithPiece(anim.row,anim.column);

                    }
                    else
                    {    
                        anim.advance(); 

                        int col = anim.column;
                        int row = anim.row; 
                        anim.draw(GameScreen.getBufferGraphics(), BattleThread.colToPixelX(col), BattleThread.rowToPixelY(row));
                    }
                    scheduler.restart();
                    
                    redraw |= 1;
                    
                }
            } else
                this.sprites.removeElementAt(i); 
        }
        
        if (grid != null) {
          for (int i = 0; i < grid.length; i++)
          {    
           for (int j = 0; j < grid[0].length; j++) {
              
    	        Piece piece;
    	        
    			// A piece is refreshed when it is in state 0 and more than 300 ms have passed
    			// since its last change, or in state 2 after 2000 ms plus a random extra drawn
    			// anew on each check. The refresh resets its frame, advances it, redraws it and
    			// sets state 0.
    			if ( ((piece = grid[i][j]) != null ) &&               
            	    ((piece.state == 0) && (System.currentTimeMillis() - piece.lastChange > 300L)
            	||  ((piece.state == 2) && (System.currentTimeMillis() - piece.lastChange > 2000+Math.abs(random.nextInt()) % 3000) )))
      		{     
    	    	 
   	        	   piece.state = 0;
    				
       	           piece.resetFrame();
                   
                   piece.advance();
	               
                   piece.drawCell(graphics, i, j); 
                   
                   redraw |= 1;
    		}
          }        
          }

        }
        
        // The clip is restored first so the dialog can draw outside the board area.
        BattleThread.restoreClip(graphics);

        if (this.messageLines != null) { 
            BattleThread.drawDialog(graphics, this.messageLines, this.messageCentered);
            redraw = 1;
        }

        if (redraw != 0) 
            BattleThread.repaintCanvas();
        

    }

    public final Effect playCellAnimation(Image[] frames, int row, int col, long duration) {
        Effect scheduler;
        (scheduler = new Effect(true)).animation = new FrameAnimation(col,row, frames, -1);
        this.sprites.addElement(scheduler);
        scheduler.restart();
        return scheduler;
    }

    // Piece moves over the board
    public final Effect startSpriteMove(int fromRow, int fromCol, int toRow, int toCol, Piece sprite, int dx, int dy, Piece other) {
         BattleThread.setCursorCell(fromRow, fromCol);
         
         // The distance is 18 units per cell, covered in 6-unit steps, so the step count is three
         // times the larger of the row and column distances. For example, two rows away gives 36 /
         // 6 = 6 steps.
         this.moveSteps = (Math.max(Math.abs(toRow - fromRow) * 18, Math.abs(toCol - fromCol) * 18) / 6); 
         this.targetRow = toRow;
         this.targetCol = toCol;
         
         this.stepX = dx;
         this.stepY = dy;
         
         this.trailSprite = other;
         this.movingSprite = sprite;

         this.moveTimer.start();
         return this.moveTimer;
    }
    
    public final Effect startSpriteMoveAuto(int fromRow, int fromCol, int toRow, int toCol, Piece sprite) {
        // Takes the step direction from the sprite itself and moves it with no trailing sprite.
        return startSpriteMove(fromRow, fromCol, toRow, toCol, sprite, sprite.colStep(), sprite.rowStep(), null);
   }

    public final Effect showOverlay(int row, int col, Piece overlay) {
        this.overlayRow = row;
        this.overlayCol = col;
        this.overlay = overlay;

        this.flashTimer.start();

        return this.flashTimer;
    }

    /**
     * A non-zero limited value makes the blink end after 2 s; zero keeps it blinking until
     * stopMainTimer is called.
     */
    public final Effect startTimedSprite(int x, int y, Piece sprite, int limited) {
         if (limited!=0)
             this.startTime = System.currentTimeMillis();
         else {         
             this.startTime = 0L;
         }
         this.mainTimer.start();
         return this.mainTimer;
    }

    public final void stopMainTimer() {
        this.mainTimer.stop();
    }

    public final void stopFlash() {
        this.flashTimer.stop();
    }

    public final Effect setAnimFrames(Piece firstFrame, Piece secondFrame, int row, int col, Image background) {
        // Starting again replaces any running two-frame animation, since there is only one set of
        // these fields.
        this.animRow = row;
        this.animCol = col;
        this.animFrames[0] = firstFrame;
        this.animFrames[1] = secondFrame;
        this.animIndex = 0;
        this.animBackground = background;
        this.animTimer.start();
        return null;
    }

    public final void stopAnimation() {
        this.animTimer.stop();
    }

    private SpriteManager() { 
    }

    public final void showMessage(String[] message) {
        this.messageLines = message;
        // A message set here is drawn centered; showMessageLine draws its single line uncentered.
        // A message stays on screen until clear sets it to null.
        this.messageCentered = true;
    }

    public final void showMessageLine(String line) {
        this.messageLines = new String[1];
        this.messageLines[0] = line; 
        this.messageCentered = false; 
    }

    /**
     * Stops every timer and drops the effects, the grid and the message, so a new game starts with
     * no leftover animations.
     */
    public final void clear() { 
        this.sprites.removeAllElements();
        this.flashTimer.stop();
        this.grid = null;
        this.mainTimer.stop();
        this.animTimer.stop();
        this.moveTimer.stop();
        this.messageLines = null;
    }

    public static final SpriteManager getInstance() {
        if (instance == null) 
        	instance = new SpriteManager();
        return instance;
    }
}
