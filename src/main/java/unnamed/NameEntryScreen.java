/*
 * Runs a blocking on-screen keyboard that lets the player edit a name and returns the result.
 * enterName lays out a grid built from the rows of GameAssets.charRows, draws everything into the
 * shared buffer graphics, and then polls screen.pendingKey in a yield loop. Cursor moves,
 * backspace and key presses redraw only the part they change, then call refresh to push the buffer
 * to the display. All state is static and shared between calls, and enterName sets it up again
 * each time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen {
    private static GameScreen screen;
    private static int row;
    private static int column;
    /**
     * Each string is one keyboard row, but layout and cursor wrapping use the length of row 0 for
     * every row.
     */
    private static String[] keyRows = GameAssets.charRows;
    private static String text;
    /**
     * These are layout defaults; enterName recomputes gridX, gridY, titleX and titleWidth on every
     * call, while key size and title position stay fixed.
     */
    private static int gridX = 20;
    private static int gridY = 20;
    private static int keyHeight = 12;
    private static int keyWidth = 12;
    private static int titleX = 10;
    private static int titleY = 5;
    private static int titleWidth = 100;
    private static int titleHeight = 15;
    private static int titleColor;

    /**
     * Blocks until the player confirms, with either the '{' key or action 7, and returns the
     * edited text. The mode and thread parameters are not read here.
     */
    public static final String enterName(GameScreen gameScreen, int mode, String initialText, Thread thread, int color) {
        // Centres the grid on (64, 64): with 10 keys of width 12 per row, gridX = 64 - 120 / 2 =
        // 4.
        gridX = 64 - ((keyRows[0].length() * keyWidth) / 2);
        gridY = 64 - ((keyRows.length * keyHeight) / 2);
        titleX = gridX;
        titleWidth = keyRows[0].length() * keyWidth;

        titleColor = color;
        screen = gameScreen;
        text = initialText;
        Graphics graphics = GameScreen.getBufferGraphics();
        // The cursor starts at row 4, column 6, so charRows needs at least five rows of at least
        // seven characters or the first draw fails in charAt.
        row = 4;
        column = 6;
        gameScreen.fillBackground(graphics);
        drawScreen(graphics);
        refresh();

        boolean done = false;

        while (true) {
            // Busy-waits for input; an unknown key value takes the default branch, which skips
            // resetKey and polls again.
            Thread.yield();

            int action = screen.pendingKey;
            switch (action) {
                case 2:
                case 3:
                case 1:
                case 0:
                    // Actions 0 to 3 index Piece's direction tables for the x and y steps.
                    moveCursor(Piece.DIR_X[action], Piece.DIR_Y[action]);
                    break;
                case 4:
                    // '{' confirms the name, '}' deletes the last character
                    char key;
                    if ((key = keyRows[row].charAt(column)) == '{') {
                        done = true;
                    } else if (key == '}') {
                        backspace();
                    } else if ((text.length() + 1) * TextRenderer.getCharWidth() <= titleWidth) {
                        text = text.concat(String.valueOf(key));
                        drawTitle(GameScreen.getBufferGraphics());
                        refresh();
                    }
                    break;
                case 7:
                    done = true;
                    break;
                case 8:
                    backspace();
                    break;
                default:
                    continue;
            }

            // Clearing the key after handling it stops the same press from being handled again on
            // the next pass.
            screen.resetKey();
            if (done) {
                return text;
            }
        }
    }

    private static void backspace() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            drawTitle(GameScreen.getBufferGraphics());
            refresh();
        }
    }

    private static void moveCursor(int dx, int dy) {
        // Redrawing the key under the old position paints over its cursor outline before the
        // cursor moves.
        drawKey(GameScreen.getBufferGraphics(), row, column);
        // Adding the length first keeps the sum non-negative for a step of -1, so column 0 wraps
        // to the last column: (10 + 0 - 1) % 10 = 9.
        column = (keyRows[0].length() + column + dx) % keyRows[0].length();
        row = (keyRows.length + row + dy) % keyRows.length;
        drawCursor(GameScreen.getBufferGraphics());
        refresh();
    }

    private static void drawScreen(Graphics graphics) {
        drawTitle(graphics);

        for (int keyRow = 0; keyRow < keyRows.length; ++keyRow) {
            for (int keyColumn = 0; keyColumn < keyRows[keyRow].length(); ++keyColumn) {
                drawKey(graphics, keyRow, keyColumn);
            }
        }

        // The cursor is drawn after the keys so its outline lies on top of the key fills.
        drawCursor(graphics);
        TextRenderer.drawText(graphics, "*DELETE", 0, screen.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(graphics, "#ENTER", screen.getWidth(), screen.getHeight() - 10, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawCursor(Graphics graphics) {
        graphics.setColor(16777215);
        // The outline is inset by one pixel on each side so it stays inside the key's cell.
        graphics.drawRect(column * keyWidth + gridX + 1, row * keyHeight + gridY + 1, keyWidth - 2, keyHeight - 2);
    }

    private static void drawTitle(Graphics graphics) {
        graphics.setColor(titleColor);
        graphics.fillRect(titleX, titleY, titleWidth, titleHeight);
        TextRenderer.drawText(graphics, text, titleX + titleWidth / 2, titleY + titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawKey(Graphics graphics, int keyRow, int keyColumn) {
        int x = gridX + keyColumn * keyWidth;
        int y = gridY + keyRow * keyHeight;
        graphics.setColor(5316354);
        graphics.fillRect(x, y, keyWidth, keyHeight);
        TextRenderer.drawText(graphics, String.valueOf(keyRows[keyRow].charAt(keyColumn)), x + keyWidth / 2, y + keyHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * serviceRepaints waits for the pending repaint, so the change is on screen before the input
     * loop goes on.
     */
    private static void refresh() {
        screen.repaint();
        screen.serviceRepaints();
    }
}
