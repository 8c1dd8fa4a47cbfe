/*
 * Wraps a SpriteRenderer with an axis-aligned box measured from the sprite, for drawing and for
 * overlap tests. The constructor renders once in mode 2 to measure the whole sprite. After that,
 * updateFrame, called directly or through step, re-measures the current frame in mode 3 through
 * updateBounds whenever the frame entry or flags change. Both measurements go through static
 * arrays on SpriteRenderer, so each is reset just before rendering and read straight after. The
 * box is stored relative to x and y, which collidesWith and overlaps add in when testing.
 */
import javax.microedition.lcdui.Graphics;

public final class TileSet
{
    public SpriteRenderer renderer;
    public int x;
    public int y;
    public int centerX;
    public int centerY;
    public boolean looping;
    private int frameIndex;
    private int lastFlags;
    private boolean visible = true;
    /**
     * Box as left, top, width and height in pixels, relative to x and y; width and height also
     * back width() and height().
     */
    private int[] bounds;
    /**
     * Scratch box that each overlaps call overwrites before using.
     */
    private int[] area = new int[4];
    
    public static int[] tileIds = {
        -1, 4, 3, -1, 6, 7, 8, 11, -1, 5, -1, -1, 13, 9, 14, -1,
        -1, -1, -1, 15, 10, -1, -1, 16, 17, 18, 2, 20, 22, -1, 23, 24,
        25, 26, -1, 27, 21, -1, 28, 29, 30, -1, -1, -1, -1, -1, 12, -1,
        -1, -1, 31, -1, 34, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 38,
        -1, 39, -1, -1, 44, -1, -1, -1, 40, 41, 42, 43
    };
    
    public TileSet(final int spriteId) {
        GameScreen.loadSprite(spriteId, 0);
        this.renderer = new SpriteRenderer();
        this.renderer.spriteId = spriteId;
        this.renderer.setFrame(0, 0, false);
        this.looping = false;
        this.lastFlags = 0;
        this.frameIndex = -1;
        this.x = (this.y = 0);
        this.bounds = new int[4];
        this.renderer.setPosition(this.x, this.y);
        // The static bounds start at inverted extremes so the mode 2 render can widen them into
        // min x, min y, max x and max y of the drawn sprite.
        SpriteRenderer.bounds[0] = Integer.MAX_VALUE;
        SpriteRenderer.bounds[1] = Integer.MAX_VALUE;
        SpriteRenderer.bounds[2] = Integer.MIN_VALUE;
        SpriteRenderer.bounds[3] = Integer.MIN_VALUE;
        this.renderer.render(2);
        // Extent and midpoint come from those extremes, e.g. x running from 10 to 30 gives width
        // 20 and center 20; both are then converted to pixels.
        this.bounds[2] = SpriteRenderer.bounds[2] - SpriteRenderer.bounds[0];
        this.bounds[3] = SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1];
        this.centerX = SpriteRenderer.bounds[2] + SpriteRenderer.bounds[0] >> 1;
        this.centerY = SpriteRenderer.bounds[3] + SpriteRenderer.bounds[1] >> 1;
        this.bounds[2] = GameScreen2.cellsToPixels(this.bounds[2]);
        this.bounds[3] = GameScreen2.cellsToPixelsY(this.bounds[3]);
        this.centerX = GameScreen2.cellsToPixels(this.centerX);
        this.centerY = GameScreen2.cellsToPixelsY(this.centerY);
        // The box is centered on the converted midpoint, so width 20 around center 20 puts its
        // left edge at 10.
        this.bounds[0] = this.centerX - (this.bounds[2] >> 1);
        this.bounds[1] = this.centerY - (this.bounds[3] >> 1);
    }
    
    public TileSet(final TileSet other) {
        // Only the sprite id is copied; position, frame, flags and visibility start fresh.
        this(other.renderer.spriteId);
    }
    
    public final void updateFrame(final int elapsed, final boolean measure) {
        // Frame -1 means no animation is set, so the sequence is left as it is.
        if (this.renderer.frame != -1) {
            GameScreen.advanceSequence(this.renderer.sequence, elapsed);
        }
        if (measure) {
            short cell = 0;
            if (this.renderer.spriteId != -1 && this.renderer.frame != -1) {
                final short[][] cells = GameScreen.groupSubRefs[this.renderer.spriteId];
                // Frame indices past the level table leave cell at 0, so the box is then treated as
                // if frame index 0 were current.
                if (this.renderer.frame < cells.length) {
                    // The entry is picked by the current frame and by the sequence step held at
                    // sequence[0][8].
                    cell = cells[this.renderer.frame][this.renderer.sequence[0][8]];
                }
            }
            final int flags = this.renderer.flags;
            // Bounds are recomputed only when the frame entry or flags change, to avoid
            // measuring every tick.
            if (this.frameIndex != cell || this.lastFlags != flags) {
                this.updateBounds();
                this.frameIndex = cell;
                this.lastFlags = flags;
            }
        }
    }
    
    /**
     * Recomputes bounds from the current frame; if measuring leaves hitBox[3] untouched, the
     * previous bounds and center are kept.
     */
    public final void updateBounds() {
        // hitBox is static and shared by every instance, so it is reset here right before
        // render(3) fills it as left, top, width and height.
        SpriteRenderer.hitBox[0] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[1] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[2] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[3] = Integer.MAX_VALUE;
        this.renderer.render(3);
        if (SpriteRenderer.hitBox[3] != Integer.MAX_VALUE) {
            this.bounds[0] = GameScreen2.cellsToPixels(SpriteRenderer.hitBox[0]);
            this.bounds[1] = GameScreen2.cellsToPixelsY(SpriteRenderer.hitBox[1]);
            this.bounds[2] = GameScreen2.cellsToPixels(SpriteRenderer.hitBox[2]);
            this.bounds[3] = GameScreen2.cellsToPixelsY(SpriteRenderer.hitBox[3]);
            // Center is the box's left and top plus half its width and height, e.g. left 4 and
            // width 10 give centerX 9.
            this.centerX = this.bounds[0] + (this.bounds[2] >> 1);
            this.centerY = this.bounds[1] + (this.bounds[3] >> 1);
        }
    }
    
    public final void setAnimation(final int frame, final int flags, final boolean loop, final boolean force) {
        // State is reapplied when forced or anything differs, but never for frame -1; loop is
        // stored even when nothing is reapplied.
        if ((force || this.renderer.frame != frame || GameScreen.isSequenceDone(this.renderer.sequence) || flags != this.renderer.flags || this.looping != loop) && frame != -1) {
            this.renderer.setFrame(frame, flags, loop);
        }
        this.looping = loop;
    }
    
    public final void step() {
        // Measures with zero elapsed time, so the box is refreshed without advancing the
        // animation.
        this.updateFrame(0, true);
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public final void paint(final Graphics graphics, final int x, final int y) {
        if (this.visible) {
            // Draws at the given coordinates rather than at x and y; a hidden set neither moves
            // nor draws the renderer.
            this.renderer.setPosition(x, y);
            this.renderer.paint(graphics);
        }
    }
    
    public final int width() {
        return this.bounds[2];
    }
    
    public final int height() {
        return this.bounds[3];
    }
    
    /**
     * Box center in world coordinates; x 100 with centerX 12 gives 112.
     */
    public final int getScreenX() {
        return this.x + this.centerX;
    }
    
    public final int getScreenY() {
        return this.y + this.centerY;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final int boxX() {
        return this.bounds[0];
    }
    
    public final int boxY() {
        return this.bounds[1];
    }
    
    public final int boxWidth() {
        return this.bounds[2];
    }
    
    public final int boxHeight() {
        return this.bounds[3];
    }
    
    public final boolean collidesWith(final TileSet other) {
        // A box with neither a positive width nor a positive height never collides.
        if ((this.bounds[2] <= 0 && this.bounds[3] <= 0) || (other.bounds[2] <= 0 && other.bounds[3] <= 0)) {
            return false;
        }
        final int left = this.x + this.bounds[0];
        final int top = this.y + this.bounds[1];
        final int otherLeft = other.x + other.bounds[0];
        final int otherTop = other.y + other.bounds[1];
        // Edges are inclusive, so boxes that only touch count as colliding: a box at 0 with width
        // 10 meets one starting at 10.
        return left <= otherLeft + other.bounds[2] && left + this.bounds[2] >= otherLeft && top <= otherTop + other.bounds[3] && top + this.bounds[3] >= otherTop;
    }
    
    // True unless the bounds overlap the area at (x, y) widened by padX and padY on each side.
    public final boolean overlaps(final int x, final int y, final int padX, final int padY) {
        // A box with no positive extent is reported as outside the area.
        if (this.bounds[2] <= 0 && this.bounds[3] <= 0) {
            return true;
        }
        this.area[0] = -padX;
        this.area[1] = -padY;
        // The area width is the view width plus padX on both sides, e.g. view width 40 and padX 5 give a box
        // from -5 spanning 50.
        this.area[2] = Sprite.game.cellWidth + (padX << 1);
        this.area[3] = Sprite.game.cellHeight + (padY << 1);
        if (this.area[2] <= 0 && this.area[3] <= 0) {
            return true;
        }
        final int left = this.x + this.bounds[0];
        final int top = this.y + this.bounds[1];
        final int areaLeft = x + this.area[0];
        final int areaTop = y + this.area[1];
        // True when the box lies wholly left of, right of, above or below the padded area;
        // touching edges count as overlap and give false.
        return left > areaLeft + this.area[2] || left + this.bounds[2] < areaLeft || top > areaTop + this.area[3] || top + this.bounds[3] < areaTop;
    }
}
