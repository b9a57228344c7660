/*
 * A falling-block puzzle game runs as a Processing sketch. Each frame draws the board and the
 * preview box. When no piece is moving, the preview piece becomes the active piece. The active
 * piece then steps down on a timer, and once it lands its cells are copied into groundBlocks, an
 * 18x33 grid of 0/1 cells that both the pieces and the board methods read. After that, at most one
 * full row is removed per frame, and the arrow keys steer only the active piece.
 */
package tetris;

import processing.core.PApplet;

public class Tetris extends PApplet {
	/**
	 * The board spans 18*12=216 by 33*12=396 pixels, matching the outline drawn in draw().
	 */
	final int BLOCK_SIZE = 12;
    final int VIEW_WIDTH = 18;
    final int VIEW_HEIGHT = 33;
    /**
     * The grid is indexed [column][row], and a 1 marks a settled cell.
     */
    int[][] groundBlocks;
    int score = 0;
    Block bl;
    Block nextBlock;
    Boolean gameOver = false;
    
    public void setup() {
        background(0);
        // floor(random(5)) gives 0..4, so the +1 yields types 1..5, matching the cases in
        // generateBlock.
        nextBlock = new Block(floor(random(5)) + 1);
        groundBlocks = new int[VIEW_WIDTH][VIEW_HEIGHT];
    }
    
    public void settings() {
        size(310, 402);
    }
    
    public void draw() {
        background(0);
        if(!gameOver) {
        	stroke(0, 200, 0);
        	fill(0, 0, 0);
        	rect(0, 0, 216, 396);
        	rect(228, 30, 72, 72);
        	fill(0, 200, 0);
        	text("Score: " + this.score, 228, 12);
        	fill(0, 100, 0);
            nextBlock.draw();
            // A landed piece stays in bl with move false until this frame replaces it. The
            // preview's position is reset to column 6, row 0 first, because it was drawn in the
            // preview box.
            if(bl == null || !bl.move) {
            	nextBlock.yPos = 0;
            	nextBlock.xPos = 6;
                bl = nextBlock;
                nextBlock = new Block(floor(random(5)) + 1);
            }
            bl.draw();
            bl.moveDown();
            // move was recomputed by moveDown just above, so false here means the piece is resting
            // on the floor or on settled cells.
            if(!bl.move) {
                copyToGround(bl);
            }
            rowComplete();
            drawGround();
        	// A piece that cannot leave row 0 ends the game.
        	if(bl.yPos == 0 && !bl.move) {
        		gameOver = true;
        	}
        }
        if(gameOver) {
        	fill(0, 255, 0);
        	text("GAME OVER!", width/2 - 20, height/2 - 30);
        	text("Score: " + this.score, width/2 - 15, height/2 + 15);
        	text("Press any key to start new game", width/2 - 80, height/2 + 30);
        	// This reads the keyPressed field, so holding any key on this screen restarts the
        	// game.
        	if(keyPressed) {
        		gameOver = false;
        		// Setting bl to null makes the next frame take nextBlock as the new active piece.
        		this.bl = null;
        		this.score = 0;
        		clearGround();
        	}
        }
    }

    /**
     * Handles key pressed events.
     */
    public void keyPressed() {
        // Only coded keys count here; DOWN sets fast drop, and keyReleased clears it.
        if(this.key == CODED && !this.gameOver) {
            if(this.bl == null) return;
            if(this.keyCode == LEFT) {
                this.bl.moveLeft();
            } else if(this.keyCode == RIGHT) {
                this.bl.moveRight();
            } else if(this.keyCode == UP) {
                this.bl.rotate();
            } else if(this.keyCode == DOWN) {
                this.bl.moveFast = true;
            }
        }
    }
    /**
     * Handles key released events.
     */
    public void keyReleased() {
        if(this.key == CODED && !this.gameOver) {
            if(this.bl == null) return;
            if(this.keyCode == DOWN) {
                this.bl.moveFast = false;
            }
        }
    }
    
    public class Block {
    	//Block data, used for drawing 
        int[][] blockData;
        int type;
        /**
         * xPos and yPos are grid cells of the top-left corner of the 4x4 shape.
         */
        int yPos;
        int xPos;
        boolean move = true;
        boolean moveFast = false;
        /**
         * time and oldTime hold millis() stamps that pace the drop.
         */
        int time;
        int oldTime;
        
        Block(int type) {
            // Column 20, row 4 draws the preview at pixels (240, 48), inside the 72-pixel box at
            // (228, 30).
            this.xPos = 20;
        	this.yPos = 4;
            this.type = type;
            this.blockData = generateBlock(type);
        }
            
        void draw() {
            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 4; j++) {
                    if (blockData[i][j] == 1) {
                    	rect(BLOCK_SIZE * xPos + j * BLOCK_SIZE, BLOCK_SIZE * yPos + i * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);
                    }
                }
            }
        }
        
        /**
         * move is recomputed on every call, and the two speed branches exclude each other, so a
         * call moves at most one row: every 200 ms at normal speed, or after 2 ms when fast.
         */
        void moveDown() {
            //Timekeeping
            time = millis();
            //Don't move block if collision with ground is detected
            this.move = !checkForGroundCollision();
            //Check if it's 200ms from last update and normal speed
            if (this.move && time - oldTime >= 200 && !this.moveFast) {
                yPos++;
                oldTime = time; //Remember current time
            }
            //Check if it's 2ms from last update and fast speed
            if (this.move && time - oldTime >= 2 && this.moveFast) {
                yPos++;
                oldTime = time; //Remember current time
            }
        }
        
        /**
         * Scans the columns left to right and returns the first one holding a filled cell. For the
         * square shape that is column 1.
         */
        int getLeftBorder() {
            int size = blockData.length;
            for(int i = 0; i < size; i++) {
                for(int j = 0; j < size; j++) {
                    if(blockData[j][i] == 1) {
                        return i;
                    }
                }
            }
            return 0;
        }
        
        /**
         * Returns one past the last filled column, for example 3 for the square and 4 for the
         * horizontal bar.
         */
        int getRightBorder() {
            int size = blockData.length;
            for(int i = size - 1; i > 0; i--) {
                for(int j = 0; j < size; j++) {
                    if(blockData[j][i] == 1) {
                        return i + 1;
                    }
                }
            }
            return 0;
        }
        
        void moveLeft() {
            // Comparing against minus the left border lets the empty leading columns hang past the
            // wall; the square can reach xPos -1.
            if (xPos > 0 - this.getLeftBorder() && this.move && this.fits(xPos - 1, blockData)) {
            	xPos--;
            }
        }
        
        void moveRight() {
            if (xPos < VIEW_WIDTH - this.getRightBorder() && this.move && this.fits(xPos + 1, blockData)) {
            	xPos++;
            }
        }
        
        void rotate() {
            // Rotation is refused within one column of either wall.
            if (xPos <= 0 - this.getLeftBorder() + 1 || xPos >= VIEW_WIDTH - this.getRightBorder() - 1) return;
            int size = blockData.length;
            int[][] ret = new int[size][size];
            for(int i = 0; i < size; i++) {
                for(int j = 0; j < size; j++) {
                    // ret[i][j] = data[3-j][i] turns the shape clockwise. The horizontal bar in
                    // row 1 becomes a vertical bar in column 2.
                    ret[i][j] = blockData[size - j - 1][i];
                }
            }
            // The turned shape is kept only if it fits at the current position.
            if (this.fits(xPos, ret)) this.blockData = ret;
        }
        
        //Check that the block data at column x stays above the floor and off the ground
        boolean fits(int x, int[][] data) {
            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 4; j++) {
                    if(data[j][i] == 1 && (yPos + j >= VIEW_HEIGHT || groundBlocks[x + i][yPos + j] == 1)) {
                        return false;
                    }
                }
            }
            return true;
        }
            
        /**
         * Returns true when a filled cell sits on the last row or has a settled cell directly
         * below it.
         */
        boolean checkForGroundCollision() {
            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 4; j++) {
                	if(yPos + j + 1 >= VIEW_HEIGHT && blockData[j][i] == 1) {
                		return true;
                	}
                    else if(yPos + j + 1 <= VIEW_HEIGHT && blockData[j][i] == 1 && groundBlocks[xPos + i][yPos + j + 1] == 1) {
                        return true;
                    }
                }
            }
            return false;
        }
        
    }
    
    void copyToGround(Block bl) {
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 4; j++) {
                if(bl.blockData[j][i] == 1) {
                	// Cells beyond the grid's right or bottom edge are dropped, not stored.
                	if (bl.xPos + i < VIEW_WIDTH && bl.yPos + j < VIEW_HEIGHT) {
                		groundBlocks[bl.xPos + i][bl.yPos + j] = 1;
                	}
                }
            }
        }
    }
    
    /**
     * Scans from the bottom up and removes only the lowest full row per call. Several full rows
     * therefore clear over successive frames, each adding one point.
     */
    void rowComplete() {
        boolean rowComplete = true;
        int row = 0;
        //Iterate over whole ground array
        for(int j = VIEW_HEIGHT - 1; j > 0; j--) {
            row = j;
            rowComplete = true;
            for(int i = 0; i < VIEW_WIDTH; i++) {
                if(groundBlocks[i][j] == 0) {
                	rowComplete = false;
                }
            }
            if(rowComplete) break;
        }
        //Remove row
        if(rowComplete) {
            for(int j = row; j > 0; j--) {
                for(int i = 0; i < VIEW_WIDTH; i++) {
                	// Each row takes the contents of the row above it, so everything above the
                	// removed row drops by one.
                	groundBlocks[i][j] = groundBlocks[i][j - 1];
                }
            }
            this.score++;
        }
    }
    //Draws ground.
    void drawGround() {
        for(int i = 0; i < VIEW_WIDTH; i++) {
            for(int j = 0; j < VIEW_HEIGHT; j++) {
                if(groundBlocks[i][j] == 1) {
                	rect(i * BLOCK_SIZE, j * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);
                }
            }
        }
  }
    void clearGround() {
    	for(int i = 0; i < VIEW_WIDTH; i++) {
            for(int j = 0; j < VIEW_HEIGHT; j++) {
                groundBlocks[i][j] = 0;
            }
         }
    }
    
    /**
     * New arrays are built on every call, so no two pieces share shape data, and rotate replaces a
     * piece's array rather than editing it.
     */
    int[][] generateBlock(int type) {
            int[][] shapeBar = {{0, 0, 0, 0},
                                {1, 1, 1, 1},
                                {0, 0, 0, 0},
                                {0, 0, 0, 0}};
            int[][] shapeSquare = {{0, 0, 0, 0},
                                   {0, 1, 1, 0},
                                   {0, 1, 1, 0},
                                   {0, 0, 0, 0}};
            int[][] shapeHook = {{0, 1, 0, 0},
                                 {0, 1, 1, 1},
                                 {0, 0, 0, 0},
                                 {0, 0, 0, 0}};
            int[][] shapeZigzag = {{0, 0, 0, 0},
                                   {0, 1, 1, 0},
                                   {1, 1, 0, 0},
                                   {0, 0, 0, 0}};
            int[][] shapeT = {{0, 1, 0, 0},
                              {1, 1, 1, 0},
                              {0, 0, 0, 0},
                              {0, 0, 0, 0}};
            switch(type) {
                case 1: return shapeBar;
                case 2: return shapeSquare;
                case 3: return shapeHook;
                case 4: return shapeZigzag;
                case 5: return shapeT;
                // Any type outside 1..5 falls back to the bar.
                default: return shapeBar;
           }
       }
    /**
     * Main method, which executes the sketch that contains the main method. 
     * This is required for command-line execution.
     *
     * @param _args main parameters
     */
    public static void main(String[] _args) {
        // PApplet.main starts the sketch by its fully qualified class name.
        PApplet.main(new String[] {tetris.Tetris.class.getName()});
    }

}
