/*
 * Holds one scene layer: an optional grid of tile indices, plus sprite, item and block vectors
 * that callers fill through the add methods. The tile paint draws only the cells under the clip.
 * It draws them directly or through an offscreen cache image, which is redrawn only when the
 * top-left visible cell changes. The sprite paint sorts a snapshot by y and renders the sprites
 * that meet the clip. update advances the sprites only while the layer is active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景的一个图层：可选的图块格子、精灵（按 y 排序绘制）、带脚本的物品区域和障碍。第一层还可以
 * 把屏幕附近的图块缓存在一张背景图里。
 */
public final class Layer {

    public final String name;
    public final int cellWidth, cellHeight;
    // 图层的像素大小
    public final int width, height;
    /**
     * Grid size in cells; drawCells and usesTile stop at these bounds.
     */
    private final int cols, rows;

    // 图块格子 [行][列]，值为图块图片的索引，负数为空；没有格子时为 null
    private short[][] cells;

    public final Vector sprites = new Vector();
    public final Vector items = new Vector();
    public final Vector blocks = new Vector();

    private boolean active = true;

    // 背景缓存：是否启用、缓存图，以及缓存图左上角的格子
    private boolean cacheEnabled;
    private Image cache;
    /**
     * A cacheCol of -1 never equals a computed column, so it forces the next cached paint to
     * redraw.
     */
    private int cacheCol = -1, cacheRow;

    public Layer(short[][] cells, short cols, short rows, short cellWidth, short cellHeight, String name,
            int pixelFormat, boolean first) {
        this(cols, rows, cellWidth, cellHeight, name, pixelFormat, first);
        this.cells = cells;
    }

    public Layer(short cols, short rows, short cellWidth, short cellHeight, String name, int pixelFormat,
            boolean first) {
        this.cols = cols;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.name = name;
        // For example, 20 columns of 16-pixel cells give a width of 320.
        width = cols * cellWidth;
        height = rows * cellHeight;
    }

    public final void setCell(int col, int row, short value) {
        // The grid is indexed row first, so the arguments are swapped here; this throws when the
        // layer has no grid.
        cells[row][col] = value;
    }

    public final short[][] getCells() {
        return cells;
    }

    public final void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    public final void remove(Sprite sprite) {
        sprites.removeElement(sprite);
    }

    public final void addItem(Item item) {
        items.addElement(item);
    }

    public final void addBlock(Item block) {
        blocks.addElement(block);
    }

    /**
     * Gives the element images to the layer's sprites.
     */
    public final void loadImages(Image[] frames) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).setFrames(frames);
        }
    }

    /**
     * Whether some cell uses the tile image index.
     */
    public final boolean usesTile(int index) {
        // Testing cells inside the loop condition makes a gridless layer report false.
        for (int r = 0; cells != null && r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (cells[r][c] == index) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void update() {
        if (active) {
            // Updating a snapshot means sprites added or removed during an update do not disturb
            // this pass.
            Sprite[] list = new Sprite[sprites.size()];
            sprites.copyInto(list);
            for (int i = 0; i < list.length; i++) {
                list[i].update();
            }
        }
    }

    /**
     * Draws the tiles with the map origin at (x, y) on screen, through the background cache when
     * it is on.
     */
    public final void paint(Graphics g, Image[] tiles, int x, int y, int cx, int cy, int cw, int ch, boolean debug) {
        if (cells == null) {
            return;
        }
        // The first cell under the clip. With cx - x = 70 and 16-pixel cells, col is 4. A map
        // origin right of the clip gives a negative value, which is clamped to 0.
        int col = Math.max((cx - x) / cellWidth, 0);
        int row = Math.max((cy - y) / cellHeight, 0);
        if (cacheEnabled && cache != null) {
            // The cache image starts at cell (col, row), so it is refilled only after scrolling
            // onto another cell.
            if (col != cacheCol || row != cacheRow) {
                Graphics cg = cache.getGraphics();
                cg.setColor(0);
                cg.fillRect(0, 0, cache.getWidth(), cache.getHeight());
                // The origin is shifted so cell (col, row) lands at the cache's top-left corner;
                // the cache holds as many whole cells as fit in it.
                drawCells(cg, tiles, -col * cellWidth, -row * cellHeight, col, row, cache.getWidth() / cellWidth,
                        cache.getHeight() / cellHeight);
                cacheCol = col;
                cacheRow = row;
            }
            g.setClip(cx, cy, cw, ch);
            // The cache is placed where cell (col, row) sits on screen, so scrolling within a cell
            // needs no redraw.
            g.drawImage(cache, x + col * cellWidth, y + row * cellHeight, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setClip(cx, cy, cw, ch);
        // Two extra cells cover partly visible cells at both edges; a clip 176 pixels wide with
        // 16-pixel cells gives 13 columns.
        drawCells(g, tiles, x, y, col, row, cw / cellWidth + 2, ch / cellHeight + 2);
    }

    private void drawCells(Graphics g, Image[] tiles, int x, int y, int col, int row, int colCount, int rowCount) {
        for (int r = row; r < Math.min(row + rowCount, rows); r++) {
            for (int c = col; c < Math.min(col + colCount, cols); c++) {
                int v = cells[r][c];
                // Negative values mean an empty cell; indices past the array or with no image are
                // skipped too.
                if (v >= 0 && v < tiles.length && tiles[v] != null) {
                    g.drawImage(tiles[v], x + c * cellWidth, y + r * cellHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the sprites that show in the clip, lower ones (larger y) over upper ones.
     */
    public final void paint(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
        Sprite[] list = new Sprite[sprites.size()];
        sprites.copyInto(list);
        // Insertion sort by y keeps sprites with equal y in vector order; later sprites are drawn
        // over earlier ones.
        for (int i = 1; i < list.length; i++) {
            Sprite s = list[i];
            int j = i;
            for (; j > 0 && list[j - 1].getY() > s.getY(); j--) {
                list[j] = list[j - 1];
            }
            list[j] = s;
        }
        for (int i = 0; i < list.length; i++) {
            // The clip is turned into map coordinates by subtracting the origin before testing.
            if (list[i].intersects(0, cx - x, cy - y, cw, ch, 0)) {
                list[i].render(g, x + list[i].getX(), y + list[i].getY(), cx, cy, cw, ch);
            }
        }
    }

    // ---------------------------- 背景缓存 ----------------------------

    public final void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        // Forgets the cached position so the next paint refills the cache.
        cacheCol = -1;
    }

    public final boolean hasCache() {
        return cache != null;
    }

    /**
     * Makes a cache image of cols by rows cells.
     */
    public final void createCache(int cols, int rows) {
        setImage(Image.createImage(cols * cellWidth, rows * cellHeight));
    }

    /**
     * paint draws into this image through getGraphics, so it must be a mutable image, such as the
     * one createCache makes.
     */
    public final void setImage(Image image) {
        cache = image;
        cacheCol = -1;
    }

    public final Image getImage() {
        return cache;
    }
}
