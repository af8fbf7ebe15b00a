/*
 * Animated sprite for a tile or character; its frames, frame counts and timing all come from its
 * LevelData, keyed by the current Kind. A driver calls advanceFrame once per tick to step frames,
 * flashHit to insert pause states and restore the interrupted state afterward, and render to draw
 * the current frame at scene-offset coordinates. State changes go through setState, which keeps a
 * follow-up in pendingState that takes over when the animation wraps. Actors also carry a
 * nextState and a spawned flag, set on an item dropped during play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

  private Actor owner = null;
  private int ownerIndex;
  private int lockTimer = 0;

  public final static int KIND_TILE = 0;
  public final static int KIND_CHARACTER = 1;

  public final static int DIR_LEFT = 0;
  public final static int DIR_RIGHT = 1;
  public final static int DIR_UP = 2;

  protected int frameIndex = 0;
  protected int frameTick = 0;

  private int kind;

  protected Kind currentState;
  protected int stateOffset = 0;

  /**
   * Drops by one on each advanceFrame call and raises the drawn sprite by that many pixels in
   * render.
   */
  protected int raise = 0;

  protected Kind pendingState;

  private int posX;
  private int posY;

  protected boolean stepOnly = false;

  /**
   * Flips on every render call; with stepOnly set, the frame is drawn only on calls that leave it
   * at 1, which halves the draw rate.
   */
  protected int toggle = 0;

  protected Actor parent = null;

  protected boolean skipNextTick = false;

  protected BoardView.Piece piece;

  protected LevelData level;

  protected boolean hasMoved = false;

  /**
   * Misc. Actor settings
   */
  protected boolean facingLeft = false;
  protected int anchorX = -1;
  protected int anchorY = -1;
  protected int layer = -1;
  protected int speed = 1;
  protected boolean player = false;



  /**
   * Each kind starts in its own start state with that state's frame count from the scene; any
   * other kind leaves level and state unset.
   */
  public Actor(int kind, LevelData level, Actor parent) {
    this.kind = kind;

    // tile kind
    if (kind == KIND_TILE) {
      this.level = level;
      currentState = Kind.FALLBACK_KIND;
      stateOffset = level.getYOffset(currentState);

      if (parent != null) {
        this.parent = parent;
      }
    }

    // character kind
    else if (kind == KIND_CHARACTER) {
      this.level = level;
      currentState = Kind.DEFAULT_KIND;
      nextState = Kind.DEFAULT_KIND;
      stateOffset = level.getYOffset(currentState);

      // Only an item dropped during play is marked spawned.
      spawned = false;

      if (parent != null) {
        this.parent = parent;
      }
    }
  }

  public LevelData getLevel() {
    return level;
  }

  public boolean isCharacter() {
    return (kind == KIND_CHARACTER);
  }

  public boolean isTile() {
    return (kind == KIND_TILE);
  }

  public Actor getParent() {
    return parent;
  }

  public boolean isPlayer() {
    return player;
  }

  public void setPlayer(boolean player) {
    this.player = player;
  }

  public void render(int sx, int sy, Graphics g, int w, int h, int clipType) {
    if (toggle == 0) {
      toggle = 1;
    }
    else {
      toggle = 0;
    }
    if (!stepOnly || (stepOnly && (toggle == 1))) {
      drawFrame(sx + getLevel().getOffsetX(), sy + getLevel().getOffsetY() - raise, g, null, w, h, clipType);
    }
    // The stored position excludes the scene offset and is updated even when the draw is skipped.
    posX = sx;
    posY = sy;
  }

  private void drawFrame(int sx, int sy, Graphics g, SpriteFrame f, int w, int h, int clipType){
    // Skips frames that start at or past the right or bottom edge, and below, frames that end at
    // or before the left or top edge.
    if ((sy >= h) || (sx >= w)) {
      return;
    }
    Image image = null;
    if (f == null) {
      f = level.getFrame(frameIndex, currentState);
    }

    if (((sx + f.getWidth()) <= 0) ||
        ((sy + f.getHeight()) <= 0)) {
        return;
    }

    // Only the image rows from top to bottom show: the clip is bottom minus top tall, and the
    // image is drawn top pixels higher.
    int top = f.getTop(); //splitTop
    int height = f.getBottom(); //splitHeight
    image = f.getImage(); //splitImage

    // Type 1 replaces the clip with the frame box, type 2 intersects the existing clip with it,
    // and any other value keeps it; the clip is then always cut to the w by h area.
    if (clipType == 1) {
      g.setClip(sx, sy, f.getWidth(), height - top);
    }
    else if (clipType == 2) {
      g.clipRect(sx, sy, f.getWidth(), height - top);
    }

	g.clipRect(0, 0, w, h);

    g.drawImage(image, sx, sy - top, Graphics.TOP|Graphics.LEFT);

  }

  public void setPiece(BoardView.Piece piece) {
    this.piece = piece;
  }

  public BoardView.Piece getPiece() {
    if (piece == null || !piece.isActive()) {
      return null;
    }
    return piece;
  }

  public void render(int x, int y, Graphics g, int frameIndex, Kind state, int w, int h, int clipType) {
    SpriteFrame frame = getLevel().getFrame(frameIndex, state);
    drawFrame(x + getLevel().getOffsetX(), y + getLevel().getOffsetY(), g, frame, w, h, clipType);
  }

  public boolean hasParent() {
    return (parent != null);
  }

  public void setAlternating(boolean stepOnly) {
    this.stepOnly = stepOnly;
  }

  public boolean hasFrames(Kind state) {
    Object ex = getLevel().getFrameMap().get(state);
    if (ex != null) {
      if (((SpriteFrame[])ex).length <= 0) {
        return false;
      }
    }
    else {
      return false;
    }
    return true;
  }

  public void setState(Kind state, Kind followUp) {
    // A state with no frame array, or an empty one, is refused with no field changed, so the actor
    // keeps its current state.
    Object ex = getLevel().getFrameMap().get(state);
    if (ex != null) {
      if (((SpriteFrame[])ex).length <= 0) {
        return; // specified frames don't exist; don't change state
      }
    }
    else {
      return; // same as above
    }
    pendingState = followUp;
    currentState = state;
    stateOffset = getLevel().getYOffset(currentState);
    frameIndex = 0;
    frameTick = 0;
    // Makes the next advanceFrame call return at once, so the first frame of the new state holds
    // for one extra call.
    skipNextTick = true;
  }

  public void setState(Kind state) {
    setState(state, null);
  }

  /**
   * If the current state's counter equals neither value, the state is left as it is; val1 is
   * checked first.
   */
  public void chooseState(int counterId, int val1, Kind state1, int val2, Kind state2) {
    if (currentState.getProperty(counterId) == val1) {
      setState(state1, null);
    }
    else if (currentState.getProperty(counterId) == val2) {
      setState(state2, null);
    }
  }

  public void flushPending() {
    // Steps one tick only while a follow-up is waiting.
    if (pendingState != null) {
      advanceFrame();
    }

  }

  public boolean hasPending() {
    return (pendingState != null);
  }

  public void commitPending() {
    // pendingState is cleared even when changeState refuses the follow-up because it has no
    // frames.
    if (pendingState != null) {
      setState(pendingState);
      pendingState = null;
    }
  }

  public Kind getState() {
    return currentState;
  }

  public void flashHit() {
    // While one of these four pause states plays, nothing changes here; advanceFrame applies the
    // stored return state when the pause animation wraps. The special pause states are not in this
    // list, so the next call applies their pending state at once.
    if (currentState.equals(Kind.FRONT_PAUSE) || currentState.equals(Kind.BACK_PAUSE) || currentState.equals(Kind.FRONT_ALT_PAUSE) || currentState.equals(Kind.BACK_ALT_PAUSE)) {
      return;
    }
    commitPending();

    // play an in-between state, then return to the current one
    Kind current = getState();
    // Counter 10 picks the front (1) or back (0) family of pause states, and counter 11 picks
    // which pause; a state that matches no branch keeps running unchanged.
    if (current.getProperty(10) == 1) {
      if (current == Kind.FRONT_CHAIN_START) {
        // A chain start pauses and then moves on to the chain end instead of coming back to
        // itself.
        setState(Kind.FRONT_PAUSE, Kind.FRONT_CHAIN_END);
      }
      else if (current.getProperty(11) == 2) {
        setState(Kind.FRONT_PAUSE, current);
      }
      else if (current.getProperty(11) == 3) {
        // The alternate pause is used only if the scene has frames for it; otherwise the plain
        // pause plays.
        if (hasFrames(Kind.FRONT_ALT_PAUSE)) {
          setState(Kind.FRONT_ALT_PAUSE, current);
        }
        else {
          setState(Kind.FRONT_PAUSE, current);
        }
      }
      else if (current == Kind.FRONT_SPECIAL) {
        if (hasFrames(Kind.FRONT_SPECIAL_PAUSE)) {
          setState(Kind.FRONT_SPECIAL_PAUSE, current);
        }
        else {
          setState(Kind.FRONT_PAUSE, current);
        }
      }
    }
    else if (current.getProperty(10) == 0) {
      if (current == Kind.BACK_CHAIN_START) {
        setState(Kind.BACK_PAUSE, Kind.BACK_CHAIN_END);
      }
      else if (current.getProperty(11) == 2) {
        setState(Kind.BACK_PAUSE, current);
      }
      else if (current.getProperty(11) == 3) {
        if (hasFrames(Kind.BACK_ALT_PAUSE)) {
          setState(Kind.BACK_ALT_PAUSE, current);
        }
        else {
          setState(Kind.BACK_PAUSE, current);
        }
      }
      else if (current == Kind.BACK_SPECIAL) {
        if (hasFrames(Kind.BACK_SPECIAL_PAUSE)) {
          setState(Kind.BACK_SPECIAL_PAUSE, current);
        }
        else {
          setState(Kind.BACK_PAUSE, current);
        }
      }
    }

  }

  public void advanceFrame() {
    // A lock started by stop() blinks the actor until its countdown ends.
    if (lockTimer > 0) {
      setAlternating(true);
      lockTimer--;
      if (lockTimer == 0) {
        setAlternating(false);
      }
    }
    if (skipNextTick) {
      skipNextTick = false;
      return;
    }
    if (raise > 0) {
      raise--;
    }
    int ticks = getLevel().getTicks(currentState);
    // A frame lasts ticks + 2 calls: with ticks 3, frameTick counts from 0 to 4, and the fifth call
    // resets it and moves to the next frame.
    if (frameTick < ticks + 1) {
      frameTick++;
    }
    else {
      frameTick = 0;
      if (frameIndex < getLevel().getFrameCount(currentState) - 1) {
        frameIndex++;
      }
      else {
        // Wrapping past the last frame restarts at 0, and this is the point where a pending
        // follow-up state takes over.
        frameIndex = 0;
        if (pendingState != null) {
          commitPending();
        }
      }
    }
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public int getSpeed() {
    return speed;
  }

  public void setLayer(int layer) {
    this.layer = layer;
  }

  public int getLayer() {
    return layer;
  }

  public boolean hasLayer() {
    return (layer != -1);
  }

  public void setAnchor(int x, int y) {
    anchorX = x;
    anchorY = y;
  }

  public int getAnchorX() {
    return anchorX;
  }

  public int getAnchorY() {
    return anchorY;
  }

  public boolean hasAnchor() {
    return (anchorX != -1) && (anchorY != -1);
  }

  public void setOwner(Actor owner, int ownerIndex) {
    this.owner = owner;
    this.ownerIndex = ownerIndex;
  }

  public int getShotLevel() {
    return ownerIndex;
  }

  public Actor getOwner() {
    return owner;
  }

  public int getPosX() {
    return posX;
  }

  public int getPosY() {
    return posY;
  }

  public void setPos(int x, int y) {
    posX = x;
    posY = y;
  }

  public void resetFrameIndex() {
    frameIndex = 0;
  }

  public int getFrameIndex() {
    return frameIndex;
  }

  public SpriteFrame getCurrentFrame() {
    return getLevel().getFrame(frameIndex, currentState);
  }



  protected Kind nextState;
  protected boolean spawned;

  public void setNextState(Kind state) {
    // Also sets the current state, but without the frame check or the frame and tick reset that
    // setState does.
    this.nextState = state;
    this.currentState = state;
  }

  public Kind getNextState() {
    return nextState;
  }

  public void commitNextState() {
    // Copies nextState into currentState with no frame check and no frame reset.
    this.currentState = this.nextState;
  }

  public boolean isSpawned() {
    return spawned;
  }

  public void setSpawned(boolean b) {
    spawned = b;
  }

  /**
   * Blinks the actor for the next 25 advanceFrame calls.
   */
  public void stop() {
    lockTimer = 25;
  }

  /**
   * Drops the references to states, owner, parent and piece when the board is released.
   */
  public void reset() {
    currentState = null;
    pendingState = null;
    nextState = null;
    parent = null;
    piece = null;
    owner = null;
  }

}
