/*
 * Drives a scrolling two-layer tile board drawn with the MIDP lcdui Graphics API. Computer pieces
 * and the player step, hop, climb and fall between cells, and shots fly as pooled movers with
 * short effects, sparks and particles drawn over them. paint is the per-frame entry point: it
 * draws the background and the slot-listed tiles in view, updates and draws the pieces, the
 * player, the movers, the effects and the beam markers, then recomputes the scroll through
 * updateView. restart must run before paint, because it sizes the visible span, puts recorded and
 * released cells back and builds the slots, pieces and markers arrays that paint reads. The inner
 * Piece and Mover classes read and write the outer grids, offsets, animPhase and sceneLock
 * directly, so their changes show up in the next paint.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both grids are indexed [column][row]. A cell's pixel position is column*cellWidth and
 * row*cellHeight, and every draw subtracts offsetX and offsetY, so on-screen x is col*cellWidth -
 * offsetX.
 */
public class BoardView {
	
	/**
	 * These are command codes, not device key codes: they are queued into a piece's commands
	 * vector as decimal strings and parsed back with Integer.parseInt in Piece.update.
	 */
	private final int KEY_LEFT = 0x5000;
	private final int KEY_RIGHT = 0x6000;
	private final int KEY_UP = 0x7000;
	private final int KEY_DOWN = 0x8000;
	private final int KEY_FIRE = 0x9000;
	/**
	 * Foreground layer holding tiles, pickups, hazards and character actors; a piece moves by
	 * moving its actor reference from one cell of this array to another.
	 */
	private Actor[][] grid;
	/**
	 * Second layer, tested for ladders, for the excluded actor and for blocking a drop; pieces
	 * never move their actors through it.
	 */
	private Actor[][] overlayGrid;
	private MainCanvas host;
	/**
	 * Pixel scroll subtracted from every cell position when drawing; updateView recomputes both
	 * from the view cell, the base offsets, the look-ahead and the slide pixels.
	 */
	private int offsetX, offsetY;
	/**
	 * Top-left cell of the view; a forced updateView sets them to the player's cell minus spanCols
	 * and spanRows.
	 */
	private byte viewCol, viewRow;
	private Piece player;
	/**
	 * Cells from the view edge to the player's cell, found by restart; paint draws about
	 * 2*spanCols columns and 2*spanRows rows from viewCol and viewRow.
	 */
	private int spanCols;
	private int spanRows;
	/**
	 * Pixels by which whole-cell spans overshoot half the view, so the player's cell centre lands
	 * on the view centre.
	 */
	private int baseOffsetX, baseOffsetY;
	/**
	 * needsRefresh makes paint recentre on the player with updateView(true); scrollDirty alone
	 * only recomputes offsets with updateView(false).
	 */
	private boolean needsRefresh = false, scrollDirty = false;
	private int viewWidth, viewHeight, screenHeight, baseWidth, baseHeight;
	private Random random;
	/**
	 * Set from the pressLeft/pressRight argument and by ladder moves; while it or holding is set,
	 * the player's update re-queues lastMove each time the command queue empties.
	 */
	private boolean guardMode = false;
	private boolean playerActive = true;
	private boolean idle = false;
	/**
	 * Cells are 11 by 11 pixels; columns and rows are byte copies of the board size.
	 */
	private byte cellWidth = 11, cellHeight = 11, columns, rows;
	/**
	 * Horizontal look-ahead in pixels: scrollOffset slides 4 px per updateView between
	 * -scrollLimit and +scrollLimit when the player's facing changes.
	 */
	private int scrollLimit = 35;
	private int scrollOffset = 0;
	private int extraOffsetY = 0;
	/**
	 * Slide offset of the view during player transport phases 2 to 4; both are added into offsetX
	 * and offsetY.
	 */
	private int pixelY, pixelX;
	/**
	 * -1 when the look-ahead is at rest, 1 while scrollOffset slides down to -scrollLimit, 2 while
	 * it slides up to +scrollLimit.
	 */
	private int scrollDir = -1;
	/**
	 * Value of the player's state property 10 last seen by updateView; a change between 0 and 1
	 * starts a look-ahead slide.
	 */
	private int lastAttr;
	/**
	 * -1 in normal play; 0 to 4 run the player's transport sequence. Input and damage are ignored
	 * unless it is -1.
	 */
	private int animPhase = -1;
	/**
	 * Alternating entries: an Actor and then its byte[2] column and row, added by recordSlot when
	 * a pickup, hazard or ammo pack is removed; restart puts each back.
	 */
	private Vector pendingEntries;
	/**
	 * Read two entries per update by a hopping piece (pathIndex += 2); each value minus
	 * climbOffset becomes the piece's offsetY.
	 */
	byte[] hopTable = {
			0, 3, 5, 8, 10, 11, 13, 14, 15, 17, 18, 19, 19, 20, 21, 21, 21, 21, 20, 19, 19, 18, 17, 15, 14, 12, 10, 8, 6, 4, 1,
	};
	
	/**
	 * A MODE_SWEEP piece picks this or longTrack at random in its constructor; the choice also
	 * sets how close the player must be (2 or 4 columns) before chooseMove queues a hop.
	 */
	byte[] shortTrack = {
			0, 1, 1, 2, 3, 4, 4, 5, 6, 6, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 9, 9, 9, 8, 8, 8, 8, 7, 7, 6,
			6, 5, 4, 3, 3, 2, 1, 1, 0
	};
	
	byte[] longTrack = {
			0, 1, 3, 5, 7, 8, 10, 11, 12, 14, 15, 16, 17, 19, 19, 21, 21, 23, 23, 24, 25, 25, 26, 27, 28, 28, 29, 29, 30, 30, 30,
			31, 31, 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29, 28, 28, 28, 27, 26, 25, 25, 23, 23, 22, 21, 20, 19, 18, 17, 15,
			14, 14, 12, 11, 10, 8, 7, 5, 3, 1, 0
	};
	/**
	 * Player state saved at the start of transport, or the next state at level start, and restored
	 * when the phase 4 fade ends.
	 */
	private Kind savedKind;
	/**
	 * Cell where the transport wipe is drawn and its progress; flashStep counts 0 to 23 drawn
	 * lines.
	 */
	private int flashCol = -1, flashRow = -1, flashStep = 0;
	/**
	 * Destination cell taken from the anchor under the player; a target of -99,-99 ends transport
	 * with host.beginBonus instead of a move.
	 */
	private int targetCol, targetRow;
	/**
	 * Rows of {column, row, width in cells, height in cells, layer}, where layer 1 means grid and
	 * 2 means overlayGrid; a row whose column and row are -1 is free.
	 */
	private byte[][] slots;
	/**
	 * Non-player character pieces found by buildSlots; paint updates and draws only these.
	 */
	private Piece[] pieces;
	/**
	 * Pieces removed during play by releasePiece; restart restores each one to its home cell.
	 */
	private Vector releasedPieces;
	/**
	 * Rows of {column, row, group, turn, on flag, counter, group size, layer id} built by
	 * buildMarkers and animated by paintMarkers.
	 */
	private int[][] markers;
	/**
	 * Number of paint calls between marker turn changes.
	 */
	private int pulseInterval = 100, pulseCounter = 0, flickerCounter = 0;
	private Image background;
	private int marginLeft = 0;
	private int marginRight = 0;
	private int marginTop = 0;
	private int marginBottom = 0;
	/**
	 * Set when transport reaches the -99,-99 target; the player is not drawn while it is set, and
	 * restart clears it.
	 */
	private boolean exitReady = false;
	private int hitCount = 0;
	private Actor overlayActor;
	/**
	 * Overlay actor treated as empty space by tryDrop and skipped by buildSlots.
	 */
	private Actor excludedActor;
	/**
	 * Set when the player piece is destroyed or its reload delay ends; while set, only KIND_25
	 * pieces update and paintPlayer plays the death sequence.
	 */
	private boolean sceneLock = false;
	private int deathPhase = 0, deathOffset = 0, deathTick = 0;
	/**
	 * Rows of {x step, state, shape index, step index, direction, colour choice, size}; a state of
	 * -1 is free and -100 is finished but held until its effect ends.
	 */
	private int[][] sparks;
	private byte[][] sparkShapes = {
			{ 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0 },
			{ 0, 1, 1, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 4, 4, 3, 3, 3, 2, 1, 1 },
			{ 0, 1, 1, 3, 3, 3, 4, 5, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 6, 6 },
			{ 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5 },
			{ 0, 2, 4, 6, 7, 8, 9, 10, 10, 10, 10, 10, 10, 8, 8, 6, 5, 3, 1, 0, -1 },
			{ 0, 2, 3, 6, 7, 8, 9, 10, 10, 11, 12, 12, 12, 12, 11, 11, 10, 10, 8, 8, 6 }, };
	/**
	 * Rows of ten bytes per particle: x, width of travel, base y, direction, narrowing, rising
	 * flag, left bound, rise, red tint and size.
	 */
	private byte[][] particles;
	/**
	 * Fixed set of poolSize movers: spawnMover moves one to activeMovers and releaseMover moves it
	 * back, so at most poolSize shots fly at once.
	 */
	private Vector moverPool;
	private Vector activeMovers;
	final int poolSize;
	/**
	 * Rows of {column, row, frame, type, fade timer, rise}; column -1 marks a free row and
	 * activeEffects counts the used ones.
	 */
	private byte[][] effects;
	private byte activeEffects = 0;
	private int bgStepX, bgY1, bgY2;
	/**
	 * Column distance at or beyond which wandering and sweeping pieces stop reacting to the
	 * player.
	 */
	private int wanderRange = 8;

	/**
	 * Constructs the board view with the given dimensions.
	 * 
	 * @param columns The number of columns.
	 * @param rows    The number of rows.
	 * @param host    The MainCanvas instance.
	 * @param width   The view width.
	 * @param height  The view height.
	 */
	public BoardView(int columns, int rows, MainCanvas host, int width, int height) {
		// Kept as bytes for the loops in buildSlots, buildMarkers and release, while the arrays
		// below are sized from the int arguments.
		this.columns = (byte) columns;
		this.rows = (byte) rows;
		this.host = host;

		bgStepX = 0;
		bgY1 = 0;
		bgY2 = 0;
		// A MODE_STATIC piece with no actor yet; placePlayer attaches the player's actor later.
		this.player = new Piece();
		grid = new Actor[columns][rows];
		overlayGrid = new Actor[columns][rows];

		viewWidth = width;
		screenHeight = height;
		baseWidth = width;
		baseHeight = height;
		pendingEntries = new Vector();
		releasedPieces = new Vector();
		random = new Random();

		// Twenty movers are allocated once here and reused, so firing never allocates.
		poolSize = 20;
		moverPool = new Vector(poolSize);
		activeMovers = new Vector();
		effects = new byte[5][6];
		for (int i = 0; i < poolSize; i++) {
			Mover mover = new Mover();
			moverPool.addElement(mover);
		}

		// Column 0 set to -1 marks every effect row free for addEffect.
		for (int i = 0; i < effects.length; i++) {
			effects[i][0] = -1;
		}

		// Only column 1 is tested for a free spark, but both start at -1.
		sparks = new int[10][7];
		for (int i = 0; i < sparks.length; i++) {
			sparks[i][0] = -1;
			sparks[i][1] = -1;
		}

		particles = new byte[15][10];
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = -1;
		}
		// The actor built on level 41 fills the blocks beside chase pieces and is ignored by
		// shots; without that level it stays null.
		LevelData layer = host.getLevelManager().getLevel(41);
		if (layer != null) {
			overlayActor = new Actor(0, layer, null);
		}
	}

	/**
	 * Sets the viewport scroll limits and parameters.
	 * 
	 * @param bgStepX         The horizontal background step.
	 * @param bgY1            The first background Y offset.
	 * @param bgY2            The second background Y offset.
	 * @param scrollLimit     The maximum horizontal scroll limit.
	 * @param extraOffsetY    The extra vertical offset.
	 * @param wanderRange     The wander range limit.
	 */
	public void setViewport(int bgStepX, int bgY1, int bgY2, int scrollLimit, int extraOffsetY, int wanderRange) {
		this.bgStepX = bgStepX;
		this.bgY1 = bgY1;
		this.bgY2 = bgY2;
		this.scrollLimit = scrollLimit;
		this.extraOffsetY = extraOffsetY;
		this.wanderRange = wanderRange;
	}

	/**
	 * Sets the background image for the grid.
	 * 
	 * @param img The background image.
	 */
	public void setBackground(Image img) {
		this.background = img;
	}

	/**
	 * Returns the background image.
	 * 
	 * @return The background Image instance.
	 */
	public Image getBackground() {
		return background;
	}

	/**
	 * Checks if the view is currently in an idle state.
	 * 
	 * @return true if idle, else false.
	 */
	public boolean isIdle() {
		return idle;
	}

	public void setPulseInterval(int interval) {
		this.pulseInterval = interval;
	}

	/**
	 * Sets left and right margins for view layout.
	 * 
	 * @param left  The left margin in pixels.
	 * @param right The right margin in pixels.
	 */
	public void setHorizontalMargins(int left, int right) {
		this.marginLeft = left;
		this.marginRight = right;
		// Example: a base width of 240 with margins 10 and 10 leaves a 220 px view.
		viewWidth = baseWidth - left - right;
	}

	/**
	 * Sets top and bottom margins for vertical padding.
	 * 
	 * @param top    The top margin.
	 * @param bottom The bottom margin.
	 */
	public void setVerticalMargins(int top, int bottom) {
		this.marginTop = top;
		this.marginBottom = bottom;
		screenHeight = baseHeight - top - bottom;
	}

	/**
	 * Gets the player's actor cell.
	 * 
	 * @return The player's Actor instance.
	 */
	public Actor getPlayerCell() {
		return player.getActor();
	}

	public Piece getPlayer() {
		return player;
	}

	/**
	 * Paints the grid components with the given graphics and layout.
	 * 
	 * @param g      The Graphics context.
	 * @param margin The height in pixels taken off the bottom of the view.
	 */
	public void paint(Graphics g, int margin) {
		try {

			// Recomputed each call, so the margin taken off the bottom can change per frame.
			this.viewHeight = screenHeight - margin;
			int shiftX = 0;
			int shiftY = 0;

			// Translating makes all drawing below relative to the top-left margin; the reverse
			// translate sits after the try, so it runs even when an exception is caught.
			g.translate(marginLeft, marginTop);

			g.setClip(0, 0, viewWidth, viewHeight);

			// The background is drawn four times at two x and two y positions to tile the view.
			g.drawImage(this.background, 0, bgY1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.background, bgStepX, bgY1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.background, 0, bgY2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.background, bgStepX, bgY2, Graphics.TOP | Graphics.LEFT);

			// Visible columns run from one left of viewCol to 2*spanCols past it, shifted by whole
			// cells of look-ahead. Example: viewCol 5, spanCols 10, scrollOffset 35 gives 35/11 =
			// 3, so columns 7 to 28.
			int colStart = viewCol - 1 + (scrollOffset / cellWidth);
			int colEnd = viewCol + 2 * spanCols + (scrollOffset / cellWidth);

			int rowStart = viewRow;
			int rowEnd = viewRow + 2 * spanRows;

			// During transport phases 2 and 3 the slide pixels shift the visible range too.
			if (animPhase > 1 && animPhase < 4) {
				colStart = viewCol - 1 + ((scrollOffset + pixelX) / cellWidth);
				colEnd = viewCol + 2 * spanCols + ((scrollOffset + pixelX) / cellWidth);

				rowStart = viewRow + (pixelY / cellHeight);
				rowEnd = viewRow + 2 * spanRows + (pixelY / cellHeight);
			}

			// While the look-ahead is short of +scrollLimit, two extra columns are drawn on the
			// right.
			if (scrollOffset != scrollLimit) {
				colEnd = colEnd + 2;
			}

			// slots can hold more rows than are filled; free rows have column and row -1 and are
			// skipped.
			int slotCount = slots.length;
			Actor actor = null;
			for (int i = 0; i < slotCount; i++) {
				byte col = slots[i][0];
				byte row = slots[i][1];
				if (col != -1 & row != -1) {
					if (slots[i][4] == 1) {
						actor = grid[col][row];
					} else if (slots[i][4] == 2) {
						actor = overlayGrid[col][row];
					}

					// An actor is drawn when its top-left cell is in range, or when it spans
					// several cells and its bottom-right cell is. Example: a 3-wide actor at
					// column 4 with colStart 5 is still drawn because column 6 is in range.
					if (col >= colStart && col <= colEnd && row >= rowStart && row <= rowEnd) {
						// Hazards and pickup tiles advance their animation only while they are
						// drawn.
						if (actor.getLevel().isHazard() || (actor.isTile() && actor.getLevel().isPickup())) {
							actor.advanceFrame();
						}

						actor.render(col * cellWidth - offsetX + shiftX, row * cellHeight - offsetY - shiftY, g, viewWidth, viewHeight, 1);
					} else if ((slots[i][2] > 1 || slots[i][3] > 1) && col + slots[i][2] - 1 >= colStart && col + slots[i][2] - 1 <= colEnd
							&& row + slots[i][3] - 1 >= rowStart && row + slots[i][3] - 1 <= rowEnd) {
						if (actor.getLevel().isHazard() || (actor.isTile() && actor.getLevel().isPickup())) {
							actor.advanceFrame();
						}
						actor.render(col * cellWidth - offsetX + shiftX, row * cellHeight - offsetY - shiftY, g, viewWidth, viewHeight, 1);
					}
				}
			}

			// Pieces near the view (one cell of margin) update only while playerActive; MODE_HOP
			// pieces update wherever they are.
			final int pieceCount = pieces.length;
			for (int i = 0; i < pieceCount; i++) {
				Piece piece = pieces[i];
				if (piece.isActive()) {
					int col = piece.getX();
					int row = piece.getY();
					// Under sceneLock only pieces in KIND_25 keep updating, so their destroy
					// animation can finish.
					if ((playerActive && col >= colStart - 1 && col <= colEnd + 1 && row >= rowStart - 1 && row <= rowEnd + 1) || piece.getMode() == Piece.MODE_HOP) {
						if (!sceneLock) {
							piece.update();
						} else {
							if (piece.getKind().equals(Kind.KIND_25)) {
								piece.update();
							}
						}
						// The position is read again because update may have moved the piece to
						// another cell.
						col = piece.getX();
						row = piece.getY();
					}

					if (col >= colStart && col <= colEnd && row >= rowStart && row <= rowEnd) {
						piece.getActor().render(col * cellWidth - offsetX + piece.getOffsetX(), row * cellHeight - offsetY - piece.getOffsetY(), g, viewWidth, viewHeight, 1);
					} else if (col >= colStart - 1 && col <= colEnd + 1 && row >= rowStart - 1 && row <= rowEnd + 1) {
						// Pieces just outside the view only get their screen position set;
						// buildSlots parks every piece at -99,-99 and tryAction refuses to fire
						// from there, so a piece can shoot only after coming within this margin.
						piece.getActor().setPos(col * cellWidth - offsetX + piece.getOffsetX(), row * cellHeight - offsetY - piece.getOffsetY());
					}
				}
			}

			if (!sceneLock) {
				if (playerActive) {
					this.player.update();
				}

				if (!exitReady) {
					this.paintPlayer(g);
				}

				// Movers advance twice per frame, so a shot moves 8 px per paint; canSpawn is
				// false only when every mover is pooled and no effect is active.
				if (this.canSpawn()) {
					this.updateMovers();
					this.updateMovers();
					this.paintEffects(g);
				}

				// paintPlayer and paintEffects narrow the clip, so it is reset before the beams
				// are drawn.
				g.setClip(0, 0, viewWidth, viewHeight);

				paintMarkers(g, colStart, colEnd, rowStart, rowEnd);
			} else {
				// Under sceneLock the player is not updated and markers are not drawn, but the
				// death sequence and flying shots continue.
				if (!exitReady) {
					this.paintPlayer(g);
				}

				if (this.canSpawn()) {
					this.updateMovers();
					this.updateMovers();
					this.paintEffects(g);
				}
			}

			// A forced recentre happens whenever a piece asked for it or the look-ahead is still
			// sliding; scrollDirty alone only recomputes offsets.
			if ((!needsRefresh && scrollDir == -1)) {
				if (scrollDirty) {
					updateView(false);
					this.scrollDirty = false;
				}
			} else {
				updateView(true);
				needsRefresh = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.translate(-marginLeft, -marginTop);
	}

	private void paintPlayer(Graphics g) {

		if (!sceneLock) {
			// Phase -1 is normal drawing at the player's cell plus its step offsets.
			if (this.animPhase == -1) {
				player.getActor().render(player.getX() * cellWidth - offsetX + player.getOffsetX(), player.getY() * cellHeight - offsetY - player.getOffsetY(), g, viewWidth,
						viewHeight, 1);
			} else if (this.animPhase == 1) {
				int compX = flashCol * cellWidth - offsetX;
				int compY = flashRow * cellHeight - offsetY - cellHeight;

				g.setClip(compX, compY + flashStep, 24, 23 - flashStep);

				if (flashStep < 23) {
					this.player.getActor().render(compX + cellWidth / 2, player.getY() * cellHeight - offsetY, g, 0, Kind.KIND_28, this.viewWidth, this.viewHeight, 2);

					g.setColor(0xffffff);
					g.drawLine(compX, compY + flashStep, compX + 22, compY + flashStep);
				}

				// After 24 frames (steps 0 to 23, the last drawing nothing) the sequence moves to
				// phase 2; phases 0, 2 and 3 draw no player here.
				flashStep++;
				if (flashStep > 23) {
					this.animPhase = 2;
				}
			} else if (this.animPhase == 4) {
				this.player.getActor().render(player.getX() * cellWidth - offsetX + player.getOffsetX(), player.getY() * cellHeight - offsetY - player.getOffsetY(), g, viewWidth,
						viewHeight, 1);
			}
		} else {
			// The death sequence lowers the clip top one pixel every second frame, hiding the
			// sprite from the top while particles rise. Example: a 22 px frame takes 44 frames
			// before deathPhase advances.
			if (deathPhase == 0) {
				SpriteFrame frame = player.getActor().getCurrentFrame();
				g.setClip(player.getX() * cellWidth - offsetX + player.getOffsetX() - 7, player.getY() * cellHeight - offsetY - player.getOffsetY() + deathOffset - cellHeight,
						frame.getWidth(), frame.getHeight() - deathOffset);
				player.getActor().render(player.getX() * cellWidth - offsetX + player.getOffsetX(), player.getY() * cellHeight - offsetY - player.getOffsetY(), g, viewWidth,
						viewHeight, 2);
				paintParticles(g, player.getX() * cellWidth - offsetX + player.getOffsetX(), frame.getWidth(),
						player.getY() * cellHeight - offsetY - player.getOffsetY() + deathOffset - cellHeight);

				// deathTick counts 1, 2 and then resets, so deathOffset grows on every second
				// call.
				deathTick++;
				if (deathTick > 1) {
					deathOffset++;
					deathTick = 0;
				}

				if (deathOffset >= frame.getHeight()) {
					deathOffset = 0;
					deathPhase++;
				}
			} else {
				// The call after the sequence ends clears sceneLock and deathPhase before the host
				// takes the life.
				reset();
				host.loseLife();
			}
		}
	}

	/**
	 * Paints ambient particles in the scene.
	 * 
	 * @param g      The Graphics context.
	 * @param xPos   The X position for particles.
	 * @param unused Not used.
	 * @param yPos   The Y position for particles.
	 */
	public void paintParticles(Graphics g, int xPos, int unused, int yPos) {
		final int SPREAD = 3;
		final int RANGE = 32;
		// Particles spawn within RANGE (32) pixels to the right of a point 5 px left of the
		// player.
		xPos = xPos - 5;

		g.setClip(0, 0, this.viewWidth, this.viewHeight);

		// Every free row is refilled on each call, so all fifteen particles stay in use while the
		// death sequence runs.
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][0] == -1) {
				particles[i][0] = (byte) (xPos + randomInt(RANGE));
				particles[i][1] = (byte) RANGE;

				// randomInt(1) returns 0 or 1, so the base y lies up to 5 px above or below yPos.
				if (randomInt(1) == 0) {
					particles[i][2] = (byte) (yPos - randomInt(5));
				} else {
					particles[i][2] = (byte) (yPos + randomInt(5));
				}

				particles[i][3] = (byte) randomInt(1);
				particles[i][4] = 0;
				particles[i][5] = 0;
				particles[i][6] = (byte) xPos;
				particles[i][7] = 0;
				particles[i][8] = (byte) randomInt(100);
				particles[i][9] = (byte) (randomInt(1) + 1);
			} else {
				int rnd = randomInt(30);

				// The red component is 150 plus 0..100, so it ranges from 150 to 250.
				g.setColor(particles[i][8] + 150, 255, 255);
				g.fillRect(particles[i][0], particles[i][2] - particles[i][7], particles[i][9], particles[i][9]);

				// Each frame a drifting particle has a 1 in 31 chance of starting to rise; once
				// risen it climbs 2 px per frame toward the middle of its range and is freed after
				// 15 frames, at 30 px.
				if (rnd == 0 || particles[i][5] == 1) {
					// Launch particle upward
					particles[i][7] = (byte) (particles[i][7] + 2);
					particles[i][5] = 1;

					// Move toward center
					int center = particles[i][6] + particles[i][4] + RANGE / 2;

					if (particles[i][0] >= center) {
						particles[i][0]--;
					} else {
						particles[i][0]++;
					}

					if (particles[i][7] >= 30) {
						particles[i][0] = -1;
					}
				} else {
					// A drifting particle bounces between its left bound plus the narrowing and
					// its left bound plus the range minus the narrowing, and each bounce narrows
					// the span by one pixel.
					if (particles[i][3] == 0) {
						particles[i][0]++;
						if (particles[i][0] >= particles[i][6] + (particles[i][1] - particles[i][4])) {
							particles[i][3] = 1;
							particles[i][4]++;
						}
					} else {
						particles[i][0]--;
						if (particles[i][0] <= particles[i][6] + particles[i][4]) {
							particles[i][3] = 0;
							particles[i][4]++;
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the scene lock and death phase state.
	 */
	public void reset() {
		deathPhase = 0;
		sceneLock = false;
	}

	/**
	 * Clears all particles.
	 */
	public void clearParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = -1;
		}
	}

	/**
	 * Type 0 is a marker beam impact and type 1 a destroy effect; offsetY lifts the sparks and,
	 * for type 1, dims them.
	 */
	private void paintSparks(int x, int y, int offsetY, Graphics g, boolean alert, int type) {
		// Start one new spark in the first free slot
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i][1] == -1) {
				sparks[i][0] = 0;
				sparks[i][1] = 0;
				// randomInt(length - 1) returns 0 to 5, so any of the six shapes can be picked.
				sparks[i][2] = randomInt(sparkShapes.length - 1);
				sparks[i][3] = 0;
				sparks[i][4] = randomInt(1);
				sparks[i][5] = randomInt(1);

				if (type == 1) {
					sparks[i][6] = randomInt(2) + 1;
				} else {
					sparks[i][6] = randomInt(1) + 1;
				}

				break;
			}
		}

		// Each live spark moves one x step per call but is drawn at half that, so it drifts one
		// pixel every two frames.
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i][1] != -1) {
				if (sparks[i][4] == 0) {
					sparks[i][0]++;
				} else {
					sparks[i][0]--;
				}
				sparks[i][3]++;

				// Finished type 1 sparks are parked at -100 rather than freed, so a destroy effect
				// makes at most ten sparks until paintEffects frees them all.
				if (sparks[i][3] > sparkShapes[sparks[i][2]].length - 1) {
					if (type != 1) {
						sparks[i][1] = -1;
					} else {
						sparks[i][1] = -100;
					}
				} else {
					if (alert) {
						g.setColor(0xff0000);
					} else {
						// Type 1 sparks are grey at 255 minus offsetY, so they darken as the
						// effect rises.
						if (type == 1) {
							g.setColor(255 - offsetY, 255 - offsetY, 255 - offsetY);
						} else {
							if (sparks[i][5] == 0) {
								g.setColor(0x00ff00);
							} else {
								g.setColor(0xffffff);
							}
						}
					}

					// The height comes from the spark's shape table at its current step, drawn
					// above y. Example: shape row 4 has 21 entries, so its sparks draw for 20
					// frames.
					g.fillRect(x + sparks[i][0] / 2, y - sparkShapes[sparks[i][2]][sparks[i][3]] - offsetY, sparks[i][6], sparks[i][6]);
				}
			}
		}
	}

	private void paintMarkers(Graphics g, int colStart, int colEnd, int rowStart, int rowEnd) {
		// Without markers nothing is drawn and the counters do not advance.
		if (markers == null || (markers != null && markers.length == 0)) {
			return;
		}

		// The counters below advance once every pulseInterval calls.
		pulseCounter++;

		if (pulseCounter >= pulseInterval) {
			pulseCounter = 0;

			// A marker is on when its group counter equals its turn digit; the counter then cycles
			// through 1 to the group size. Example: turns 1, 2 and 3 in a group of three light one
			// after another, one per interval.
			for (int i = 0; i < markers.length; i++) {
				if (markers[i][5] == markers[i][3]) {
					markers[i][4] = 1;
				} else {
					markers[i][4] = 0;
				}
				markers[i][5]++;

				if (markers[i][5] > markers[i][6]) {
					markers[i][5] = 1;
				}
			}
		}

		// Counts every paint call; it is reset only when a beam hits a character cell, giving one
		// damage tick per five frames.
		flickerCounter++;

		for (int i = 0; i < markers.length; i++) {
			if (markers[i][4] == 1) {
				int col = markers[i][0];
				int row = markers[i][1];

				// Beam length down to the first occupied cell
				int endCap = 1;
				while (grid[col][row + endCap] == null && row + endCap < rows - 1) {
					endCap++;
				}

				// The beam is drawn when either its marker cell or its end cell is in the visible
				// range.
				if ((col >= colStart && col <= colEnd && row >= rowStart && row <= rowEnd)
						|| (col >= colStart && col <= colEnd && row + endCap >= rowStart && row + endCap <= rowEnd)) {

					boolean obstructed = false;

					if (isCharacterCell(grid[col][row + endCap])) {
						obstructed = true;
						// Damage ticks every fifth frame, and only when the blocking character cell
						// is the player.
						if (flickerCounter >= 5) {
							flickerCounter = 0;
							if (grid[col][row + endCap].isPlayer()) {
								player.damage(10, true);
							}
						}
					}

					// The beam uses the marker's cell position without the piece step offsets.
					int paintX = col * cellWidth - offsetX;
					int paintY = row * cellHeight - offsetY;
					g.setColor(0xff00);

					int centerX = paintX + cellWidth / 2;

					// pulseCounter changes every frame, so the beam alternates between green and
					// white.
					if (pulseCounter % 2 == 0) {
						g.setColor(0xffffff);
					}

					// Two 1 px lines run from the bottom of the marker cell to the top of the end
					// cell.
					g.drawLine(centerX - 1, paintY + cellHeight, centerX - 1, paintY + endCap * cellHeight);
					g.drawLine(centerX, paintY + cellHeight, centerX, paintY + endCap * cellHeight);

					int sparkY = paintY + endCap * cellHeight;
					int sparkX = paintX + cellWidth / 2 - 1;

					// Sparks appear only when the impact point is strictly inside the view.
					if (sparkY > 0 && sparkY < viewHeight && sparkX > 0 && sparkX < viewWidth) {
						paintSparks(sparkX, sparkY, 0, g, obstructed, 0);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the actor at the specified grid cell.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 */
	public Actor getForegroundCell(int col, int row) {
		return grid[col][row];
	}

	/**
	 * Retrieves the overlay actor at the specified cell.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 */
	public Actor getBackgroundCell(int col, int row) {
		return overlayGrid[col][row];
	}

	/**
	 * Sets an actor at the specified cell in the grid.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 * @param actor The actor to place.
	 */
	public void setForegroundCell(int col, int row, Actor actor) {
		grid[col][row] = actor;
	}

	/**
	 * Sets an overlay actor at the specified cell.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 * @param actor The overlay actor to place.
	 */
	public void setBackgroundCell(int col, int row, Actor actor) {
		overlayGrid[col][row] = actor;
	}

	public void pressUp() {
		if (animPhase == -1) {
			player.queueUp();
		}
	}

	public void pressDown() {
		if (animPhase == -1) {
			player.queueDown();
		}
	}

	/**
	 * Starts player movement to the left.
	 */
	public void pressLeft(boolean animOnly) {
		if (animPhase == -1) {
			if (!(player.getActor().getState().equals(Kind.KIND_19) || player.getActor().getState().equals(Kind.KIND_20))) {
				guardMode = animOnly;
				player.queueLeft();
			} else {
				player.clearQueue();
				guardMode = false;
			}
		}
	}

	/**
	 * Starts player movement to the right.
	 */
	public void pressRight(boolean animOnly) {
		if (animPhase == -1) {
			if (!(player.getActor().getState().equals(Kind.KIND_19) || player.getActor().getState().equals(Kind.KIND_20))) {
				guardMode = animOnly;
				player.queueRight();
			} else {
				player.clearQueue();
				guardMode = false;
			}
		}
	}

	public void pressFire() {
		if (animPhase == -1) {
			player.tryAction();
		}
	}

	/**
	 * Stops any player movement.
	 */
	public void halt() {
		guardMode = false;
		player.clearQueue();
	}

	/**
	 * Clears the queued player commands.
	 */
	public void clearKeys() {
		player.clearQueue();
	}

	/**
	 * Places the player at given absolute column and row.
	 * 
	 * @param col The target column.
	 * @param row The target row.
	 * @param kindOrdinal  Ordinal of the player's next state.
	 */
	public void placePlayer(int col, int row, int kindOrdinal) {

		// The cell must already hold the player's actor. setPiece links the cell back to the
		// player piece.
		player.place(this.grid[col][row], col, row);
		grid[col][row].setPiece(player);
		grid[col][row].setPlayer(true);
		
		// The ordinal is turned into a Kind with findWideByOrdinal and becomes the actor's next
		// state, which enterStart saves as savedKind.
		Kind kind = Kind.findWideByOrdinal(kindOrdinal);
		
		grid[col][row].setNextState(kind);
	}

	/**
	 * Updates the view based on player position and scroll state.
	 * 
	 * @param force If true, recenters the view on the player.
	 */
	public void updateView(boolean force) {
		// A forced call puts the player cell spanCols columns and spanRows rows from the view's
		// top-left cell.
		if (force) {
			viewCol = (byte) (player.getX() - spanCols);
			viewRow = (byte) (player.getY() - spanRows);
		}

		// Property 10 is the facing used across this code: 1 pairs with leftward moves and shots,
		// 0 with rightward ones.
		int attr = player.getActor().getState().getProperty(10);
		
		// A change of facing starts a look-ahead slide, except in KIND_26 and KIND_27. Example:
		// limit 35, turning from 0 to 1 moves scrollOffset from 35 by -4 per call and clamps at
		// -35 after 18 calls.
		if ((attr == 1 || attr == 0) && attr != lastAttr 
				&& !player.getActor().getState().equals(Kind.KIND_26) && !player.getActor().getState().equals(Kind.KIND_27)) {
			
			if (lastAttr == 0) {
				scrollDir = 1;
			} else if (lastAttr == 1) {
				scrollDir = 2;
			}

			lastAttr = attr;
		}

		// Each call moves the look-ahead 4 px and stops the slide once it reaches the limit.
		if (scrollDir == 1) {
			scrollOffset = scrollOffset - 4;
			if (scrollOffset <= -scrollLimit) {
				scrollDir = -1;
				scrollOffset = -scrollLimit;
			}
		} else if (scrollDir == 2) {
			scrollOffset = scrollOffset + 4;
			if (scrollOffset >= scrollLimit) {
				scrollDir = -1;
				scrollOffset = scrollLimit;
			}
		}

		// The look-ahead, the step offset and the transport slide all feed the scroll, so the view
		// follows the player smoothly between cells.
		offsetX = cellX(viewCol, viewRow) + baseOffsetX + player.getOffsetX() + scrollOffset + pixelX;
		// The player's offsetY is subtracted because a positive piece offsetY raises the sprite on
		// screen.
		offsetY = cellY(viewCol, viewRow) + baseOffsetY - player.getOffsetY() + pixelY + extraOffsetY;
	}

	/**
	 * Resets scene state and centers player view.
	 */
	public void restart() {
		this.reset();

		this.hitCount = 0;

		spanCols = 0;
		spanRows = 0;

		// spanCols grows until half a view width is covered; the overshoot becomes baseOffsetX.
		// Example: view width 176 stops at 8 columns (93 px), so baseOffsetX is 93 - 88 = 5.
		while ((spanCols * cellHeight) + cellHeight / 2 < (viewWidth / 2)) {
			spanCols++;
			baseOffsetX = (spanCols * cellHeight) + (cellHeight / 2) - (viewWidth / 2);
		}

		int shift = player.getActor().getCurrentFrame().getHeight();

		// Half the player's frame height is added so that the sprite, not just its cell, is
		// centred vertically.
		while ((spanRows * cellWidth) + cellWidth / 2 < (screenHeight / 2) + (shift / 2)) {
			spanRows++;
			baseOffsetY = (spanRows * cellWidth) + (cellWidth / 2) - ((screenHeight / 2) + (player.getActor().getCurrentFrame().getHeight() / 2));
		}

		// enterStart at the end sets needsRefresh, so the first paint recomputes the offsets with
		// the scrollOffset chosen below.
		updateView(true);

		// The look-ahead starts already at the limit for the player's facing, so no slide runs at
		// level start.
		if (player.getActor().getState().getProperty(10) == 1) {
			scrollOffset = -scrollLimit;
			lastAttr = 1;
		} else if (player.getActor().getState().getProperty(10) == 0) {
			scrollOffset = scrollLimit;
			lastAttr = 0;
		}

		int count = pendingEntries.size() - 1;

		// Entries are stored as (actor, coordinates) pairs
		Actor actor = null;
		// The list is walked backwards two entries at a time; each pair restores a removed actor
		// to its cell.
		for (int i = count; i >= 0; i = i - 2) {
			actor = (Actor) pendingEntries.elementAt(i - 1);
			byte[] coords = (byte[]) pendingEntries.elementAt(i);
			grid[coords[0]][coords[1]] = actor;
		}

		pendingEntries.removeAllElements();

		exitReady = false;
		// Released pieces are restored to their home cells and put back in the grid.
		Enumeration e = releasedPieces.elements();
		Piece p = null;

		while (e.hasMoreElements()) {
			p = (Piece) e.nextElement();
			p.restore();
			grid[p.getX()][p.getY()] = p.getActor();
		}

		// Pieces from the previous build are also restored and parked off screen at -99,-99.
		if (pieces != null) {
			for (int i = 0; i < pieces.length; i++) {
				pieces[i].restore();
				pieces[i].getActor().setPos(-99, -99);
			}
		}

		releasedPieces.removeAllElements();

		// Slots are rebuilt only after the grid is restored, so restored cells get slots again.
		buildSlots();

		System.gc();

		buildMarkers();

		// enterStart begins the phase 4 fade-in with the state placePlayer set as next state.
		this.player.enterStart();

		host.playSound(MainCanvas.SOUND_BEEP);

		// The player blinks until its activeTimer of 20 updates runs out.
		player.getActor().setAlternating(true);

		System.gc();
	}

	public void releaseLevel() {
		// Restoring puts the player's actor back at its home cell before the movers are returned
		// to the pool.
		if (player.getActor() != null) {
			player.restore();
		}

		offsetX = 0;
		offsetY = 0;
		releaseMovers();
	}

	private void buildMarkers() {
		// A first pass counts tile cells with a layer, so the markers array can be sized exactly.
		int count = 0;
		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				if (isOccupied(grid[col][row])) {
					if (grid[col][row].hasLayer()) {
						count++;
					}
				}
			}
		}

		if (count == 0) {
			markers = null;
			return;
		}

		markers = new int[count][8];
		int i = 0;

		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				if (isOccupied(grid[col][row])) {
					if (grid[col][row].hasLayer()) {
						// A layer value of three or more digits is split into two digits of group
						// and turn plus one digit of layer id. Example: 231 gives group 2, turn 3,
						// layer id 1; 45 gives group 4, turn 5, layer id 0.
						int frameIndex = grid[col][row].getLayer();
						String frameStr = String.valueOf(frameIndex);
						int layerId = 0;
						if (frameStr.length() > 2) {
							frameIndex = Integer.parseInt(frameStr.substring(0, 2));
							layerId = Integer.parseInt(frameStr.substring(2, 3));
						}
						markers[i][0] = col;
						markers[i][1] = row;
						markers[i][2] = frameIndex / 10;
						markers[i][3] = frameIndex - (markers[i][2] * 10);
						markers[i][4] = 0;
						markers[i][5] = 1;
						markers[i][6] = 0;
						markers[i][7] = layerId;
						i++;
					}
				}
			}
		}

		// Count the markers sharing each group
		for (i = 0; i < markers.length; i++) {
			int unitId = markers[i][2];
			for (int n = 0; n < markers.length; n++) {
				if (unitId == markers[n][2]) {
					markers[i][6]++;
				}
			}
		}
	}

	/**
	 * Rebuilds the slot list and the pieces array from the grids; restart calls it after restoring
	 * cells.
	 */
	private void buildSlots() {
		int rectCount = 0;
		int pieceCount = 0;

		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				if (grid[col][row] != null) {
					// Spawned ammo packs are dropped from the grid before counting, so they get
					// neither a slot nor a restore.
					if (grid[col][row].getLevel().isAmmoPack()) {
						if (grid[col][row].isSpawned()) {
							grid[col][row] = null;
						}
					}
				}
			}
		}

		// The counting pass gives a grid slot to each parentless tile except level 41, an overlay
		// slot to each parentless overlay tile except excludedActor and level 22, and a piece to
		// each non-player character.
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (grid[x][y] != null) {
					if (!grid[x][y].hasParent() && grid[x][y].isTile()) {
						if (!grid[x][y].getLevel().equals(this.host.getLevelManager().getLevel(41))) {
							rectCount++;
						}
					} else if (isCharacterCell(grid[x][y]) && !grid[x][y].isPlayer()) {
						pieceCount++;
					}
				}

				if (overlayGrid[x][y] != null && !overlayGrid[x][y].hasParent() && overlayGrid[x][y].isTile() && !overlayGrid[x][y].equals(excludedActor)
						&& !overlayGrid[x][y].getLevel().equals(this.host.getLevelManager().getLevel(22))) {
					rectCount++;
				}
			}
		}

		// Ten spare rows leave room for drops that addSlot places during play.
		rectCount = rectCount + 10;
		// Allocated while null, or anew when the grid now holds more movable actors (drops) than
		// the array has rows. Otherwise later rebuilds reuse it until release() clears it.
		if (slots == null || slots.length < rectCount) {
			slots = new byte[rectCount][5];
		}

		// Only the first rectCount rows are marked free; the filling pass below writes into them
		// in the same order it counted.
		for (int i = 0; i < rectCount; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
		}

		// The pieces array is rebuilt on every call, and each piece is parked at -99,-99 until
		// paint sees it near the view.
		pieces = new Piece[pieceCount];
		int index = 0, count = 0;

		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (grid[x][y] != null) {
					if (!grid[x][y].hasParent() && grid[x][y].isTile()) {
						if (!grid[x][y].getLevel().equals(this.host.getLevelManager().getLevel(41))) {
							slots[count][0] = (byte) x;
							slots[count][1] = (byte) y;
							slots[count][2] = (byte) grid[x][y].getLevel().getColumns();
							slots[count][3] = (byte) grid[x][y].getLevel().getRows();
							slots[count][4] = 1;
							count++;
						}
					} else if (isCharacterCell(grid[x][y]) && !grid[x][y].isPlayer()) {
						pieces[index] = grid[x][y].getPiece();
						pieces[index].getActor().setPos(-99, -99);
						index++;
					}
				}

				if (overlayGrid[x][y] != null && !overlayGrid[x][y].hasParent() && overlayGrid[x][y].isTile() && !overlayGrid[x][y].equals(excludedActor)
						&& !overlayGrid[x][y].getLevel().equals(this.host.getLevelManager().getLevel(22))) {
					slots[count][0] = (byte) x;
					slots[count][1] = (byte) y;
					slots[count][2] = (byte) overlayGrid[x][y].getLevel().getColumns();
					slots[count][3] = (byte) overlayGrid[x][y].getLevel().getRows();
					slots[count][4] = 2;
					count++;
				}
			}
		}

		// Each chase piece fills the block beside it with the level 41 actor, which releasePiece
		// clears again.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] != null) {
				if (pieces[i].getMode() == Piece.MODE_CHASE) {
					fillSpawnColumn(pieces[i].getKind().getProperty(10), true, pieces[i].getX(), pieces[i].getY());
				}
			}
		}
	}

	/**
	 * Clearing a cell also frees its slot so paint stops drawing it.
	 */
	private void clearGridCell(int col, int row) {
		grid[col][row] = null;
		clearSlotAt(col, row);
	}

	private void clearOverlayCell(int col, int row) {
		overlayGrid[col][row] = null;
		clearSlotAt(col, row);
	}

	/**
	 * Every slot at that cell is freed, whichever layer it names.
	 */
	private void clearSlotAt(int col, int row) {
		int rects = slots.length;
		for (int i = 0; i < rects; i++) {
			if (slots[i][0] == col && slots[i][1] == row) {
				slots[i][0] = -1;
				slots[i][1] = -1;
			}
		}
	}

	/**
	 * Drops go into the first free row as grid slots; when no row is free the call does nothing.
	 */
	private void addSlot(int col, int row, int width, int height) {
		int rects = slots.length;
		for (int i = 0; i < rects; i++) {
			if (slots[i][0] == -1 && slots[i][1] == -1) {
				slots[i][0] = (byte) col;
				slots[i][1] = (byte) row;
				slots[i][2] = (byte) width;
				slots[i][3] = (byte) height;
				slots[i][4] = 1;
				break;
			}
		}
	}

	/**
	 * The destination is overwritten. Moving a cell onto itself leaves it null, so callers that
	 * may do that set the cell again afterwards.
	 */
	private void moveGridCell(int fromCol, int fromRow, int toCol, int toRow) {
		grid[toCol][toRow] = grid[fromCol][fromRow];
		grid[fromCol][fromRow] = null;
	}
	
	/**
	 * Creates a new Piece on the actor at the given cell.
	 * 
	 * @param type      The piece's behavioural mode.
	 * @param durability The piece's durability.
	 * @param col       The column.
	 * @param row       The row.
	 * @param jumpRange The extra random range of the wander decision.
	 * @param script    The piece's action script.
	 */
	public void spawnPiece(int type, int durability, int col, int row, int jumpRange, byte[] script) {
		// The piece is bound to the actor already in the cell, which must be non-null.
		Piece piece = new Piece(grid[col][row], col, row, type);
		// Hints 0 and 1 keep wandering within two columns either side of the start, and hint 4
		// widens the random wander choice.
		piece.putHint(0, col - 2);
		piece.putHint(1, col + 2);
		piece.putHint(4, jumpRange);
		piece.setScript(script);
		piece.setDurability(durability);
		piece.setSelectedFlag(true);
		// The cell's actor must exist. Linking it here is how buildSlots later finds the piece
		// through getPiece.
		grid[col][row].setPiece(piece);
	}

	/**
	 * Gets the grid's cell width.
	 * 
	 * @return The cell width in pixels.
	 */
	public int getCellWidth() {
		return cellWidth;
	}

	/**
	 * Gets the grid's cell height.
	 * 
	 * @return The cell height in pixels.
	 */
	public int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Calculates the X position for a cell.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 * @return The X position in pixels.
	 */
	public int cellX(int col, int row) {
		// Only the column is used; the row parameter is ignored, and cellY likewise ignores the
		// column.
		return col * (cellWidth);
	}

	/**
	 * Calculates the Y position for a cell.
	 * 
	 * @param col The column index.
	 * @param row The row index.
	 * @return The Y position in pixels.
	 */
	public int cellY(int col, int row) {
		return row * (cellHeight);
	}

	/**
	 * Releases resources and nullifies grid and related objects to free memory.
	 */
	public void release() {
		// Requires restart to have built pieces; afterwards the grids, host and player are null
		// and the view cannot be painted again.
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = null;
		}

		pieces = null;
		slots = null;

		this.player.dispose();
		pendingEntries.removeAllElements();
		releasedPieces.removeAllElements();

		// Every remaining actor is reset and unlinked from its piece before the grids are dropped.
		if (grid != null && overlayGrid != null) {
			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					if (grid[col][row] != null) {
						grid[col][row].reset();
						grid[col][row].setPiece(null);
					}
					grid[col][row] = null;
					if (overlayGrid[col][row] != null) {
						overlayGrid[col][row].reset();
					}

					overlayGrid[col][row] = null;
				}
			}
		}

		hopTable = null;
		shortTrack = null;
		longTrack = null;
		background = null;
		grid = null;
		overlayGrid = null;
		host = null;
		player = null;

		System.gc();

	}

	/**
	 * Stops the player's alternating display.
	 */
	public void resetPlayerCell() {
		if (player != null) {
			player.getActor().setAlternating(false);
		}
	}
	
	/**
	 * Marks the player active or inactive.
	 * 
	 * @param active If true, the player is activated.
	 */
	public void setPlayerActive(boolean active) {
		this.playerActive = active;
	}

	/**
	 * Returns a random integer between 0 and max (inclusive).
	 * 
	 * @param max The upper limit of random integer.
	 * @return A random integer between 0 and max.
	 */
	private int randomInt(int max) {
		// Math.abs of a random int modulo max+1 gives a value from 0 to max; randomInt(1) gives 0
		// or 1.
		return Math.abs(random.nextInt()) % (max + 1);
	}

	/**
	 * Returns the total hit count.
	 * 
	 * @return The hit count integer.
	 */
	public int getHitCount() {
		return hitCount;
	}

	/**
	 * Writes one actor into a 2-wide, 4-tall block: column col+1 for rows row down to row-3, and
	 * column col for rows row-1 to row-3, leaving the piece's own cell alone. clear true writes
	 * overlayActor and false writes null. The first argument is not read.
	 */
	private void fillSpawnColumn(int i, boolean clear, int col, int row) {
		Actor a = null;

		if (clear) {
			a = overlayActor;
		}

		for (int y = 0; y < 4; y++) {
			if (y > 0) {
				grid[col][row - y] = a;
			}
			grid[col + 1][row - y] = a;
		}
	}

	/**
	 * Fades the destroy effect at the piece's cell, or at its hop start when useTarget is set,
	 * then deactivates the piece and records it for restart.
	 */
	private void releasePiece(Piece piece, boolean useTarget) {
		int col = piece.getX();
		int row = piece.getY();
		if (!useTarget) {
			fadeEffect(col, row);
		} else {
			fadeEffect(piece.getTargetX(), piece.getTargetY());
		}

		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] != null) {
				if (pieces[i].equals(piece)) {
					pieces[i].setActive(false);
					releasedPieces.addElement(pieces[i]);
					
					// A chase piece also clears the block fillSpawnColumn filled beside it.
					if (pieces[i].getMode() == Piece.MODE_CHASE) {
						fillSpawnColumn(pieces[i].getKind().getProperty(10), false, col, row);
					}
				}
			}
		}

		// The cell is cleared last, after the piece has been recorded, so restart can put the
		// actor back at the piece's position.
		grid[col][row] = null;
	}

	/**
	 * True only for a non-null tile actor.
	 */
	private boolean isOccupied(Actor actor) {
		if (actor == null) {
			return false;
		}

		return actor.isTile();
	}

	private boolean isCharacterCell(Actor actor) {
		if (actor == null) {
			return false;
		}

		return actor.isCharacter();
	}

	/**
	 * Sets the overlay actor that is skipped when building slots and checking drops.
	 */
	public void setExcludedActor(Actor pa) {
		excludedActor = pa;
	}

	/**
	 * False only when every mover is back in the pool and no effect is active, which lets paint
	 * skip the mover and effect work.
	 */
	public boolean canSpawn() {
		if (moverPool.size() == poolSize) {
			if (activeEffects == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses the first free row of five; when all are busy the effect is dropped. Type 0 plays a
	 * frame animation and type 1 sparks until faded.
	 */
	public void addEffect(int col, int row, int layerId) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == -1) {
				effects[i][0] = (byte) col;
				effects[i][1] = (byte) row;
				effects[i][2] = 0;
				effects[i][3] = (byte) layerId;
				effects[i][4] = -1;
				effects[i][5] = 0;
				activeEffects++;
				break;
			}
		}
	}

	/**
	 * Nothing happens when the pool is empty or the shooter's actor has no owner actor to use as
	 * the shot.
	 */
	public void spawnMover(Piece p, Actor a) {
		if (moverPool.size() > 0) {
			if (p.getActor().getOwner() != null) {
				Mover mover = (Mover) moverPool.firstElement();
				moverPool.removeElementAt(0);
				activeMovers.addElement(mover);
				mover.start(p, a);
			}
		}
	}

	/**
	 * Starts a 30-frame countdown on the effects at that cell that are not fading yet; type 1
	 * effects keep sparking until this is called.
	 */
	public void fadeEffect(int col, int row) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == col && effects[i][1] == row && effects[i][4] == -1) {
				effects[i][4] = 30;
			}
		}
	}

	/**
	 * Called from Mover.advance, so a shot returns to the pool as soon as it leaves the view or
	 * its impact ends.
	 */
	public void releaseMover(Mover mover) {
		activeMovers.removeElement(mover);
		moverPool.addElement(mover);
	}

	public void releaseMovers() {
		Enumeration e = activeMovers.elements();
		Mover mover = null;
		while (e.hasMoreElements()) {
			mover = (Mover) e.nextElement();
			moverPool.addElement(mover);
		}

		activeMovers.removeAllElements();
	}

	/**
	 * Movers are advanced only here, and paint calls this twice per frame.
	 */
	public void updateMovers() {
		Enumeration e = activeMovers.elements();
		Mover mover = null;
		while (e.hasMoreElements()) {
			mover = (Mover) e.nextElement();
			mover.advance();
		}
	}

	/**
	 * Shots are drawn before the effects so the effects appear on top.
	 */
	public void paintEffects(Graphics g) {
		Enumeration e = activeMovers.elements();

		Mover mover = null;
		while (e.hasMoreElements()) {
			mover = (Mover) e.nextElement();
			mover.draw(g);
		}

		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] != -1) {

				// Effect positions are cell coordinates offset one cell down.
				int col = cellX(effects[i][0], effects[i][1]) - offsetX;
				int row = cellY(effects[i][0], effects[i][1]) - offsetY + cellHeight;

				// Type 0 draws the KIND_38 frames of the player's owner actor twice, the second
				// copy 8 px left and 2 px lower, and frees the row when the frame count is
				// reached.
				if (effects[i][3] == 0) {
					Actor actor = player.getActor().getOwner();

					g.setClip(col, row, cellWidth, cellHeight);
					actor.render(col, row, g, effects[i][2], Kind.KIND_38, viewWidth, viewHeight, 2);

					g.setClip(col - 8, row + 2, cellWidth, cellHeight);
					actor.render(col - 8, row + 2, g, effects[i][2], Kind.KIND_38, viewWidth, viewHeight, 2);
					effects[i][2]++;

					if (effects[i][2] >= actor.getLevel().getFrameCount(Kind.KIND_38)) {
						effects[i][0] = -1;
						effects[i][1] = -1;
						effects[i][2] = -1;
						activeEffects--;
					}
				} else if (effects[i][3] == 1) {
					g.setClip(0, 0, viewWidth, viewHeight);
					paintSparks(col, row, effects[i][5], g, false, 1);

					if (effects[i][4] > 0) {
						effects[i][4]--;
						effects[i][5] = (byte) (effects[i][5] + 2);
					}

					if (effects[i][4] == 0) {
						for (int a = 0; a < sparks.length; a++) {
							sparks[a][1] = -1;
						}
						effects[i][0] = -1;
						effects[i][1] = -1;
						effects[i][2] = -1;
						activeEffects--;
					}
				}
			}
		}
	}

	/**
	 * A shot that travels horizontally from the piece that fired it.
	 */
	public class Mover {
		/**
		 * x is a screen x; y is a board y, the shooter's screen y plus offsetY, so it is drawn at
		 * y - offsetY and stays put when the view scrolls.
		 */
		private int x;
		private int y;
		private int startY;
		private Kind direction;
		private Actor shot;
		/**
		 * -1 while the shot flies; otherwise the frames left in the impact animation before the
		 * mover returns to the pool.
		 */
		private int hitTimer = -1;
		private int frameCount = 0;
		private Piece shooter;
		private int power;
		private int shift = 0;
		private int spread = 0;
		private boolean widening = true;
		/**
		 * Powered shots pulse their two copies apart by up to 8 px.
		 */
		private final int maxSpread;
		private boolean ready;
		private int frame;
		private int tick;
		private int frameDelay;

		Mover() {
			maxSpread = 8;
			ready = true;
			frame = 0;
			tick = 0;
		}

		public Actor getShooterActor() {
			return shooter == null ? null : shooter.getActor();
		}

		public void markReady() {
			ready = true;
		}

		public void start(Piece shooter, Actor shot) {
			spread = 0;
			this.shot = shot;
			ready = true;
			// The player's shot level comes from the host, other pieces use their actor's.
			if (shooter.getActor().isPlayer()) {
				power = host.getShotLevel();
			} else {
				power = shooter.getActor().getShotLevel();
			}
			frameCount = shot.getLevel().getFrameCount(Kind.SHOT);
			direction = shooter.getKind();
			this.shooter = shooter;
			// A shot fired while facing left starts 8 px left of the shooter.
			if (direction.getProperty(10) == 1) {
				x = shooter.getActor().getPosX() - 8;
			} else {
				x = shooter.getActor().getPosX();
			}
			y = shooter.getActor().getPosY() + offsetY;
			// The start height is adjusted by the shooter level's y offset for its state pair:
			// KIND_1/KIND_2, KIND_3/KIND_4, or the jump states.
			if (!direction.equals(Kind.KIND_1) && !direction.equals(Kind.KIND_2)) {
				if (!direction.equals(Kind.KIND_3) && !direction.equals(Kind.KIND_4)) {
					if (direction.equals(Kind.JUMP_LEFT) || direction.equals(Kind.JUMP_RIGHT)) {
						y += shooter.getActor().getLevel().getYOffset(Kind.JUMP_LEFT);
					}
				} else {
					y += shooter.getActor().getLevel().getYOffset(Kind.KIND_3);
				}
			} else {
				y += shooter.getActor().getLevel().getYOffset(Kind.KIND_1);
			}
			startY = cellY(shooter.getX(), shooter.getY()) + shooter.getOffsetY();
			hitTimer = -1;
			// The shot animation advances one frame every ticks+1 advance calls.
			frameDelay = shot.getLevel().getTicks(Kind.SHOT) + 1;
			Actor owner = shooter.getActor();
			// The shooter plays a shooting state and then returns to the state it was in.
			if (owner.getState().equals(Kind.KIND_3)) {
				owner.setState(Kind.SHOOT_UP_LEFT, Kind.KIND_3);
			} else if (owner.getState().equals(Kind.KIND_4)) {
				owner.setState(Kind.SHOOT_UP_RIGHT, Kind.KIND_4);
			} else if (owner.getState().equals(Kind.KIND_2)) {
				owner.setState(Kind.SHOOT_RIGHT, Kind.KIND_2);
			} else if (owner.getState().equals(Kind.KIND_1)) {
				owner.setState(Kind.SHOOT_LEFT, Kind.KIND_1);
			}
		}

		/**
		 * Switches the mover to its KIND_38 impact frames; a null target still plays the impact,
		 * so any non-character cell stops the shot.
		 */
		private void hit(Piece target) {
			hitTimer = shot.getLevel().getFrameCount(Kind.KIND_38);
			frameCount = shot.getLevel().getFrameCount(Kind.KIND_38);
			frame = 0;
			// Damage is the shot level's damage times shot level plus one. Example: damage 10 at
			// shot level 2 deals 30.
			if (target != null) {
				int multiplier;
				if (shooter.getActor().isPlayer()) {
					multiplier = host.getShotLevel() + 1;
				} else {
					multiplier = shooter.getActor().getShotLevel() + 1;
				}
				target.damage(shot.getLevel().getDamage() * multiplier, true);
			}
		}

		private void hitBelow(int col, int row, int offset) {
			Piece target = grid[col][row + 1].getPiece();
			// Targets in KIND_3 or KIND_4 are not hit from the row above.
			if (target != null && !target.getKind().equals(Kind.KIND_3) && !target.getKind().equals(Kind.KIND_4)) {
				int height = grid[col][row + 1].getCurrentFrame().getHeight();
				// Only hit when the shot is within the part that sticks into this row
				if (height > cellHeight && offset <= height - cellHeight) {
					hit(target);
					return;
				}
			}
		}

		/**
		 * Called twice per paint; the shot moves 4 px per call.
		 */
		public void advance() {
			tick++;
			if (tick >= frameDelay) {
				tick = 0;
				frame++;
			}
			if (frame >= frameCount) {
				frame = 0;
			}
			if (hitTimer == -1) {
				if (direction.getProperty(10) == 1) {
					x -= 4;
					// A leftward shot is released once fully past the left edge, a rightward one
					// once past the view width.
					if (x < -cellWidth - 4) {
						releaseMover(this);
						return;
					}
				} else if (direction.getProperty(10) == 0) {
					x += 4;
					if (x > viewWidth) {
						releaseMover(this);
						return;
					}
				}
				// Board column of the shot's x, plus one; the row comes from the shot sprite's
				// vertical centre.
				int col = (x + offsetX) / cellWidth;
				col++;
				int row = (y + shot.getCurrentFrame().getHeight() / 2) / cellHeight;
				// Pixel height of the shot within its row, compared with the overhang of a taller
				// sprite below.
				int rowOffset = y % cellHeight;
				// Taller character sprites in the row below reach up into this row, so they are
				// checked first. The shooter's own cell is excluded.
				if (col < columns && col > 0 && row + 1 < rows && row + 1 > 0 && grid[col][row + 1] != null
						&& !grid[col][row + 1].equals(overlayActor) && grid[col][row + 1].isCharacter()
						&& (shooter.getX() != col || shooter.getY() != row + 1)) {
					// The player's shots hit any character below; other pieces' shots hit only the
					// player there.
					if (grid[col][row + 1].equals(player.getActor()) && !shooter.getActor().isPlayer()
							|| shooter.getActor().isPlayer()) {
						hitBelow(col, row, rowOffset);
					}
				} else if (col < columns && col > 0 && row < rows && row > 0 && grid[col][row] != null
						&& !grid[col][row].equals(overlayActor) && (shooter.getX() != col || shooter.getY() != row)) {
					// Any other non-empty cell in the shot's row stops it, except overlayActor and
					// the shooter's own cell.
					hit(grid[col][row].getPiece());
				}
			} else {
				// During impact the mover stays in place and returns to the pool when the timer
				// runs out.
				hitTimer--;
				if (hitTimer <= 0) {
					releaseMover(this);
				}
			}
		}

		/**
		 * The clips keep a flying shot inside the area in front of the shooter, so it appears to
		 * come out of the muzzle.
		 */
		public void draw(Graphics g) {
			int originX = shooter.getActor().getLevel().getOffsetX();
			int originY = shot.getLevel().getOffsetY();
			// An impact draws a single KIND_38 frame at the shot's position.
			if (hitTimer != -1) {
				shot.render(x, y - offsetY, g, frame, Kind.KIND_38, viewWidth, viewHeight, 1);
			} else {
				this.shift = cellY(shooter.getX(), shooter.getY()) - startY;
				int clipWidth = viewWidth;
				if (power > 0) {
					// Powered shots pulse apart vertically
					if (widening) {
						spread += 2;
						if (spread >= maxSpread) {
							widening = false;
						}
					} else {
						spread -= 2;
						if (spread <= 0) {
							widening = true;
						}
					}
					// The player always uses shot frame 0; other shooters use the frame at their
					// power.
					int frameIndex = 0;
					if (!shooter.getActor().isPlayer()) {
						frameIndex = power;
					}
					// Two copies are drawn spread above and below, and power above 1 adds a third
					// 5 px ahead. Example: spread goes 0, 2, 4, 6, 8, 6, 4, 2, 0 and repeats.
					if (direction.getProperty(10) == 1) {
						if (shooter != null) {
							// For a leftward shot the clip runs from one cell left of x to just
							// past the shooter.
							clipWidth = shooter.getActor().getPosX() - x + originX + cellWidth;
						}
						SpriteFrame sprite = shot.getLevel().getFrame(frameIndex, Kind.SHOT);
						g.setClip(x - cellWidth, y + originY - offsetY - spread, clipWidth, cellHeight + 2 * spread);
						g.clipRect(x, y - offsetY + spread, sprite.getWidth(), sprite.getHeight());
						shot.render(x, y - offsetY + spread, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						g.setClip(x - cellWidth, y + originY - offsetY - spread, clipWidth, cellHeight + 2 * spread);
						g.clipRect(x, y - offsetY - spread, sprite.getWidth(), sprite.getHeight());
						shot.render(x, y - offsetY - spread, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						if (power > 1) {
							g.setClip(x - cellWidth, y + originY - offsetY, clipWidth, cellHeight);
							g.clipRect(x - 5, y - offsetY, sprite.getWidth(), sprite.getHeight());
							shot.render(x - 5, y - offsetY, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						}
					} else {
						// For a rightward shot the clip starts two cells right of the shooter and
						// runs to the view's right edge.
						if (shooter != null) {
							clipWidth = viewWidth - (shooter.getActor().getPosX() + 2 * cellWidth + originX);
						}
						SpriteFrame sprite = shot.getLevel().getFrame(frameIndex, Kind.SHOT);
						g.setClip(shooter.getActor().getPosX() + 2 * cellWidth + originX, y + originY - offsetY - spread, clipWidth,
								cellHeight + 2 * spread);
						g.clipRect(x, y - offsetY + spread, sprite.getWidth(), sprite.getHeight());
						shot.render(x, y - offsetY + spread, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						g.setClip(shooter.getActor().getPosX() + 2 * cellWidth + originX, y + originY - offsetY - spread, clipWidth,
								cellHeight + 2 * spread);
						g.clipRect(x, y - offsetY - spread, sprite.getWidth(), sprite.getHeight());
						shot.render(x, y - offsetY - spread, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						if (power > 1) {
							g.setClip(shooter.getActor().getPosX() + 2 * cellWidth + originX, y + originY - offsetY, clipWidth,
									cellHeight);
							g.clipRect(x + 5, y - offsetY, sprite.getWidth(), sprite.getHeight());
							shot.render(x + 5, y - offsetY, g, frameIndex, Kind.SHOT, viewWidth, viewHeight, 2);
						}
					}
				} else {
					// An unpowered shot is a single copy with frame 0 inside the same muzzle clip.
					if (direction.getProperty(10) == 1) {
						if (shooter != null) {
							clipWidth = shooter.getActor().getPosX() - x + originX + cellWidth;
						}
						g.setClip(x - cellWidth, y + originY - offsetY - spread, clipWidth, cellHeight);
					} else {
						if (shooter != null) {
							clipWidth = viewWidth - (shooter.getActor().getPosX() + 2 * cellWidth + originX);
						}
						g.setClip(shooter.getActor().getPosX() + 2 * cellWidth + originX, y + originY - offsetY - spread, clipWidth,
								cellHeight);
					}
					shot.render(x, y - offsetY, g, 0, Kind.SHOT, viewWidth, viewHeight, 2);
				}
			}
		}
	}

	/**
	 * A piece that moves on the board: the player or an enemy.
	 */
	public class Piece {
		/**
		 * Pixel offsets from the piece's cell: a step starts at one cell width and counts toward
		 * 0, and a positive offsetY draws the sprite higher.
		 */
		private int offsetX, offsetY;
		private int stepDx, stepDy;
		/**
		 * homeX and homeY are where restore puts the piece back; cellX and cellY are its current
		 * cell.
		 */
		private int homeX, homeY, cellX, cellY;
		private boolean selected = false;
		private boolean selectedFlag = false;
		private boolean blocked = false;
		/**
		 * Queue of command codes as decimal strings; update takes one whenever readyForInput is
		 * true.
		 */
		private Vector commands;
		private Actor actor;
		private int lastMove;
		/**
		 * False while a step is animating; update sets it back once the offsets reach 0.
		 */
		private boolean readyForInput = true;
		private int command = -1;
		private int pathLength;
		/**
		 * The hop runs while inMotion, reading pathTable at pathIndex; climbOffset removes the
		 * height of cells already climbed or dropped.
		 */
		private int pathIndex = 0;
		private int climbOffset = 0;
		private boolean inMotion = false;
		/**
		 * ascending and sliding hold off the next cell change until the offset crosses back over
		 * zero.
		 */
		private boolean ascending = false;
		private boolean sliding = false;
		/**
		 * Cells climbed (slideCount) and dropped (pushCount) during the current hop; their
		 * difference times cellHeight is climbOffset.
		 */
		private int slideCount = 0;
		private int pushCount = 0;
		/**
		 * falling runs the drop in update; pendingStop ends it at the next zero offset; landed
		 * stops the recursive update from moving another cell in the same frame.
		 */
		private boolean falling = false;
		private boolean pendingStop = false;
		private boolean landed = false;
		
		public static final int MODE_STATIC = 0;
		public static final int MODE_WANDER = 1;
		public static final int MODE_CHASE = 2;
		public static final int MODE_SWEEP = 3;
		public static final int MODE_HOP = 4;
		
		private int tag = 0;
		private int track = 0;
		private int idleTicks = 0;
		/**
		 * Updates without a command before the idle state pair KIND_23/KIND_24 plays.
		 */
		private final int idleLimit = 150;
		private int durability = 100, maxDurability = 100;
		private boolean wantsRedraw = false;
		private int mode = -1;
		/**
		 * Keys and values are both stored as strings.
		 */
		private Hashtable hints;
		
		public static final int STEP_NONE = 0;
		public static final int STEP_LEFT = 1;
		public static final int STEP_RIGHT = 2;
		public static final int STEP_UP = 3;
		public static final int STEP_DOWN = 4;
		
		/**
		 * Makes a wandering piece's destroy run only once until restore.
		 */
		private boolean handled = false;
		/**
		 * Frames of KIND_25 left before the piece is released; -1 when idle.
		 */
		private int actionTimer = -1;
		private byte[] pathTable;
		private boolean holding = false;
		/**
		 * Countdown after reaching the top of a ladder; at 0 the piece steps up one cell.
		 */
		private int waitTimer = -1;
		private int targetOffsetY;
		private int targetOffsetX;
		private int fadeFrames;
		/**
		 * Cell where a hop started, used as the fade point when the piece is released with
		 * useTarget.
		 */
		private int targetX, targetY;
		/**
		 * Set when a sweeping piece's hop ends, so it next queues five steps away from the player.
		 */
		private boolean rushPending = false;
		/**
		 * Firing sets cooldownTicks to 1; update counts it to 4 and then back to 0, so the next
		 * shot is possible three updates later.
		 */
		private int cooldownTicks = 0, cooldownLimit = 3;
		private boolean active = true;
		/**
		 * Repeated moves to skip after a turn on the spot, so holding a direction turns before
		 * walking.
		 */
		private int skipCount = 0;
		/**
		 * Set to 3 when the host's health reaches 0; enterScene runs when it counts down.
		 */
		private int reloadTimer = -1;
		private int activeDelay = 20;
		/**
		 * Blink countdown after a move or restore; at 0 the alternating display stops.
		 */
		private int activeTimer = activeDelay;
		/**
		 * Position in the action script and the number of calls left to wait on a positive entry.
		 */
		private int scriptIndex = 0;
		private int repeatCount = -1;
		private byte[] script;

		/**
		 * Default Piece constructor.
		 */
		Piece() {
			// Uses hopTable with no hints; the player piece is created this way.
			commands = new Vector();
			pathTable = hopTable;
			pathLength = pathTable.length;
			mode = MODE_STATIC;
		}

		public void dispose() {
			pathTable = null;
			if (hints != null) {
				hints.clear();
			}
			if (commands != null) {
				commands.removeAllElements();
			}
			if (actor != null) {
				actor = null;
			}
		}

		public void activate() {
			activeTimer = activeDelay;
		}

		/**
		 * Sets the action script for the piece.
		 * 
		 * @param step The script array.
		 */
		public void setScript(byte[] step) {
			this.script = step;
		}

		Piece(Actor actor, int col, int row, int type) {
			this();
			place(actor, col, row);
			mode = type;
			hints = new Hashtable();
			// Only sweeping pieces pick one of the two tracks at random; all other modes hop along
			// hopTable.
			if (type == MODE_SWEEP) {
				if (randomInt(1) == 0) {
					pathTable = shortTrack;
				} else {
					pathTable = longTrack;
				}
			} else {
				pathTable = hopTable;
			}
			pathLength = pathTable.length;
		}

		/**
		 * Activates or deactivates the piece.
		 * 
		 * @param active If true, the piece is activated.
		 */
		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isActive() {
			return active;
		}

		/**
		 * Sets the piece's behavioural mode.
		 * 
		 * @param type The mode value.
		 */
		public void setState(int type) {
			this.mode = type;
		}

		/**
		 * Sets the starting durability.
		 * 
		 * @param durability The durability value.
		 */
		public void setDurability(int durability) {
			this.durability = durability;
			maxDurability = durability;
		}

		public int getTargetX() {
			return targetX;
		}

		public int getTargetY() {
			return targetY;
		}

		/**
		 * Stores a hint value.
		 * 
		 * @param key The key of the hint.
		 * @param value The value of the hint.
		 */
		public void putHint(int key, int value) {
			hints.put(String.valueOf(key), String.valueOf(value));
		}

		/**
		 * A missing key returns -1, which the wander code reads as no limit.
		 */
		private int getHint(int key) {
			int i = -1;
			Object value = hints.get(String.valueOf(key));
			if (value != null) {
				i = Integer.parseInt((String) value);
			}

			return i;
		}

		/**
		 * Wraps to the start, so scripts repeat forever.
		 */
		private void advanceScript() {
			scriptIndex++;
			if (scriptIndex >= script.length) {
				scriptIndex = 0;
			}
		}

		/**
		 * Chooses the next move of a computer-controlled piece.
		 * 
		 * @param x The current X position.
		 * @param y The current Y position.
		 * @param kind The current actor state.
		 * @return The chosen command, 999 for a queued sequence, or -1.
		 */
		public int chooseMove(int x, int y, Kind kind) {
			// Static pieces always return -1; chase pieces only follow their script and queue
			// nothing else.
			if (mode != MODE_WANDER && mode != MODE_SWEEP && mode != MODE_HOP) {
				if (mode == MODE_CHASE) {
					// Script entries: -1 queues a down or up move depending on the state pair, -2
					// fires, and a positive n waits. Example: {3, -2} returns -1 on five calls and
					// fires on the sixth.
					byte action = script[scriptIndex];

					if (repeatCount == -1) {
						// When the state matches neither pair, the entry is not consumed and is
						// tried again next call.
						if (action == -1) {
							if (kind.equals(Kind.KIND_1) || kind.equals(Kind.KIND_2)) {
								commands.addElement(String.valueOf(KEY_DOWN));
								advanceScript();
								return KEY_DOWN;
							}
							if (kind.equals(Kind.KIND_3) || kind.equals(Kind.KIND_4)) {
								commands.addElement(String.valueOf(KEY_UP));
								advanceScript();
								return KEY_UP;
							}
						} else if (action == -2) {
							if (kind.equals(Kind.KIND_3) || kind.equals(Kind.KIND_4) || kind.equals(Kind.KIND_2) || kind.equals(Kind.KIND_1)) {
								tryAction();
								advanceScript();
								return KEY_FIRE;
							}
						} else if (action > 0) {
							this.repeatCount = action;
						}
					} else if (repeatCount == 0) {
						repeatCount = -1;
						advanceScript();
					} else {
						repeatCount--;
					}

					if (scriptIndex >= script.length) {
						scriptIndex = 0;
					}

					return -1;
				}
				return -1;
			}

			// A jumpRange hint widens the choice from 0..2 to 0..2+range.
			int range = getHint(4);
			int choices = 2;
			if (range != -1) {
				choices = choices + range;
			}

			// Only results 0 (left) and 1 (right) move the piece. Example: jumpRange 3 gives choices
			// 5 and results 0..5, so two of six calls move and the rest idle. A larger range
			// wanders less.
			int randomResult = randomInt(choices);

			int tx = player.getX();
			int ty = player.getY();

			int dist = Math.abs(tx - x);
			int dx = tx - x;

			// A hopping piece walks along a ledge. It keeps going while the next cell is empty and
			// has ground below that is not a character, destroys itself on meeting the player's
			// cell, and otherwise turns back. The first call only sets the direction from the
			// facing.
			if (mode == MODE_HOP) {
				if (lastMove == -1) {
					if (kind.getProperty(10) == 1) {
						lastMove = KEY_LEFT;
					} else {
						lastMove = KEY_RIGHT;
					}
				} else if (lastMove == KEY_LEFT) {
					if (grid[x - 1][y] == null && grid[x - 1][y + 1] != null && !grid[x - 1][y + 1].isCharacter()) {
						commands.addElement(String.valueOf(KEY_LEFT));
					} else if (isCharacterCell(grid[x - 1][y]) && grid[x - 1][y].isPlayer()) {
						destroy(true);
					} else {
						commands.addElement(String.valueOf(KEY_RIGHT));
					}
				} else if (lastMove == KEY_RIGHT) {
					if (grid[x + 1][y] == null && grid[x + 1][y + 1] != null && !grid[x + 1][y + 1].isCharacter()) {
						commands.addElement(String.valueOf(KEY_RIGHT));
					} else if (isCharacterCell(grid[x + 1][y]) && grid[x + 1][y].isPlayer()) {
						destroy(true);
					} else {
						commands.addElement(String.valueOf(KEY_LEFT));
					}
				}
				return -1;
			}

			// Reads as (not hopping and on another row) or at least wanderRange columns away.
			if (!inMotion && ty != y || dist >= wanderRange) {
				// Player out of reach: wander inside the hinted limits
				if (randomResult == 0) {
					int x1 = getHint(0);

					// A missing hint (-1) lets the piece walk without a limit.
					if ((x - 1 >= x1 && x1 != -1) || x1 == -1) {
						commands.addElement(String.valueOf(KEY_LEFT));
						return KEY_LEFT;
					}
				} else if (randomResult == 1) {
					int x2 = getHint(1);
					if ((x + 1 <= x2 && x2 != -1) || x2 == -1) {
						commands.addElement(String.valueOf(KEY_RIGHT));
						return KEY_RIGHT;
					}
				}
			} else if (mode == MODE_WANDER) {
				// A wandering piece first turns to face the player, then runs its script.
				if (repeatCount == -1) {
					if (dx > 0 && kind.getProperty(10) != 0) {
						commands.addElement(String.valueOf(KEY_RIGHT));
						return KEY_RIGHT;
					}
					if (dx < 0 && kind.getProperty(10) != 1) {
						commands.addElement(String.valueOf(KEY_LEFT));
						return KEY_LEFT;
					}

					byte action = script[scriptIndex];

					// Firing waits for the cooldown and is not allowed in the first half of a hop;
					// KEY_FIRE is returned even without firing, so the piece is not marked
					// blocked.
					if (action == -2) {
						if (cooldownTicks == 0 && (!inMotion || (inMotion && pathIndex > pathTable.length / 2))) {
							tryAction();
							advanceScript();
						}

						return KEY_FIRE;
					}
					// KEY_UP is queued only when more than one column from the player; a
					// non-player piece's queueUp always leads to releaseDirection, which starts a
					// hop.
					if (action == -1) {
						if (dist > 1) {
							commands.addElement(String.valueOf(KEY_UP));
							advanceScript();
							return KEY_UP;
						}

						advanceScript();
						return KEY_UP;
					}
					if (action > 0) {
						repeatCount = action;
					}
				} else if (repeatCount == 0) {
					repeatCount = -1;
					advanceScript();

					// After a wait, choice 0 turns, steps one cell back and turns again; choice 1
					// steps ahead when two cells ahead are empty with ground under them; choice 2
					// does nothing. 999 counts as a move.
					int act = randomInt(2);
					if (act == 0) {
						if (!inMotion) {
							if (kind.getProperty(10) == 1) {
								commands.addElement(String.valueOf(KEY_RIGHT));
								commands.addElement(String.valueOf(KEY_RIGHT));
								commands.addElement(String.valueOf(KEY_LEFT));
								return 999;
							}
							if (kind.getProperty(10) == 0) {
								commands.addElement(String.valueOf(KEY_LEFT));
								commands.addElement(String.valueOf(KEY_LEFT));
								commands.addElement(String.valueOf(KEY_RIGHT));
								return 999;
							}
						}
					} else if (act == 1) {
						if (kind.getProperty(10) == 1) {
							if (grid[x - 1][y + 1] != null && grid[x - 2][y + 1] != null && grid[x - 1][y] == null && grid[x - 2][y] == null) {
								commands.addElement(String.valueOf(KEY_LEFT));
								return 999;
							}
						} else if (kind.getProperty(10) == 0 && grid[x + 1][y + 1] != null && grid[x + 2][y + 1] != null
								&& grid[x + 1][y] == null && grid[x + 2][y] == null) {
							commands.addElement(String.valueOf(KEY_RIGHT));
							return 999;
						}
					}
				} else {
					repeatCount--;
				}
			} else if (mode == MODE_SWEEP) {
				// The rush after a hop queues five steps away from the player.
				if (this.rushPending) {
					if (dx > 0) {
						for (int i = 0; i < 5; i++) {
							commands.addElement(String.valueOf(KEY_LEFT));
						}
					} else if (dx < 0) {
						for (int i = 0; i < 5; i++) {
							commands.addElement(String.valueOf(KEY_RIGHT));
						}
					}

					this.rushPending = false;
				} else {
					// A sweeper approaches the player and queues a hop once within 2 columns on
					// shortTrack or 4 on longTrack; only the leftward case checks inMotion first.
					if (dx > 0) {
						if ((dist <= 2 && pathTable.equals(shortTrack)) || (dist <= 4 && pathTable.equals(longTrack))) {
							queueUp();
						}
						commands.addElement(String.valueOf(KEY_RIGHT));
						return KEY_RIGHT;
					}
					if (dx < 0) {
						if (!inMotion && ((dist <= 2 && pathTable.equals(shortTrack)) || (dist <= 4 && pathTable.equals(longTrack)))) {
							queueUp();
						}

						commands.addElement(String.valueOf(KEY_LEFT));
						return KEY_LEFT;
					}
				}
			}
			return -1;
		}

		/**
		 * Gets the behavioral mode of the piece.
		 * 
		 * @return The mode integer.
		 */
		public int getMode() {
			return mode;
		}

		/**
		 * Places the piece on an actor at the given cell.
		 * 
		 * @param c The piece's actor.
		 * @param x The column.
		 * @param y The row.
		 */
		public void place(Actor c, int x, int y) {
			// Also sets the home cell, so restore returns the piece to wherever it was last
			// placed.
			this.actor = c;
			readyForInput = true;
			this.lastMove = -1;
			this.command = -1;
			cellX = homeX = x;
			cellY = homeY = y;
			offsetX = 0;
			offsetY = 0;
		}

		protected int getOffsetX() {
			return offsetX;
		}

		/**
		 * Returns the vertical drawing offset.
		 * 
		 * @return The vertical drawing offset.
		 */
		public int getOffsetY() {
			return offsetY;
		}

		/**
		 * Returns the X position of the piece.
		 * 
		 * @return The cell X position.
		 */
		public int getX() {
			return cellX;
		}

		/**
		 * Returns the Y position of the piece.
		 * 
		 * @return The cell Y position.
		 */
		public int getY() {
			return cellY;
		}

		/**
		 * Sets the piece actor's state.
		 * 
		 * @param state The new state.
		 */
		public void setActorState(Kind state) {
			actor.setState(state);
		}

		protected boolean isBlocked() {
			return this.blocked;
		}
		
		public void setSelectedFlag(boolean selected) {
			this.selectedFlag = selected;
		}

		public boolean isSelectedFlag() {
			return this.selectedFlag;
		}

		public void syncSelected() {
			selected = selectedFlag;
		}

		/**
		 * Gets the actor attached to this piece.
		 * 
		 * @return The piece's Actor.
		 */
		public Actor getActor() {
			return actor;
		}

		/**
		 * Gets the piece's actor state.
		 * 
		 * @return The Kind of state.
		 */
		public Kind getKind() {
			if (actor == null) {
				return null;
			}
			return actor.getState();
		}

		/**
		 * Gets the current durability.
		 * 
		 * @return The durability integer.
		 */
		public int getDurability() {
			return durability;
		}

		/**
		 * Destroys the piece.
		 * 
		 * @param collision If true, the piece was destroyed by touching the player.
		 */
		public void destroy(boolean collision) {
			// The player piece is MODE_STATIC, so destroying it locks the scene and starts the
			// death sequence.
			if (mode == MODE_STATIC) {
				sceneLock = true;
				host.playSound(MainCanvas.SOUND_DROP);
			}

			// A wandering piece touching the player is removed without a drop and costs the player
			// 50.
			if (this.mode == MODE_WANDER) {
				if (!handled) {
					addEffect(cellX, cellY, 1);

					if (collision) {
						spawnDrop(0, false);
						player.damage(50, true);
					} else {
						host.addScore(60);
						// Shot while standing, it starts a hop whose landing drops an item; shot
						// while hopping, it drops one below at once.
						if (!inMotion) {
							targetX = cellX;
							targetY = cellY;
							wantsRedraw = true;
							inMotion = true;
						} else {
							spawnDrop(-99, true);
						}
					}

					handled = true;
				}
			} else if (this.mode == MODE_CHASE) {
				// A chase piece blinks for 25 frames and is then released by update.
				if (actionTimer == -1) {
					if (collision) {
						player.damage(50, true);
					} else {
						host.addScore(80);
					}
					actor.stop();
					actor.setAlternating(true);
					addEffect(cellX, cellY, 1);
					actionTimer = 25;
				}
			} else if ((this.mode == MODE_HOP || this.mode == MODE_SWEEP) && actionTimer == -1) {
				if (collision) {
					player.damage(50, true);
				} else {
					host.addScore(40);
				}
				addEffect(cellX, cellY, 1);
				// A hop or sweep piece plays KIND_25 for its frame count, at least one frame,
				// before release.
				actionTimer = actor.getLevel().getFrameCount(Kind.KIND_25);

				if (actionTimer == 0) {
					actionTimer = 1;
				}

				actor.setState(Kind.KIND_25);
			}
		}

		/**
		 * Called when the reload delay ends after the host's health reached zero.
		 */
		public void enterScene() {
			sceneLock = true;
			host.playSound(MainCanvas.SOUND_DROP);
		}

		public void damage(int amount, boolean collision) {
			// Damage is ignored during any animation phase, during the reload delay, and for a
			// player in KIND_27.
			if (animPhase == -1) {
				if ((actor.isPlayer() && actor.getState().equals(Kind.KIND_27)) || reloadTimer != -1) {
					return;
				}
				// Durability drops for every piece, but only computer pieces are destroyed at
				// zero; the player's loss goes through the host.
				actor.flashHit();
				durability = durability - amount;
				if (actor.isPlayer()) {
					host.takeDamage(amount);
					// At zero health the player blinks for three updates before the scene locks.
					if (host.getHealth() <= 0) {
						reloadTimer = 3;
						actor.setAlternating(true);
					}

					// A hit while on a ladder with nothing below lets go and stops repeating
					// moves.
					if (holding && grid[cellX][cellY + 1] == null) {
						queueDown();
						guardMode = false;
					}
				} else {
					if (collision) {
						// hitCount counts only collision hits on computer pieces.
						++hitCount;
					}
					if (durability <= 0) {
						destroy(false);
					}
				}
			}
		}

		public boolean isInMotion() {
			return this.inMotion;
		}

		/**
		 * Restores the piece to its home grid position and resets state.
		 */
		public void restore() {
			actor.resetFrameIndex();
			actor.commitPending();

			this.offsetX = 0;
			this.offsetY = 0;

			// Restoring also refills durability to the value given to setDurability.
			this.durability = this.maxDurability;

			// The actor is moved back to its home cell and the piece state is cleared so it can
			// play again.
			moveGridCell(cellX, cellY, homeX, homeY);

			// Needed when the piece is already home, because moving a cell onto itself leaves it
			// null.
			grid[homeX][homeY] = actor;
			this.cellX = homeX;
			this.cellY = homeY;
			command = -1;
			lastMove = -1;
			this.readyForInput = true;
			this.commands.removeAllElements();
			this.blocked = false;
			actor.commitNextState();
			handled = false;
			actor.setAlternating(false);
			active = true;
			holding = false;
			falling = false;
			reloadTimer = -1;
			this.activeTimer = activeDelay;
			actionTimer = -1;
			waitTimer = -1;
			cooldownTicks = 0;
			skipCount = 0;
			pathIndex = 0;
			inMotion = false;
			pushCount = 0;
			slideCount = 0;
			ascending = false;
			sliding = false;
			climbOffset = 0;
			wantsRedraw = false;
		}

		public void setTag(int tag) {
			this.tag = tag;
		}

		public int getTag() {
			return tag;
		}

		public void setTrack(int track) {
			this.track = track;
		}

		public int getTrack() {
			return track;
		}

		public boolean isMovable() {
			return true;
		}

		private void resetAfterHit() {
			// Ends a hop: all hop counters and offsets are cleared and the actor picks its
			// standing state; a sweeper then rushes.
			if (mode == MODE_SWEEP) {
				rushPending = true;
			}

			pathIndex = 0;
			inMotion = false;
			pushCount = 0;
			slideCount = 0;
			ascending = false;
			sliding = false;
			offsetY = 0;
			climbOffset = 0;

			actor.chooseState(10, 1, Kind.KIND_1, 0, Kind.KIND_2);
		}

		/**
		 * Moves the piece to a new grid position.
		 * 
		 * @param startCol The starting column.
		 * @param startRow The starting row.
		 * @param destCol The destination column.
		 * @param destRow The destination row.
		 */
		private void moveTo(int startCol, int startRow, int destCol, int destRow) {
			// Ends transport: the actor jumps to the target cell, the view recentres, and phase 4
			// fades it in with KIND_29.
			moveGridCell(startCol, startRow, destCol, destRow);

			cellX = destCol;
			cellY = destRow;
			pixelX = 0;
			pixelY = 0;
			needsRefresh = true;
			animPhase = 4;
			actor.setAlternating(true);
			this.activate();

			// The fade lasts as many updates as KIND_29 has frames.
			fadeFrames = actor.getLevel().getFrameCount(Kind.KIND_29);
			actor.setState(Kind.KIND_29);
		}

		/**
		 * Enters the piece into a starting animation state.
		 */
		private void enterStart() {
			// Starts the same phase 4 fade as moveTo without moving, saving the next state to
			// restore at its end.
			pixelX = 0;
			pixelY = 0;
			needsRefresh = true;
			animPhase = 4;

			fadeFrames = actor.getLevel().getFrameCount(Kind.KIND_29);

			savedKind = actor.getNextState();

			actor.setState(Kind.KIND_29);
		}

		/**
		 * Updates the piece logic, animation, and position.
		 */
		public void update() {
			// Blink countdown started by activate or restore.
			if (activeTimer > 0) {
				activeTimer--;
				if (activeTimer == 0) {
					actor.setAlternating(false);
				}
			}

			// When the reload delay runs out the scene locks and this update does nothing more.
			if (reloadTimer > 0) {
				reloadTimer--;
				if (reloadTimer == 0) {
					enterScene();
					return;
				}
			}

			// Counts the fire cooldown up to its limit and then clears it.
			if (cooldownTicks > 0) {
				cooldownTicks++;
				if (cooldownTicks > cooldownLimit) {
					cooldownTicks = 0;
				}
			}

			// Phase machine for the player: 0 saves the state and starts the wipe, 1 wipes
			// (paintPlayer moves it on), 2 measures the slide, 3 slides, 4 fades in and restores
			// the saved state.
			if (animPhase != -1 && actor.isPlayer()) {
				if (animPhase == 0) {
					savedKind = actor.getState();
					actor.setState(Kind.KIND_28);

					// The wipe is drawn at the player's cell unless the condition below shifts it.
					flashCol = cellX;
					// The wipe is drawn one column to the left when a teleporter sits below-left.
					if (isOccupied(grid[cellX - 1][cellY + 1]) && grid[cellX - 1][cellY + 1].hasAnchor()) {
						--flashCol;
					}
					
					flashRow = cellY;
					animPhase = 1;
					
				} else if (animPhase == 1) {
					actor.advanceFrame();
				} else if (animPhase == 2) {
					// Pixel distance to the target. Example: a target 3 columns right and 2 rows
					// up gives 33 and -22.
					int dx = targetCol - cellX;
					int dy = targetRow - cellY;

					targetOffsetX = dx * cellWidth;
					targetOffsetY = dy * cellHeight;

					animPhase = 3;
				} else if (animPhase == 3) {
					// The -99,-99 target ends transport without a move.
					if (targetCol == -99 && targetRow == -99) {
						animPhase = -1;
						exitReady = true;
						host.beginBonus();
						return;
					}
					// Each axis moves 3 px per update toward its target. Example: 33 is reached in
					// 11 updates and -22 is passed at -24 after 8.
					if (targetOffsetY < 0 && (pixelY > targetOffsetY)) {
						pixelY = pixelY - 3;
					} else if (targetOffsetY > 0 && (pixelY < targetOffsetY)) {
						pixelY = pixelY + 3;
					}

					if (targetOffsetX < 0 && (pixelX > targetOffsetX)) {
						pixelX = pixelX - 3;
					} else if (targetOffsetX > 0 && (pixelX < targetOffsetX)) {
						pixelX = pixelX + 3;
					}

					scrollDirty = true;

					// moveTo runs only once both axes have reached or passed their targets.
					if ((targetOffsetY <= 0 && pixelY <= targetOffsetY || targetOffsetY >= 0 && pixelY >= targetOffsetY)
							&& (targetOffsetX <= 0 && pixelX <= targetOffsetX || targetOffsetX >= 0 && pixelX >= targetOffsetX)) {
						moveTo(cellX, cellY, targetCol, targetRow);
					}
				} else if (animPhase == 4) {
					// Each fade frame also clears the slide and the wipe step for the next
					// transport.
					actor.advanceFrame();
					fadeFrames--;
					pixelX = 0;
					pixelY = 0;
					flashStep = 0;
					if (fadeFrames == 0) {
						actor.setState(savedKind);
						animPhase = -1;
					}
				}
			} else {
				// The ladder-top delay: once it ends, the piece stands as KIND_1 one cell higher
				// and may start to fall.
				if (waitTimer != -1) {
					waitTimer--;
					actor.advanceFrame();

					if (waitTimer == 0) {
						actor.setState(Kind.KIND_1);

						this.holding = false;
						moveGridCell(cellX, cellY, cellX, cellY - 1);
						cellY--;

						tryDrop();
					}
					return;
				}

				// While the KIND_25 timer runs nothing else updates; at 0 the piece is released at
				// its own cell.
				if (actionTimer != -1) {
					actionTimer--;
					actor.advanceFrame();

					if (actionTimer == 0) {
						releasePiece(this, false);
					}
					return;
				}

				if (inMotion) {
					// The hop table is read two entries per update; past its end the hop ends and
					// a fall is tried.
					pathIndex = pathIndex + 2;
					if (pathIndex >= pathLength) {
						resetAfterHit();
						tryDrop();
					} else {
						// ascending ignores offsets at or below zero in the first half, and
						// sliding ignores offsets at or above zero, so one crossing moves the
						// piece only once.
						offsetY = pathTable[pathIndex] - climbOffset;
						boolean check = true;

						if (ascending && (offsetY <= 0)) {
							if (pathIndex <= pathTable.length / 2) {
								check = false;
							}
						} else if (sliding && (offsetY >= 0)) {
							check = false;
						}

						if (check) {
							if (offsetY > 0) {
								// Crossing upward moves up offsetY/cellHeight + 1 cells. Example:
								// table value 8 with climbOffset 0 moves up one cell, after which
								// climbOffset is 11.
								int pos = (offsetY / cellHeight) + 1;

								slideCount = slideCount + pos;
								climbOffset = slideCount * cellHeight;

								// A blocked cell above ends the hop where it is.
								if (canMoveTo(cellX, cellY - pos)) {
									moveGridCell(cellX, cellY, cellX, cellY - pos);

									cellY = cellY - pos;
									offsetY = -cellHeight;
									ascending = true;
								} else {
									resetAfterHit();
								}
							} else if (offsetY < 0) {
								// Integer division truncates toward zero, so an offsetY from -1 to
								// -10 gives pos 1 and the piece drops one cell.
								int pos = (offsetY / cellHeight) + 1;
								pushCount = pushCount + pos;
								climbOffset = (slideCount - pushCount) * cellHeight;

								// Reads the cell it would land in and the one below that.
								Actor landing = grid[cellX][cellY + pos];
								Actor belowLanding = grid[cellX][cellY + pos + 1];

								// A hop started by destroy drops its item once the landing has
								// solid ground below it.
								if (wantsRedraw && belowLanding != null && !belowLanding.getLevel().isPassable()) {
									spawnDrop(pos, true);
									return;
								}

								// A sweeper landing on the player destroys itself by collision,
								// which costs the player 50.
								if (mode == MODE_SWEEP && isCharacterCell(landing) && landing.isPlayer()) {
									destroy(true);
								} else if (mode == MODE_SWEEP && isCharacterCell(belowLanding) && belowLanding.isPlayer()) {
									// With the player one row lower, damage applies only if the
									// landing reaches into the part of the player's sprite taller
									// than a cell.
									int bodyLength = belowLanding.getCurrentFrame().getHeight() - cellHeight;

									if (cellHeight - offsetY * -1 <= bodyLength) {
										player.damage(30, true);

										this.actionTimer = actor.getLevel().getFrameCount(Kind.KIND_25);

										actor.setState(Kind.KIND_25);
									}
								} else if (landing != null && !landing.getLevel().isPassable()) {
									// A blocking cell below ends the hop at once. The recursive
									// update reaches the pathIndex >= pathLength branch, which
									// resets the hop and tries to fall.
									pathIndex = pathLength;
									offsetY = 0;
									update();
								} else if (isCharacterCell(landing)) {
									// Landing on another character destroys that character's
									// piece.
									markPiece(landing);
								} else {
									// Otherwise the piece collects or triggers what it lands on
									// and moves down, drawn one cell higher until the offset
									// counts down.
									interact(landing, cellX, cellY + pos);
									moveGridCell(cellX, cellY, cellX, cellY + pos);

									cellY = cellY + pos;
									offsetY = cellHeight;
									sliding = true;
								}
							}
						}
					}

					// The player's hop recentres the view every update.
					if (actor.isPlayer()) {
						needsRefresh = true;
					}
				} else {
					// Not hopping: the actor's pending state is handled by flushPending.
					actor.flushPending();
				}

				// With no queued command and no step animating, the piece tries to fall and the
				// player checks for an anchor below.
				if (commands.size() == 0 && readyForInput) {
					if (!inMotion && !falling && !holding) {
						tryDrop();
					}

					if (!falling && actor.isPlayer()) {
						// An anchor under the standing player starts transport; the recursive
						// update runs phase 0 in the same frame.
						Actor below = grid[cellX][cellY + 1];
						if (isOccupied(below) && below.hasAnchor()) {
							targetCol = below.getAnchorX();
							targetRow = below.getAnchorY();

							host.playSound(MainCanvas.SOUND_ALERT);
							animPhase = 0;

							update();
						}
					}

					// Reads as (neither guarding nor holding) or not static: computer pieces
					// always choose a move here, the player only when not repeating.
					if (!guardMode && !holding || mode != MODE_STATIC) {
						if (mode != MODE_STATIC) {
							// A failed choice marks the piece blocked and shows its first frame.
							if (!actor.hasPending() && !handled && chooseMove(cellX, cellY, actor.getState()) == -1) {
								blocked = true;

								if (actor.getFrameIndex() != 0) {
									actor.resetFrameIndex();
								}
							}
						} else {
							blocked = true;

							if (!actor.hasPending() && actor.getFrameIndex() != 0) {
								actor.resetFrameIndex();
							}
						}
					} else if ((lastMove == KEY_LEFT || lastMove == KEY_RIGHT) && !holding || (lastMove == KEY_DOWN || lastMove == KEY_UP
							|| lastMove == KEY_LEFT || lastMove == KEY_RIGHT) && holding && guardMode) {
						// Repeat the last move while the key is held
						if (skipCount <= 0) {
							// The held move is queued and run at once, unless skipCount is still
							// using up a turn.
							commands.addElement(String.valueOf(lastMove));
							update();
						} else {
							skipCount--;
						}
					}
				} else if (commands.size() != 0 || !readyForInput) {
					// If the actor is in KIND_17 to KIND_22 with a pending state, no command is
					// taken this update.
					Kind nextState = null;
					if (actor.hasPending()) {
						nextState = actor.getState();
						if (nextState != null && (nextState.equals(Kind.KIND_23) || nextState.equals(Kind.KIND_24))) {
							actor.commitPending();
						}
					}

					if (nextState == null || !nextState.equals(Kind.KIND_19) && !nextState.equals(Kind.KIND_20) && !nextState.equals(Kind.KIND_21)
							&& !nextState.equals(Kind.KIND_22) && !nextState.equals(Kind.KIND_17) && !nextState.equals(Kind.KIND_18)) {
						if (readyForInput) {
							if (!inMotion && !falling && !holding) {
								tryDrop();
							}

							if (actor.hasPending()) {
								actor.commitPending();
							}

							// The oldest command is taken first.
							command = Integer.parseInt((String) commands.firstElement());

							commands.removeElementAt(0);

							idleTicks = 0;

							if (command == KEY_LEFT) {
								// A left move while facing right only turns and skips three
								// repeats; the same holds for right while facing left.
								if (actor.getState().getProperty(10) == 0) {
									actor.setState(Kind.findOtherInGroup(actor.getState()));
									skipCount = 3;
								} else if (canMoveTo(cellX - 1, cellY)) {
									// Leaving a ladder state where no ladder lies next to the
									// player ends holding.
									if (actor.getState() == Kind.KIND_26 && (!actor.isPlayer() || !isOccupied(overlayGrid[cellX - 1][cellY])
											|| !overlayGrid[cellX - 1][cellY].getLevel().isLadder())) {
										holding = false;
										actor.setState(Kind.KIND_1);
									}
									// The actor moves into the next cell at once and is drawn a
									// cell back, with offsetX stepping toward 0.
									moveAction(-1, 0, -4, 0, cellWidth, 0);
								}
							} else if (command == KEY_RIGHT) {
								if (actor.getState().getProperty(10) == 1) {
									actor.setState(Kind.findOtherInGroup(actor.getState()));
									skipCount = 3;
								} else if (canMoveTo(cellX + 1, cellY)) {
									if (actor.getState() == Kind.KIND_26 && (!actor.isPlayer() || !isOccupied(overlayGrid[cellX + 1][cellY])
											|| !overlayGrid[cellX + 1][cellY].getLevel().isLadder())) {
										holding = false;
										actor.setState(Kind.KIND_2);
									}

									moveAction(1, 0, 4, 0, cellWidth * -1, 0);
								}
							} else if (command == KEY_UP) {
								queueUp();
							} else if (command == KEY_DOWN) {
								// Down while holding climbs down; otherwise it only changes KIND_1
								// to KIND_3 or KIND_2 to KIND_4.
								if (holding) {
									queueDown();
								} else if (actor.getState().equals(Kind.KIND_1)) {
									actor.setState(Kind.KIND_3);
								} else if (actor.getState().equals(Kind.KIND_2)) {
									actor.setState(Kind.KIND_4);
								}
							} else if (command == KEY_FIRE) {
								// A queued fire skips the -99 check of tryAction.
								useAction();
							}

							// Recorded so a held key can repeat it.
							lastMove = command;

						} else {
							// Leftward steps go 11, 7, 3 and then snap to 0; rightward steps
							// mirror this. Example: a step takes three updates.
							if (offsetX == 3 && stepDx == -4) {
								offsetX = 0;
								offsetY = offsetY + stepDy;
							} else if (offsetX == -3 && stepDx == 4) {
								offsetX = 0;
								offsetY = offsetY + stepDy;
							} else {
								offsetX = offsetX + stepDx;
								offsetY = offsetY + stepDy;
							}

							actor.advanceFrame();

							// A step is finished when offsetX is 0 and either offsetY is 0 or the
							// piece is hopping or falling.
							if ((offsetX == 0 && offsetY == 0 && !inMotion) || (offsetX == 0 && inMotion) || (offsetX == 0 && falling)) {

								boolean dropping = false;

								if (!inMotion && !falling && !holding) {
									dropping = tryDrop();
								}

								readyForInput = true;

								// When no fall starts, the next command runs in the same update.
								if (!dropping) {
									update();
								}
							} else if (Math.abs(offsetX) > cellWidth) {

								// A horizontal offset beyond a cell ends the step at once.
								if (!inMotion && !falling && !holding) {
									tryDrop();
								}
								readyForInput = true;
								offsetX = 0;
							}

							if (actor.isPlayer()) {
								scrollDirty = true;
							}
						}
					}
				}

				// A fall starts at offsetY 11. Each move down keeps 11, then the offset counts
				// down 8, 5, 2, -1; at 0 or below it either moves another cell or, with
				// pendingStop, ends the fall.
				if (falling) {
					if (offsetY == cellHeight && !pendingStop && !landed) {
						// Falling off the grid costs a life for the player and destroys any
						// other piece.
						if (cellX >= columns || cellX < 0 || cellY + 1 >= rows || cellY + 1 < 0) {
							if (actor.isPlayer()) {
								host.loseLife();
							} else {
								destroy(false);
							}
							return;
						}

						// The cell below is checked before moving.
						Actor below = grid[cellX][cellY + 1];
						// An existing blocking cell below ends the fall without moving.
						if (below != null && (below == null || !below.getLevel().isPassable())) {
							pendingStop = true;
							offsetY = 0;
						} else {
							// Falling onto a character destroys that character's piece and stops
							// this update.
							if (isCharacterCell(below)) {
								markPiece(below);
								return;
							}

							// Collects or triggers what is below, then moves into that cell.
							interact(below, cellX, cellY + 1);
							moveGridCell(cellX, cellY, cellX, cellY + 1);
							cellY++;

							// Landing in the bottom row costs the player a life and destroys any
							// other piece.
							if (cellY + 1 > rows - 1) {
								if (actor.isPlayer()) {
									host.loseLife();
								} else {
									destroy(false);
								}
								return;
							}

							Actor next = grid[cellX][cellY + 1];
							// After passing into a tile cell, the fall stops unless the next cell
							// is a hazard or the tile passed was a pickup or ammo pack.
							if (isOccupied(below)) {
								if (!next.getLevel().isHazard() && !below.getLevel().isPickup() && !below.getLevel().isAmmoPack()) {
									pendingStop = true;
								}
							} else if (isCharacterCell(below)) {
								markPiece(below);
								return;
							}

							// landed keeps the recursive update from moving again, so it only
							// starts counting down.
							if (falling && !pendingStop) {
								landed = true;
								update();
							}
						}

						if (actor.isPlayer()) {
							needsRefresh = true;
						}
					} else if (offsetY <= 0) {
						// Without a stop the offset resets to one cell and the recursion moves
						// down again.
						if (!pendingStop) {
							offsetY = cellHeight;
							update();
						} else {
							pendingStop = false;
							falling = false;
						}
						if (actor.isPlayer()) {
							scrollDirty = true;
						}
					} else {
						// Each update lowers the sprite 3 px; with a pending stop it never goes
						// below 0.
						offsetY = offsetY - 3;
						landed = false;

						if (offsetY < 0 && pendingStop) {
							offsetY = 0;
						}
						if (actor.isPlayer()) {
							scrollDirty = true;
						}
					}
				}

				idleTicks++;

				// After 150 updates the idle state plays and then returns to the walking state.
				if (idleTicks >= idleLimit) {
					idleTicks = 0;
					if (actor.getState().equals(Kind.KIND_1)) {
						actor.setState(Kind.KIND_23, Kind.KIND_1);
					} else if (actor.getState().equals(Kind.KIND_2)) {
						actor.setState(Kind.KIND_24, Kind.KIND_2);
					}
				}
			}
		}

		private void interact(Actor actor, int c, int r) {
			// Entering a hazard costs the player 35. A pickup is applied. An ammo pack passes its
			// speed to the host only for the player. All three are recorded so restart can
			// restore them.
			if (isOccupied(actor)) {
				if (actor.getLevel().isHazard()) {
					host.playSound(MainCanvas.SOUND_CLICK);
					addEffect(c, r, 0);
					player.damage(35, false);
					// Clearing also frees the slot so paint stops drawing the cell.
					clearGridCell(c, r);
					recordSlot(actor, c, r);
				} else if (actor.getLevel().isPickup()) {
					clearGridCell(c, r);
					host.applyItem(actor);
					recordSlot(actor, c, r);
				} else if (actor.getLevel().isAmmoPack()) {
					clearGridCell(c, r);
					if (getActor().isPlayer()) {
						host.pushValue(actor.getSpeed());
					}
					recordSlot(actor, c, r);
				}
			}
		}

		private void spawnDrop(int offset, boolean create) {
			Actor a = null;
			// The dropped item is the piece's owner actor, marked spawned, so recordSlot will not
			// keep it and buildSlots removes it as an ammo pack; its speed of 0 to 20 is what
			// pushValue receives if the player collects it as one.
			if (create) {
				a = actor.getOwner();
				a.setSpeed(randomInt(20));
				a.setSpawned(true);
			}

			// Releasing first empties the piece's own cell, so the search below can start there.
			releasePiece(this, true);
			if (create) {
				// -99 searches down from the piece's cell for the last empty cell. Example: piece
				// at row 4 with rows 4 to 6 empty and row 7 filled gives depth 2, so the drop
				// lands at row 6.
				if (offset == -99) {
					// Find the first free cell below
					int depth = 0;
					while (cellX < columns && cellX > 0) {
						if (cellY + depth < rows && cellY + depth > 0) {
							if (grid[cellX][cellY + depth] == null) {
								depth++;
							} else {
								break;
							}
						} else {
							break;
						}
					}

					depth = depth - 1;

					if (depth >= 0) {
						// Drops are placed only within five cells of the piece and only where both
						// layers are empty.
						if (depth < 5) {
							if (grid[cellX][cellY + depth] == null) {
								if (overlayGrid[cellX][cellY + depth] == null) {
									grid[cellX][cellY + depth] = a;
									if (a != null) {
										addSlot(cellX, cellY + depth, grid[cellX][cellY + depth].getLevel().getColumns(), grid[cellX][cellY + depth].getLevel().getRows());
									}
								}
							}
						}
					}
				} else {
					// Other offsets place the drop that many rows below the piece's cell; offset 0
					// uses the piece's own cell.
					if (grid[cellX][cellY + offset] == null) {
						if (overlayGrid[cellX][cellY + offset] == null) {
							grid[cellX][cellY + offset] = a;
							if (a != null) {
								addSlot(cellX, cellY + offset, grid[cellX][cellY + offset].getLevel().getColumns(), grid[cellX][cellY + offset].getLevel().getRows());
							}
						}
					}
				}
			}
		}

		/**
		 * The other piece is destroyed as by collision.
		 */
		private void markPiece(Actor actor) {
			actor.getPiece().destroy(true);
		}

		private void recordSlot(Actor actor, int col, int row) {
			// Spawned actors are not recorded, so restart does not put them back.
			if (!actor.isSpawned()) {
				byte[] coords = new byte[2];
				coords[0] = (byte) col;
				coords[1] = (byte) row;
				pendingEntries.addElement(actor);
				pendingEntries.addElement(coords);
			}
		}

		/**
		 * Moves the piece one cell and starts its step animation; dx and dy give the cell move,
		 * step the per-update pixels and start the offset the animation counts down from.
		 */
		private void moveAction(int dx, int dy, int stepX, int stepY, int startOffsetX, int startOffsetY) {
			try {
				blocked = false;
				this.stepDx = stepX;
				this.stepDy = stepY;
				this.offsetX = startOffsetX;
				// Reads the target cell and the cell below it before anything changes.
				Actor target = grid[cellX + dx][cellY + dy];
				Actor below = grid[cellX + dx][cellY + dy + 1];

				// Computer pieces other than sweepers do not step where there is no ground ahead.
				if (!this.actor.isPlayer() && below == null && mode != MODE_SWEEP) {
					return;
				}

				// Pickups, ammo packs and hazards in the target cell are handled as interact does,
				// but a hazard's effect is drawn at the mover's own cell.
				if (isOccupied(target)) {
					if (target.getLevel().isAmmoPack()) {
						clearGridCell(cellX + dx, cellY + dy);
						if (getActor().isPlayer()) {
							host.pushValue(target.getSpeed());
						}
						recordSlot(target, cellX + dx, cellY + dy);
					} else if (target.getLevel().isPickup()) {
						clearGridCell(cellX + dx, cellY + dy);
						host.applyItem(target);
						recordSlot(target, cellX + dx, cellY + dy);
					} else if (target.getLevel().isHazard()) {
						host.playSound(MainCanvas.SOUND_CLICK);
						addEffect(cellX, cellY, 0);
						player.damage(35, false);
						clearGridCell(cellX + dx, cellY + dy);
						recordSlot(target, cellX + dx, cellY + dy);
					}
				}

				// Walking into the player's cell (or, for sweepers, landing on one) costs the
				// player 30. The piece plays KIND_25 and is released when its timer ends.
				if (isCharacterCell(target) && target.isPlayer() || mode == MODE_SWEEP && isCharacterCell(below) && below.isPlayer()) {
					player.damage(30, true);

					actionTimer = this.actor.getLevel().getFrameCount(Kind.KIND_25);

					this.actor.setState(Kind.KIND_25);

					if (this.actor.isPlayer()) {
						needsRefresh = true;
					}

					readyForInput = false;
				} else {
					// The start offsets make the sprite appear in its old cell while the grid
					// already holds it in the new one.
					if (startOffsetX != 0) {
						this.offsetX = startOffsetX;
					}

					if (startOffsetY != 0) {
						this.offsetY = startOffsetY;
					}

					moveGridCell(cellX, cellY, cellX + dx, cellY + dy);
					cellX = cellX + dx;
					cellY = cellY + dy;
					if (this.actor.isPlayer()) {
						needsRefresh = true;
					}
					// Input waits until update has counted the offsets back to 0.
					readyForInput = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private boolean tryDrop() {

			// A fall can start only when the piece is aligned to its cell.
			if (offsetX == 0 && offsetY == 0) {
				if ((grid[cellX][cellY + 1] == null && overlayGrid[cellX][cellY + 1] == null) || (overlayGrid[cellX][cellY + 1] != null
						&& overlayGrid[cellX][cellY + 1].equals(excludedActor))) {
					falling = true;
					offsetY = cellHeight;
					return true;
				}
				// Standing on a tile still collects or triggers it.
				interact(grid[cellX][cellY + 1], cellX, cellY + 1);
			}
			return false;
		}

		public void queueRight() {
			commands.addElement(String.valueOf(KEY_RIGHT));
		}

		public void queueLeft() {
			commands.addElement(String.valueOf(KEY_LEFT));
		}

		public void queueUp() {
			idleTicks = 0;
			Kind state = actor.getState();

			// An idle state is cut short as soon as up is pressed.
			if (state != null && (state.equals(Kind.KIND_23) || state.equals(Kind.KIND_24))) {
				actor.commitPending();
			}

			if (!inMotion && !falling && readyForInput && actor.isPlayer()) {
				// With a ladder overlay above, the piece climbs one cell, starting at -10 px and
				// moving 2 px per update, and enters the holding state.
				boolean ladder = isOccupied(overlayGrid[cellX][cellY - 1]) && overlayGrid[cellX][cellY - 1].getLevel().isLadder();

				// Climbing needs a cell above that canMoveTo accepts; otherwise nothing happens.
				if (canMoveTo(cellX, cellY - 1)) {
					if (ladder) {
						if (!this.holding) {
							actor.setState(Kind.KIND_26);
							this.holding = true;
						}

						guardMode = true;

						moveAction(0, -1, 0, 2, 0, -1 * cellHeight + 1);

						lastMove = KEY_UP;
					} else if (holding) {
						if (overlayGrid[cellX][cellY - 1] == null && grid[cellX][cellY - 1] == null) {
							actor.setState(Kind.KIND_27);

							waitTimer = 5;
						}
					} else {
						// Without a ladder, up means a jump.
						releaseDirection();
					}
				}
			} else {
				releaseDirection();
			}
		}

		private void releaseDirection() {
			// In an aim state up only returns to the standing state; a standing piece that is not
			// falling or hopping starts a hop from its current cell.
			if (!actor.getState().equals(Kind.KIND_1) && !actor.getState().equals(Kind.KIND_2)) {
				if (actor.getState().equals(Kind.KIND_3)) {
					actor.setState(Kind.KIND_1);
				} else if (actor.getState().equals(Kind.KIND_4)) {
					actor.setState(Kind.KIND_2);
				}
			} else if (!falling && !inMotion) {
				holding = false;
				inMotion = true;
				targetX = cellX;
				targetY = cellY;

				if (actor.getState().equals(Kind.KIND_1)) {
					actor.setState(Kind.JUMP_LEFT);
				} else if (actor.getState().equals(Kind.KIND_2)) {
					actor.setState(Kind.JUMP_RIGHT);
				}
			}
		}

		public void queueDown() {
			if (!inMotion && !falling && readyForInput && actor.isPlayer()) {
				// Climbs down when a ladder overlay is below. While holding with none below it
				// lets go. Otherwise KEY_DOWN is queued, and the command loop turns it into an
				// aim-up state.
				if (isOccupied(overlayGrid[cellX][cellY + 1]) && overlayGrid[cellX][cellY + 1].getLevel().isLadder()) {
					if (canMoveTo(cellX, cellY + 1)) {
						if (!this.holding) {
							actor.setState(Kind.KIND_26);
							this.holding = true;
						}

						guardMode = true;

						moveAction(0, 1, 0, -2, 0, cellHeight - 1);

						lastMove = KEY_DOWN;
					}
				} else if (holding) {
					// With no ladder below, down lets go of the ladder.
					holding = false;
					actor.setState(Kind.KIND_1);
				} else {
					commands.addElement(String.valueOf(KEY_DOWN));
				}
			} else {
				// Computer pieces and a busy player queue the command instead.
				commands.addElement(String.valueOf(KEY_DOWN));
			}
		}

		public void clearQueue() {
			commands.removeAllElements();
		}

		/**
		 * Pieces parked at -99,-99 by buildSlots cannot fire.
		 */
		public void tryAction() {
			if (actor.getPosX() != -99 && actor.getPosY() != -99) {
				useAction();
			}
		}

		private void useAction() {
			if (!holding) {
				// The player needs ammo, no alarm and an expired cooldown, and pops a value
				// when out of ammo. Other pieces fire whenever not holding.
				if ((host.getAmmo() > 0 && actor.isPlayer()) || !actor.isPlayer()) {
					// Aim states KIND_19 and KIND_20 block firing.
					if ((!host.isAlarm() && actor.isPlayer() && cooldownTicks == 0) || !actor.isPlayer()) {
						Kind state = actor.getState();
						if (state == null || !state.equals(Kind.KIND_19) && !state.equals(Kind.KIND_20)) {
							if (actor.hasPending()) {
								actor.commitPending();
							}

							if (actor.isPlayer()) {
								idleTicks = 0;
							}

							spawnMover(this, actor.getOwner());

							if (actor.isPlayer()) {
								host.fireShot();
							}

							// Starts the cooldown that update counts off.
							cooldownTicks = 1;
						}
					}
				} else if (actor.isPlayer()) {
					host.popValue();
				}
			}
		}

		private boolean canMoveTo(int c, int r) {
			// Cells outside the board can never be entered.
			if (!(c >= 0 && c < columns && r >= 0 && r < rows)) {
				return false;
			}

			Actor a = grid[c][r];

			// The player may enter any empty cell. Other pieces need ground below it or a
			// hop in progress.
			if (a == null) {
				if (actor.isPlayer()) {
					return true;
				}
				// A computer piece needs ground under an empty cell unless it is hopping.
				if ((r + 1 < rows && grid[c][r + 1] != null) || (actor.getPiece() != null && actor.getPiece().isInMotion())) {
					return true;
				}
				return false;
			}

			// Blocking tiles and characters can never be entered.
			if (a.getLevel().isPassable()) {
				if (a.isCharacter()) {
					return false;
				}

				// Passable tile cells that are not characters can be entered only by the
				// player.
				if (isOccupied(a)) {
					if (actor.isPlayer()) {
						return true;
					}
					return false;
				}
			}

			return false;
		}
	}
}
