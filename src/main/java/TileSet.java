import javax.microedition.lcdui.Graphics;

public final class TileSet
{
    public SpriteRenderer sprite;
    public int x;
    public int y;
    public int centerX;
    public int centerY;
    public boolean mirrored;
    private int frameIndex;
    private int lastSequence;
    private boolean visible = true;
    private int[] bounds;
    private int[] tmpBox = new int[4];
    
    /**
     * Lookup table indexed by some id; -1 marks an index with no mapped entry, so callers must
     * check for -1 before using a result.
     */
    public static int[] tileIds = {
        -1, 4, 3, -1, 6, 7, 8, 11, -1, 5, -1, -1, 13, 9, 14, -1,
        -1, -1, -1, 15, 10, -1, -1, 16, 17, 18, 2, 20, 22, -1, 23, 24,
        25, 26, -1, 27, 21, -1, 28, 29, 30, -1, -1, -1, -1, -1, 12, -1,
        -1, -1, 31, -1, 34, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 38,
        -1, 39, -1, -1, 44, -1, -1, -1, 40, 41, 42, 43
    };
    
    public TileSet(final int spriteId) {
        GameScreen.loadSprite(spriteId, 0);
        this.sprite = new SpriteRenderer();
        this.sprite.layer = spriteId;
        this.sprite.setFrame(0, 0, false);
        this.mirrored = false;
        this.lastSequence = 0;
        this.frameIndex = -1;
        this.x = (this.y = 0);
        this.bounds = new int[4];
        this.sprite.setPosition(this.x, this.y);
        // The shared extents start inverted (MAX for min, MIN for max) so the first measured point
        // sets both edges; they are static, so this must run right before measure(2) with no other
        // sprite measured in between.
        SpriteRenderer.bounds[0] = Integer.MAX_VALUE;
        SpriteRenderer.bounds[1] = Integer.MAX_VALUE;
        SpriteRenderer.bounds[2] = Integer.MIN_VALUE;
        SpriteRenderer.bounds[3] = Integer.MIN_VALUE;
        this.sprite.render(2);
        // Width and height come from unscaled extents and are scaled afterwards; the center is the
        // midpoint, e.g. extents 10..30 give width 20 and center 20.
        this.bounds[2] = SpriteRenderer.bounds[2] - SpriteRenderer.bounds[0];
        this.bounds[3] = SpriteRenderer.bounds[3] - SpriteRenderer.bounds[1];
        this.centerX = SpriteRenderer.bounds[2] + SpriteRenderer.bounds[0] >> 1;
        this.centerY = SpriteRenderer.bounds[3] + SpriteRenderer.bounds[1] >> 1;
        this.bounds[2] = GameScreen2.cellsToPixels(this.bounds[2]);
        this.bounds[3] = GameScreen2.cellsToPixelsY(this.bounds[3]);
        this.centerX = GameScreen2.cellsToPixels(this.centerX);
        this.centerY = GameScreen2.cellsToPixelsY(this.centerY);
        // Left and top are derived from the scaled center minus half the scaled size, so the box
        // stays centered on the sprite after scaling.
        this.bounds[0] = this.centerX - (this.bounds[2] >> 1);
        this.bounds[1] = this.centerY - (this.bounds[3] >> 1);
    }
    
    public TileSet(final TileSet spriteNode) {
        this(spriteNode.sprite.layer);
    }
    
    public final void updateFrame(final int n, final boolean b) {
        // Animation only advances when a frame is set; frame -1 means no state has been applied
        // yet.
        if (this.sprite.frame != -1) {
            GameScreen.advanceSequence(this.sprite.tileData, n);
        }
        if (b) {
            final SpriteRenderer sprite = this.sprite;
            short n2 = 0;
            if (sprite.layer != -1 && sprite.frame != -1) {
                final short[][] array = GameScreen.groupSubRefs[sprite.layer];
                final int frame = sprite.frame;
                // Frame indices past the level table leave n2 at 0, so the box is then treated as
                // if frame index 0 were current.
                if (frame < array.length) {
                    n2 = array[frame][sprite.tileData[0][8]];
                }
            }
            final int sequence = this.sprite.flags;
            // Bounds are recomputed only when the frame entry or sequence changes, to avoid
            // measuring every tick.
            if (this.frameIndex != n2 || this.lastSequence != sequence) {
                this.updateBounds();
                this.frameIndex = n2;
                this.lastSequence = sequence;
            }
        }
    }
    
    /**
     * Recomputes bounds from the current frame; if measuring leaves limits[3] untouched, the
     * previous bounds and center are kept.
     */
    public final void updateBounds() {
        final SpriteRenderer sprite = this.sprite;
        SpriteRenderer.hitBox[0] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[1] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[2] = Integer.MAX_VALUE;
        SpriteRenderer.hitBox[3] = Integer.MAX_VALUE;
        sprite.render(3);
        boolean b = false;
        if (SpriteRenderer.hitBox[3] != Integer.MAX_VALUE) {
            b = true;
        }
        if (b) {
            this.bounds[0] = GameScreen2.cellsToPixels(SpriteRenderer.hitBox[0]);
            this.bounds[1] = GameScreen2.cellsToPixelsY(SpriteRenderer.hitBox[1]);
            this.bounds[2] = GameScreen2.cellsToPixels(SpriteRenderer.hitBox[2]);
            this.bounds[3] = GameScreen2.cellsToPixelsY(SpriteRenderer.hitBox[3]);
            this.centerX = this.bounds[0] + (this.bounds[2] >> 1);
            this.centerY = this.bounds[1] + (this.bounds[3] >> 1);
        }
    }
    
    public final void setAnimation(final int frame, final int sequence, final boolean mirrored, final boolean b) {
        // State is reapplied when forced or anything differs, but never for frame -1; mirrored is
        // stored even when nothing is reapplied.
        if ((b || this.sprite.frame != frame || GameScreen.isSequenceDone(this.sprite.tileData) || sequence != this.sprite.flags || this.mirrored != mirrored) && frame != -1) {
            this.sprite.setFrame(frame, sequence, mirrored);
        }
        this.mirrored = mirrored;
    }
    
    public final void step() {
        this.updateFrame(0, true);
    }
    
    public final boolean isActive() {
        return this.visible;
    }
    
    public final void setHidden(final boolean visible) {
        this.visible = visible;
    }
    
    public final void paint(final Graphics graphics, final int n, final int n2) {
        if (this.visible) {
            this.sprite.setPosition(n, n2);
            this.sprite.paint(graphics);
        }
    }
    
    public final int width() {
        return this.bounds[2];
    }
    
    public final int height() {
        return this.bounds[3];
    }
    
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
    
    public final boolean collidesWith(final TileSet spriteNode) {
        // A node whose width and height are both non-positive never collides; one zero dimension
        // alone still allows an edge-touching hit.
        if ((this.bounds[2] <= 0 && this.bounds[3] <= 0) || (spriteNode.bounds[2] <= 0 && spriteNode.bounds[3] <= 0)) {
            return false;
        }
        final int n = this.x + this.bounds[0];
        final int n2 = this.y + this.bounds[1];
        final int n3 = spriteNode.x + spriteNode.bounds[0];
        final int n4 = spriteNode.y + spriteNode.bounds[1];
        // Comparisons are inclusive, so boxes that only share an edge count as colliding.
        return n <= n3 + spriteNode.bounds[2] && n + this.bounds[2] >= n3 && n2 <= n4 + spriteNode.bounds[3] && n2 + this.bounds[3] >= n4;
    }
    
    // True unless the bounds overlap the area at (n, n2) widened by n3 and n4 on each side.
    public final boolean overlaps(final int n, final int n2, final int n3, final int n4) {
        if (this.bounds[2] <= 0 && this.bounds[3] <= 0) {
            return true;
        }
        this.tmpBox[0] = -n3;
        this.tmpBox[1] = -n4;
        // The area width is the view width plus n3 on both sides, e.g. view width 40 and n3 5 give a box
        // from -5 spanning 50.
        this.tmpBox[2] = Sprite.game.cellWidth + (n3 << 1);
        this.tmpBox[3] = Sprite.game.cellHeight + (n4 << 1);
        // A padded area with no positive size always counts as blocked.
        if (this.tmpBox[2] <= 0 && this.tmpBox[3] <= 0) {
            return true;
        }
        final int n5 = this.x + this.bounds[0];
        final int n6 = this.y + this.bounds[1];
        final int n7 = n + this.tmpBox[0];
        final int n8 = n2 + this.tmpBox[1];
        return n5 > n7 + this.tmpBox[2] || n5 + this.bounds[2] < n7 || n6 > n8 + this.tmpBox[3] || n6 + this.bounds[3] < n8;
    }
}
