/*
 * Draws or measures an animated sprite built from parts held in GameScreen tables indexed by
 * spriteId, frame and current cell. setFrame chooses a frame and starts its timing sequence,
 * setPosition sets the origin, and render walks the cell's parts applying flip and transpose
 * flags. hitBox and bounds are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

	int spriteId;
	int flags;
	int frame;
	private int originX;
	private int originY;
	int[][] sequence;
	private static Graphics graphics;

	static int[] hitBox;
	static int[] bounds;
	private static short[][] scratch;

	public SpriteRenderer() {
		scratch = new short[1][3];
		hitBox = new int[4];
		bounds = new int[4];
		frame = -1;

		sequence = GameScreen.createFrames();
	}

	public final SpriteRenderer setFrame(int frame, int flags, boolean loop) {

		if (spriteId == -1) {
			return this;
		}

		this.frame = frame;
		this.flags = flags;

		if (frame != -1) {
			// frame is already stored at this point, so an out-of-range frame makes render return
			// without drawing.
			if (frame >= GameScreen.groupSubDelays[spriteId].length) {
				return this;
			}
			GameScreen.initSequence(sequence, GameScreen.groupSubDelays[spriteId][this.frame], 1, 1, loop);
		}
		return this;
	}

	public final void paint(Graphics graphics) {
		// The Graphics is held in a static only while render(0) runs, and is cleared afterwards.
		SpriteRenderer.graphics = graphics;
		render(0);
		SpriteRenderer.graphics = null;
	}

	public final SpriteRenderer setPosition(int x, int y) {
		originX = x;
		originY = y;
		return this;
	}

	// step: 0 draws, 1 hit-tests against hitBox, 3 stores the part rectangle in hitBox, otherwise grows bounds
	final void render(int step) {
		short cell;
		while (true) {
			if (spriteId != -1) {
				if (frame >= GameScreen.groupSubRefs[spriteId].length) {
					return;
				}
				if (frame == -1) {
					return;
				}
				// sequence[0][8] selects which entry of the frame's cell list is current.
				cell = GameScreen.groupSubRefs[spriteId][frame][sequence[0][8]];
				break;
			}
			return;
		}
		// This loop runs once: i starts at 0 and drops to -1.
		for (int i = 0; i >= 0;) {
			int count = GameScreen.groupSizes[spriteId][cell];
			for (int j = count - 1; j >= 0; j--) {
				short subId = GameScreen.groupRefs[spriteId][cell][j];
				scratch[0][0] = subId;
				scratch[0][1] = 0;
				scratch[0][2] = 0;
				for (int row = 0; row < scratch.length; row++) {
					short id = scratch[row][0];
					int packed = GameScreen.groupOffsets[spriteId][cell][j];
					// x comes from the high 16 bits, with the sign kept by the arithmetic shift,
					// and y from the low 16 bits; 0x0003FFFE gives x=3, y=-2.
					int x = (packed >> 16);
					int y = (short)packed;
					int cellPx = scratch[row][1] + x;
					int cellPy = scratch[row][2] + y;
					int cellW, cellH;
					int size = GameScreen.getImageSize(id);
					cellW = size >>> 16;
					cellH = size & 65535;
					// Flag 2 mirrors about the origin: a part at x=3 with width 10 moves to x=-13.
					if ((flags & 2) != 0) {
						cellPx = -(cellPx + cellW);
					}
					if ((flags & 1) != 0) {
						cellPy = -(cellPy + cellH);
					}
					if ((flags & 4) != 0) {
						int t = cellPx;
						cellPx = cellPy;
						cellPy = t;
						t = cellW;
						cellW = cellH;
						cellH = t;
					}
					if (step == 0) {
						// Ids below 123 are image parts; higher ids index rectColors at id-123,
						// and color -1 draws nothing.
						if (id < 123) {
							byte partFlags = GameScreen.spriteFlags[id];
							int transform = GameScreen.combineTransform(flags, partFlags);
							GameScreen part = GameScreen.getCachedImage(id);

							part.draw(graphics, originX + cellPx, originY + cellPy, transform);
						} else {
							int color = GameScreen.rectColors[id - 123];
							if (color != -1) {
								graphics.setColor(color);
								graphics.fillRect(originX + cellPx, originY + cellPy, cellW, cellH);
							}
						}
					} else if (step == 1) {
						int radius = hitBox[2];
						int cx = hitBox[0];
						int cy = hitBox[1];
						// This tests a square of half-size hitBox[2] around (hitBox[0], hitBox[1])
						// in origin-relative coordinates; the last part hit writes its id to
						// hitBox[3], which is left unchanged if nothing is hit.
						if (cx + radius >= cellPx && cx - radius < cellPx + cellW && cy + radius >= cellPy && cy - radius < cellPy + cellH) {
							hitBox[3] = id;
						}
					} else if (step == 3) {
						hitBox[0] = cellPx;
						hitBox[1] = cellPy;
						hitBox[2] = cellW;
						hitBox[3] = cellH;
					} else {
						// Bounds only grow and use absolute coordinates, so the caller must seed
						// them before this step.
						bounds[0] = originX + cellPx < bounds[0] ? originX + cellPx : bounds[0];
						bounds[2] = originX + cellPx + cellW < bounds[2] ? bounds[2] : originX + cellPx + cellW;
						bounds[1] = originY + cellPy < bounds[1] ? originY + cellPy : bounds[1];
						bounds[3] = originY + cellPy + cellH < bounds[3] ? bounds[3] : originY + cellPy + cellH;
					}
				}
			}
			i--;
		}
	}
}
