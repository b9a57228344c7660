/*
 * Runs the Tetris sketch without a window. It gets an offscreen Java2D renderer, and the tests
 * call setup, draw and the key handlers directly, with every draw wrapped in beginDraw and
 * endDraw. Each test gets a fresh sketch. Helpers move the falling block's timer back, force a
 * chosen block into play, and read the ground grid. The tests use them to check falling, landing,
 * walls, rotation, row clearing and game over.
 */
package tetris;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;

/**
 * Plays the sketch as Processing drives it: an offscreen Java2D renderer,
 * setup(), draw() frame by frame and the key handlers.
 */
public class TetrisTest {
    /**
     * Rebuilt before every test, so grid, score and blocks never carry over between tests.
     */
    Tetris sketch;

    @BeforeEach
    void start() {
        sketch = new Tetris();
        // The renderer is not primary and is assigned to sketch.g by hand, so all drawing goes to
        // this 310 by 402 offscreen surface.
        PGraphicsJava2D g = new PGraphicsJava2D();
        g.setParent(sketch);
        g.setPrimary(false);
        g.setSize(310, 402);
        sketch.g = g;
        // setup draws, so it has to run between beginDraw and endDraw like any frame.
        g.beginDraw();
        sketch.setup();
        g.endDraw();
        // One frame puts a block in play; the tests expect bl to be set right after start.
        frame();
    }

    void frame() {
        sketch.g.beginDraw();
        sketch.draw();
        sketch.g.endDraw();
    }

    //Lets 200 ms pass for the falling block, then draws a frame.
    void tick() {
        // Moving the stored time back, instead of sleeping, keeps each tick an exact single step.
        sketch.bl.oldTime -= 200;
        frame();
    }

    void key(int keyCode, boolean down) {
        // CODED tells the handlers to read keyCode, so arrow keys reach the block.
        sketch.key = PApplet.CODED;
        sketch.keyCode = keyCode;
        sketch.keyPressed = down;
        if(down) {
            sketch.keyPressed();
        } else {
            sketch.keyReleased();
        }
    }

    //Brings a block of the given type into play, as the next block.
    Tetris.Block play(int type) {
        sketch.nextBlock = sketch.new Block(type);
        // With bl cleared, the next frame takes nextBlock as the block in play, so the returned
        // block is the one just built.
        sketch.bl = null;
        frame();
        return sketch.bl;
    }

    //Leftmost and rightmost column that the block fills.
    int[] columns(Tetris.Block b) {
        // Starting at the extremes lets the first filled cell set both ends; a block with no
        // filled cells returns them unchanged.
        int[] cols = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for(int j = 0; j < 4; j++) {
            for(int i = 0; i < 4; i++) {
                if(b.blockData[j][i] == 1) {
                    cols[0] = Math.min(cols[0], b.xPos + i);
                    cols[1] = Math.max(cols[1], b.xPos + i);
                }
            }
        }
        return cols;
    }

    /**
     * Filled cells hold 1, so the sum counts cells, and each landed block adds 4.
     */
    int groundCount() {
        int n = 0;
        for(int[] column : sketch.groundBlocks) {
            for(int cell : column) n += cell;
        }
        return n;
    }

    @Test
    void startShowsBlockInPlayAndNextInPreview() {
        assertNotNull(sketch.bl);
        assertTrue(sketch.bl.move);
        assertTrue(sketch.bl.yPos <= 1);
        assertEquals(6, sketch.bl.xPos);
        assertNotSame(sketch.bl, sketch.nextBlock);
        assertEquals(20, sketch.nextBlock.xPos);
        assertEquals(0, groundCount());
        assertEquals(0, sketch.score);
        assertFalse(sketch.gameOver);
    }

    @Test
    void blockFallsEach200msStopsOnFloorAndNextFollows() {
        Tetris.Block first = sketch.bl;
        Tetris.Block next = sketch.nextBlock;
        int y = first.yPos;
        tick();
        // One tick moves one row; the untimed frame after it must not move the block.
        assertEquals(y + 1, first.yPos);
        frame();
        assertEquals(y + 1, first.yPos);
        while(first.move) tick();
        int lowest = 0;
        for(int j = 0; j < 4; j++) {
            for(int i = 0; i < 4; i++) {
                if(first.blockData[j][i] == 1) {
                    assertEquals(1, sketch.groundBlocks[first.xPos + i][first.yPos + j]);
                    lowest = Math.max(lowest, first.yPos + j);
                }
            }
        }
        assertEquals(sketch.VIEW_HEIGHT - 1, lowest);
        assertEquals(4, groundCount());
        frame();
        assertSame(next, sketch.bl);
        assertEquals(6, next.xPos);
        assertTrue(next.move);
    }

    @Test
    void blockStopsOnThePile() {
        Tetris.Block bar = play(1);
        // Bar type 1 spans columns 6 to 9 at the start, so a cell in column 7 at row 20 stops it
        // with its row at 19.
        sketch.groundBlocks[7][20] = 1;
        while(bar.move) tick();
        assertEquals(19, bar.yPos + 1);
        for(int x = 6; x < 10; x++) {
            assertEquals(1, sketch.groundBlocks[x][19]);
        }
    }

    @Test
    void arrowKeysMoveWithinWallsRotateAndDropFast() throws InterruptedException {
        Tetris.Block hook = play(3);
        // Twenty presses push past the wall, and the leftmost filled column must hold at 0.
        for(int n = 0; n < 20; n++) key(PApplet.LEFT, true);
        assertEquals(0, columns(hook)[0]);
        for(int n = 0; n < 30; n++) key(PApplet.RIGHT, true);
        assertEquals(sketch.VIEW_WIDTH - 1, columns(hook)[1]);
        key(PApplet.LEFT, true);
        key(PApplet.LEFT, true);
        key(PApplet.UP, true);
        assertArrayEquals(new int[][] {{0, 0, 0, 0},
                                       {0, 0, 1, 1},
                                       {0, 0, 1, 0},
                                       {0, 0, 1, 0}}, hook.blockData);
        frame();
        int y = hook.yPos;
        // With DOWN held, a frame 5 ms later already drops one row; after release the next frame
        // must not.
        key(PApplet.DOWN, true);
        Thread.sleep(5);
        frame();
        assertEquals(y + 1, hook.yPos);
        key(PApplet.DOWN, false);
        Thread.sleep(5);
        frame();
        assertEquals(y + 1, hook.yPos);
        //Moves and turns stay out of the pile and above the floor
        hook = play(3);
        y = hook.yPos;
        // Cells at columns 6 and 10 in the row below block both sideways moves; the cell at column
        // 8 blocks the turn, so the shape stays as generated.
        sketch.groundBlocks[6][y + 1] = 1;
        sketch.groundBlocks[10][y + 1] = 1;
        sketch.groundBlocks[8][y + 3] = 1;
        key(PApplet.LEFT, true);
        assertEquals(6, hook.xPos);
        key(PApplet.RIGHT, true);
        assertEquals(6, hook.xPos);
        key(PApplet.UP, true);
        assertArrayEquals(sketch.generateBlock(3), hook.blockData);
        sketch.clearGround();
        while(hook.yPos < sketch.VIEW_HEIGHT - 2) tick();
        // A turn this close to the floor must not push cells below it, so the block still lands
        // with 4 cells.
        key(PApplet.UP, true);
        tick();
        assertFalse(hook.move);
        assertEquals(4, groundCount());
    }

    @Test
    void rotatingAtTheRightWallStaysInField() {
        for(int type = 1; type <= 5; type++) {
            for(int turns = 0; turns < 4; turns++) {
                Tetris.Block b = play(type);
                for(int n = 0; n < turns; n++) key(PApplet.UP, true);
                for(int n = 0; n < 30; n++) key(PApplet.RIGHT, true);
                // Each of the five types is tried in all four rotation states while pressed
                // against the right wall.
                key(PApplet.UP, true);
                assertTrue(columns(b)[1] < sketch.VIEW_WIDTH, "type " + type + ", turns " + turns);
                tick();
            }
        }
    }

    @Test
    void fullRowIsRemovedRowsAboveMoveDownScoreRises() {
        for(int x = 0; x < sketch.VIEW_WIDTH; x++) {
            sketch.groundBlocks[x][sketch.VIEW_HEIGHT - 1] = 1;
        }
        // The bottom row is full; the cells at column 3 check that each row above moves down one.
        sketch.groundBlocks[3][sketch.VIEW_HEIGHT - 2] = 1;
        sketch.groundBlocks[3][1] = 1;
        frame();
        assertEquals(1, sketch.score);
        assertEquals(1, sketch.groundBlocks[3][sketch.VIEW_HEIGHT - 1]);
        assertEquals(1, sketch.groundBlocks[3][2]);
        assertEquals(0, sketch.groundBlocks[3][1]);
        assertEquals(2, groundCount());
    }

    @Test
    void pileAtTheTopEndsGameAndAnyKeyRestarts() {
        // The last column is left empty so no row clears, and the pile reaching row 2 is what ends
        // the game.
        for(int x = 0; x < sketch.VIEW_WIDTH - 1; x++) {
            for(int y = 2; y < sketch.VIEW_HEIGHT; y++) {
                sketch.groundBlocks[x][y] = 1;
            }
        }
        sketch.score = 5;
        play(1);
        assertTrue(sketch.gameOver);
        // Any key restarts while the game is over; the next frame must show a new falling block at
        // row 0.
        sketch.key = ' ';
        sketch.keyPressed = true;
        frame();
        sketch.keyPressed = false;
        assertFalse(sketch.gameOver);
        assertEquals(0, sketch.score);
        assertEquals(0, groundCount());
        frame();
        assertTrue(sketch.bl.move);
        assertEquals(0, sketch.bl.yPos);
    }
}
