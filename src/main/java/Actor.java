/*
 * Animated sprite for a player or enemy; its frames, frame counts and timing all come from its
 * Scene, keyed by the current State. A driver calls advanceFrame once per tick to step frames,
 * updateAI to insert pause states and restore the interrupted state afterward, and render to draw
 * the current frame at scene-offset coordinates. State changes go through setState, which keeps a
 * follow-up in pendingState that takes over when the animation wraps. Enemy actors also carry a
 * nextState and an enabled flag, and they start disabled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

  private Actor owner = null;

  public final static int KIND_PLAYER = 0;
  public final static int KIND_ENEMY = 1;

  public final static int DIR_LEFT = 0;
  public final static int DIR_RIGHT = 1;
  public final static int DIR_UP = 2;

  protected int frameIndex = 0;
  protected int frameTick = 0;

  private int kind;

  protected State currentState;
  protected int stateFrames = 0;

  /**
   * Drops by one on each advanceFrame call and raises the drawn sprite by that many pixels in
   * render.
   */
  protected int cooldown = 0;

  protected State pendingState;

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

  protected Overlay overlay;

  protected Scene level;

  protected boolean hasMoved = false;

  /**
   * Misc. Actor settings
   */
  protected boolean facingLeft = false;
  protected int anchorX = -1;
  protected int anchorY = -1;
  protected int layer = -1;
  protected int speed = 1;
  protected boolean visible = false;



  /**
   * Each kind starts in its own start state with that state's frame count from the scene; any
   * other kind leaves level and state unset.
   */
  public Actor(int kind, Scene level, Actor parent) {
    this.kind = kind;

    // player kind
    if (kind == KIND_PLAYER) {
      this.level = level;
      currentState = State.PLAYER_START;
      stateFrames = level.getStateFrames(currentState);

      if (parent != null) {
        this.parent = parent;
      }
    }

    // enemy kind
    else if (kind == KIND_ENEMY) {
      this.level = level;
      currentState = State.ENEMY_START;
      nextState = State.ENEMY_START;
      stateFrames = level.getStateFrames(currentState);

      // Enemies stay off until setEnabled turns them on.
      enabled = false;

      if (parent != null) {
        this.parent = parent;
      }
    }
  }

  public Scene getLevel() {
    return level;
  }

  public boolean isEnemy() {
    return (kind == KIND_ENEMY);
  }

  public boolean isPlayer() {
    return (kind == KIND_PLAYER);
  }

  public Actor getParent() {
    return parent;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void render(int sx, int sy, Graphics g, int w, int h, int clipType) {
    if (toggle == 0) {
      toggle = 1;
    }
    else {
      toggle = 0;
    }
    if (!stepOnly || (stepOnly && (toggle == 1))) {
      drawFrame(sx + getLevel().getOffsetX(), sy + getLevel().getOffsetY() - cooldown, g, null, w, h, clipType);
    }
    // The stored position excludes the scene offset and is updated even when the draw is skipped.
    posX = sx;
    posY = sy;
  }

  private void drawFrame(int sx, int sy, Graphics g, Frame f, int w, int h, int clipType){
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

  public void setOverlay(Overlay overlay) {
    this.overlay = overlay;
  }

  public Overlay getOverlay() {
    if (overlay == null || !overlay.isActive()) {
      return null;
    }
    return overlay;
  }

  public void renderState(int x, int y, Graphics g, int frameIndex, State state, int w, int h, int clipType) {
    Frame frame = getLevel().getFrame(frameIndex, state);
    drawFrame(x + getLevel().getOffsetX(), y + getLevel().getOffsetY(), g, frame, w, h, clipType);
  }

  public boolean hasParent() {
    return (parent != null);
  }

  public void setStepOnly(boolean stepOnly) {
    this.stepOnly = stepOnly;
  }

  public boolean hasFrames(State state) {
    Object ex = getLevel().getFrameMap().get(state);
    if (ex != null) {
      if (((Frame[])ex).length <= 0) {
        return false;
      }
    }
    else {
      return false;
    }
    return true;
  }

  public void setState(State state, State followUp) {
    // A state with no frame array, or an empty one, is refused with no field changed, so the actor
    // keeps its current state.
    Object ex = getLevel().getFrameMap().get(state);
    if (ex != null) {
      if (((Frame[])ex).length <= 0) {
        return; // specified frames don't exist; don't change state
      }
    }
    else {
      return; // same as above
    }
    pendingState = followUp;
    currentState = state;
    stateFrames = getLevel().getStateFrames(currentState);
    frameIndex = 0;
    frameTick = 0;
    // Makes the next advanceFrame call return at once, so the first frame of the new state holds
    // for one extra call.
    skipNextTick = true;
  }

  public void changeState(State state) {
    setState(state, null);
  }

  /**
   * If the current state's counter equals neither value, the state is left as it is; val1 is
   * checked first.
   */
  public void chooseState(int counterId, int val1, State state1, int val2, State state2) {
    if (currentState.getCounter(counterId) == val1) {
      setState(state1, null);
    }
    else if (currentState.getCounter(counterId) == val2) {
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

  public void applyPending() {
    // pendingState is cleared even when changeState refuses the follow-up because it has no
    // frames.
    if (pendingState != null) {
      changeState(pendingState);
      pendingState = null;
    }
  }

  public State getState() {
    return currentState;
  }

  public void updateAI() {
    // While one of these four pause states plays, nothing changes here; advanceFrame applies the
    // stored return state when the pause animation wraps. The special pause states are not in this
    // list, so the next call applies their pending state at once.
    if (currentState.equals(State.FRONT_PAUSE) || currentState.equals(State.BACK_PAUSE) || currentState.equals(State.FRONT_ALT_PAUSE) || currentState.equals(State.BACK_ALT_PAUSE)) {
      return;
    }
    applyPending();

    // play an in-between state, then return to the current one
    State current = getState();
    // Counter 10 picks the front (1) or back (0) family of pause states, and counter 11 picks
    // which pause; a state that matches no branch keeps running unchanged.
    if (current.getCounter(10) == 1) {
      if (current == State.FRONT_CHAIN_START) {
        // A chain start pauses and then moves on to the chain end instead of coming back to
        // itself.
        setState(State.FRONT_PAUSE, State.FRONT_CHAIN_END);
      }
      else if (current.getCounter(11) == 2) {
        setState(State.FRONT_PAUSE, current);
      }
      else if (current.getCounter(11) == 3) {
        // The alternate pause is used only if the scene has frames for it; otherwise the plain
        // pause plays.
        if (hasFrames(State.FRONT_ALT_PAUSE)) {
          setState(State.FRONT_ALT_PAUSE, current);
        }
        else {
          setState(State.FRONT_PAUSE, current);
        }
      }
      else if (current == State.FRONT_SPECIAL) {
        if (hasFrames(State.FRONT_SPECIAL_PAUSE)) {
          setState(State.FRONT_SPECIAL_PAUSE, current);
        }
        else {
          setState(State.FRONT_PAUSE, current);
        }
      }
    }
    else if (current.getCounter(10) == 0) {
      if (current == State.BACK_CHAIN_START) {
        setState(State.BACK_PAUSE, State.BACK_CHAIN_END);
      }
      else if (current.getCounter(11) == 2) {
        setState(State.BACK_PAUSE, current);
      }
      else if (current.getCounter(11) == 3) {
        if (hasFrames(State.BACK_ALT_PAUSE)) {
          setState(State.BACK_ALT_PAUSE, current);
        }
        else {
          setState(State.BACK_PAUSE, current);
        }
      }
      else if (current == State.BACK_SPECIAL) {
        if (hasFrames(State.BACK_SPECIAL_PAUSE)) {
          setState(State.BACK_SPECIAL_PAUSE, current);
        }
        else {
          setState(State.BACK_PAUSE, current);
        }
      }
    }

  }

  public void advanceFrame() {
    if (skipNextTick) {
      skipNextTick = false;
      return;
    }
    if (cooldown > 0) {
      cooldown--;
    }
    int cmax = getLevel().getTicksPerFrame(currentState);
    // A frame lasts cmax + 2 calls: with cmax 3, frameTick counts from 0 to 4, and the fifth call
    // resets it and moves to the next frame.
    if (frameTick < cmax + 1) {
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
          applyPending();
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

  public boolean isLayerSet() {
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

  public void setOwner(Actor owner) {
    this.owner = owner;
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

  public void resetFrame() {
    frameIndex = 0;
  }

  public int getFrameIndex() {
    return frameIndex;
  }

  public Frame currentFrame() {
    return getLevel().getFrame(frameIndex, currentState);
  }



  /**
   * EnemyActor Methods
   */

  protected State nextState;
  protected boolean enabled;

  public void setNextState(State state) {
    // Also sets the current state, but without the frame check or the frame and tick reset that
    // setState does.
    this.nextState = state;
    this.currentState = state;
  }

  public State getNextState() {
    return nextState;
  }

  public void commitNextState() {
    // Copies nextState into currentState with no frame check and no frame reset.
    this.currentState = this.nextState;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

}
