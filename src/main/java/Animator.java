/*
 * Tracks one sprite's animation: the current action selects a frame list from the LevelData,
 * advanceFrame steps a tick counter and a frame index through that list, and render draws the
 * current frame, mirrored or blinking when needed. playAction switches the action and can queue a
 * follow-up action, which replaces the current one when the frame index wraps. chooseNextAction
 * uses this to insert a side-specific reaction before returning to the current action. A lock
 * timer makes the sprite blink for a fixed number of advanceFrame calls. Position, target, layer,
 * owner and next-action fields are only stored here for callers to read back.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animator {
   public static final int KIND_FIRST = 0;
   public static final int KIND_SECOND = 1;
   public static final int STATE_FIRST = 0;
   public static final int STATE_SECOND = 1;
   public static final int STATE_THIRD = 2;
   protected byte frameIndex = 0;
   protected byte frameTick = 0;
   protected TileType action;
   protected byte actionIndex = 0;
   protected byte baseY = 0;
   protected TileType queuedAction;
   protected boolean blinking = false;
   protected byte blinkPhase = 0;
   protected Animator parent = null;
   protected boolean actionChanged = false;
   protected Effect effect;
   protected LevelData animationSet;
   protected boolean hidden = false;
   protected boolean suspended = false;
   protected int targetX = -1;
   protected int targetY = -1;
   protected byte layer = -1;
   protected int speed = 1;
   protected boolean paused = false;
   protected TileType nextAction;
   protected boolean ended;
   private int posX;
   private int posY;
   private Animator owner = null;
   private int kind;
   private int lockTimer = 0;
   private byte ownerIndex;

   /**
    * Only KIND_FIRST and KIND_SECOND set animationSet and a starting action; any other kind leaves
    * both null.
    */
   public Animator(int kind, LevelData animationSet, Animator parent) {
      this.kind = kind;
      if (kind == KIND_FIRST) {
         this.animationSet = animationSet;
         action = TileType.TYPE_ALIAS_B;
         actionIndex = (byte) animationSet.getOffset(action);
         if (parent != null) {
            this.parent = parent;
         }

      } else if (kind == KIND_SECOND) {
         this.animationSet = animationSet;
         action = TileType.TYPE_ALIAS_A;
         nextAction = TileType.TYPE_ALIAS_A;
         actionIndex = (byte) animationSet.getOffset(action);
         ended = false;
         if (parent != null) {
            this.parent = parent;
         }

      }
   }

   /**
    * Clears every object reference except animationSet; action becomes null, so an action has to
    * be set again before render, advanceFrame or chooseNextAction use it.
    */
   public void reset() {
      action = null;
      queuedAction = null;
      parent = null;
      effect = null;
      nextAction = null;
      owner = null;
   }

   public Animator getParent() {
      return parent;
   }

   public LevelData getAnimationSet() {
      return animationSet;
   }

   public boolean isKindSecond() {
      return kind == KIND_SECOND;
   }

   public boolean isKindFirst() {
      return kind == KIND_FIRST;
   }

   public boolean isPaused() {
      return paused;
   }

   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   /**
    * Each call flips blinkPhase, so while blinking the frame is drawn only on every second call.
    * The set's column and row values offset the position, baseY lifts the sprite, and the
    * unshifted position is stored for getPosX and getPosY.
    */
   public void render(int posX, int posY, Graphics g, int clipX, int clipY, int clipMode) {
      if (blinkPhase == 0) {
         blinkPhase = 1;
      } else {
         blinkPhase = 0;
      }

      if (!blinking || blinking && blinkPhase == 1) {
         drawFrame(posX + getAnimationSet().getColumns(), posY + getAnimationSet().getRows() - baseY, g, null, clipX, clipY, clipMode, true);
      }

      this.posX = posX;
      this.posY = posY;
   }

   /**
    * Draws nothing when the frame starts at or past the right or bottom clip edge, or ends at or
    * before zero horizontally or vertically.
    */
   private void drawFrame(int drawX, int drawY, Graphics g2, Frame f, int clipX, int clipY, int clipMode, boolean isAnimation) {
      if (drawY >= clipY) {
         return;
      }
      if (drawX >= clipX) {
         return;
      }

      if (f == null) {
         f = this.animationSet.getFrame(this.frameIndex, this.action);
      }

      if (drawX + f.getImageWidth() > 0 && drawY + f.getWidth() > 0) {
         // The image is drawn raised by offsetY, so only its rows from offsetY to bottom fall
         // inside the clip box set below.
         int y = f.getOffsetY();
         int anchor = f.getBottom();
         Image image = f.getImage();
         // Mode 1 replaces the clip with the frame box, mode 2 intersects it, and any other value
         // keeps the current clip; the result is then always narrowed to 0,0 through clipX,clipY.
         if (clipMode == 1) {
            g2.setClip(drawX, drawY, f.getImageWidth(), anchor - y);
         } else if (clipMode == 2) {
            g2.clipRect(drawX, drawY, f.getImageWidth(), anchor - y);
         }

         g2.clipRect(0, 0, clipX, clipY);
         // Mirroring applies only on the render path, because renderAction passes isAnimation as
         // false.
         if (action.getValue(10) == 1 && isAnimation) {
            // 8192 mirrors the image horizontally
            DirectUtils.getDirectGraphics(g2).drawImage(image, drawX, drawY - y, 20, 8192);
         } else {
            // Anchor 20 is Graphics.TOP combined with Graphics.LEFT.
            g2.drawImage(image, drawX, drawY - y, 20);
         }
      }
   }

   public void setEffect(Effect e) {
      effect = e;
   }

   /**
    * Returns null both when no effect is set and when the set effect is no longer active.
    */
   public Effect getEffect() {
      return effect != null && effect.isActive() ? effect : null;
   }

   /**
    * Draws frame frameIndex of any action without changing this animator's state; unlike render,
    * it ignores baseY and blinking and never mirrors.
    */
   public void renderAction(int posX, int posY, Graphics g, int frameIndex, TileType type, int clipX, int clipY, int clipMode) {
      Frame f = this.getAnimationSet().getFrame(frameIndex, type);
      this.drawFrame(posX + this.getAnimationSet().getColumns(), posY + this.getAnimationSet().getRows(), g, f, clipX, clipY, clipMode, false);
   }

   public boolean hasParent() {
      return parent != null;
   }

   public void setBlinking(boolean blinking) {
      this.blinking = blinking;
   }

   /**
    * True only when the frame table holds a non-empty Frame array for the type.
    */
   public boolean hasAction(TileType type) {
      Object frames = this.getAnimationSet().getFrameTable().get(type);
      return frames != null && ((Frame[]) frames).length > 0;
   }

   /**
    * Switches only when newAction has frames: index and tick restart, editTile becomes the queued
    * follow-up (null clears it), and actionChanged makes the next advanceFrame skip one tick. If
    * the table has no entry for one of the four reaction types, the action stays and a seven-call
    * blinking lock starts instead; an entry with zero frames does nothing.
    */
   public void playAction(TileType newAction, TileType editTile) {
      Object frames = this.getAnimationSet().getFrameTable().get(newAction);
      if (frames != null) {
         if (((Frame[]) frames).length > 0) {
            this.queuedAction = editTile;
            this.action = newAction;
            this.actionIndex = (byte) this.getAnimationSet().getOffset(this.action);
            this.frameIndex = 0;
            this.frameTick = 0;
            this.actionChanged = true;
         }
      } else if (newAction.equals(TileType.SIDE_ONE_REACTION) || newAction.equals(TileType.SIDE_ZERO_REACTION) || newAction.equals(TileType.SIDE_ONE_ALT_REACTION) || newAction.equals(TileType.SIDE_ZERO_ALT_REACTION)) {
         this.lockTimer = 7;
      }
   }

   public void setAction(TileType type) {
      playAction(type, null);
   }

   /**
    * conditionA is tested first, so when both conditions are equal actionA wins; with no match the
    * action is left unchanged.
    */
   public void setActionByCondition(int index, int conditionA, TileType actionA, int conditionB, TileType actionB) {
      if (action.getValue(index) == conditionA) {
         playAction(actionA, null);
      } else if (action.getValue(index) == conditionB) {
         playAction(actionB, null);
      }
   }

   /**
    * Frames advance here only while a follow-up is queued or a lock is running; otherwise the
    * sprite stays on its current frame.
    */
   public void updateAction() {
      if (this.queuedAction != null || this.lockTimer > 0) {
         this.advanceFrame();
      }

   }

   public boolean hasQueuedAction() {
      return queuedAction != null;
   }

   public void playQueuedAction() {
      if (queuedAction != null) {
         setAction(queuedAction);
         queuedAction = null;
      }
   }

   public TileType getAction() {
      return action;
   }

   public void chooseNextAction() {
      // A running reaction is never replaced, so repeated calls wait until its frames wrap and the
      // queued follow-up takes over.
      if (action.equals(TileType.SIDE_ONE_REACTION) || action.equals(TileType.SIDE_ZERO_REACTION) || action.equals(TileType.SIDE_ONE_ALT_REACTION) || action.equals(TileType.SIDE_ZERO_ALT_REACTION)) {
         return;
      }
      // A pending follow-up is applied first, so the reaction below is chosen for the action it
      // restores.
      playQueuedAction();
      TileType currentAction = getAction();
      // Value 10 selects the side, 1 or 0. The special action queues its special follow-up; value
      // 11 of 2 takes the plain reaction, and 3 prefers the alt reaction when it has frames; the
      // extra action prefers its extra reaction. Apart from the special case, the current action
      // is queued so that it returns once the reaction wraps, and any other action gets no
      // reaction.
      if (currentAction.getValue(10) == 1) {
         if (currentAction == TileType.SIDE_ONE_SPECIAL) {
            playAction(TileType.SIDE_ONE_REACTION, TileType.SIDE_ONE_SPECIAL_FOLLOW);
         } else if (currentAction.getValue(11) == 2) {
            playAction(TileType.SIDE_ONE_REACTION, currentAction);
         } else if (currentAction.getValue(11) == 3) {
            if (hasAction(TileType.SIDE_ONE_ALT_REACTION)) {
               playAction(TileType.SIDE_ONE_ALT_REACTION, currentAction);
            } else {
               playAction(TileType.SIDE_ONE_REACTION, currentAction);
            }
         } else if (currentAction == TileType.SIDE_ONE_EXTRA) {
            if (hasAction(TileType.SIDE_ONE_EXTRA_REACTION)) {
               playAction(TileType.SIDE_ONE_EXTRA_REACTION, currentAction);
            } else {
               playAction(TileType.SIDE_ONE_REACTION, currentAction);
            }
         }
      } else if (currentAction.getValue(10) == 0) {
         if (currentAction == TileType.SIDE_ZERO_SPECIAL) {
            playAction(TileType.SIDE_ZERO_REACTION, TileType.SIDE_ZERO_SPECIAL_FOLLOW);
         } else if (currentAction.getValue(11) == 2) {
            playAction(TileType.SIDE_ZERO_REACTION, currentAction);
         } else if (currentAction.getValue(11) == 3) {
            if (this.hasAction(TileType.SIDE_ZERO_ALT_REACTION)) {
               this.playAction(TileType.SIDE_ZERO_ALT_REACTION, currentAction);
            } else {
               this.playAction(TileType.SIDE_ZERO_REACTION, currentAction);
            }
         } else if (currentAction == TileType.SIDE_ZERO_EXTRA) {
            if (this.hasAction(TileType.SIDE_ZERO_EXTRA_REACTION)) {
               this.playAction(TileType.SIDE_ZERO_EXTRA_REACTION, currentAction);
            } else {
               this.playAction(TileType.SIDE_ZERO_REACTION, currentAction);
            }
         }
      }

   }

   /**
    * With lockTimer 7, calls one to six leave blinking on and the seventh brings the timer to zero
    * and turns blinking off.
    */
   public void advanceFrame() {
      if (lockTimer > 0) {
         setBlinking(true);
         --lockTimer;
         if (lockTimer == 0) {
            setBlinking(false);
         }
      }

      if (actionChanged) {
         actionChanged = false;

      } else {
         // baseY drops by one per tick down to zero, so a lifted sprite settles back down.
         if (baseY > 0) {
            --baseY;
         }

         // frameTick counts up to ticks+1 and the following call moves the frame, so each frame
         // lasts ticks+2 calls; with ticks 2, frameTick goes 1, 2, 3 and the fourth call shows the
         // next frame.
         int maxTick = getAnimationSet().getTicks(action) + 1;
         if (frameTick < maxTick) {
            ++frameTick;
         } else {
            frameTick = 0;
            if (frameIndex < getAnimationSet().getFrameCount(action) - 1) {
               ++frameIndex;
            } else {
               frameIndex = 0;
               // On wrap, a queued follow-up replaces the action, restarts at frame 0 and empties
               // the queue.
               if (queuedAction != null) {
                  playQueuedAction();
               }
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

   public void setLayer(byte n) {
      layer = n;
   }

   public int getLayer() {
      return layer;
   }

   /**
    * -1 means unset, both for layer and for each target coordinate.
    */
   public boolean hasLayer() {
      return layer != -1;
   }

   public void setTarget(int posX, int posY) {
      targetX = posX;
      targetY = posY;
   }

   public int getTargetX() {
      return targetX;
   }

   public int getTargetY() {
      return targetY;
   }

   public boolean hasTarget() {
      return targetX != -1 && targetY != -1;
   }

   public void setOwner(Animator parentAm, int ownerIndex) {
      owner = parentAm;
      this.ownerIndex = (byte) ownerIndex;
   }

   public Animator getOwner() {
      return owner;
   }

   public int getOwnerIndex() {
      return ownerIndex;
   }

   public int getPosX() {
      return posX;
   }

   public int getPosY() {
      return posY;
   }

   /**
    * The stored position is overwritten by the next render call.
    */
   public void setPos(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   public void resetFrame() {
      frameIndex = 0;
   }

   public int getFrameIndex() {
      return frameIndex;
   }

   public Frame getFrame() {
      return this.animationSet.getFrame(this.frameIndex, this.action);
   }

   /**
    * Also changes the current action at once; applyNextAction later restores action from this
    * saved value.
    */
   public void setNextAction(TileType formerTargetFrame) {
      nextAction = formerTargetFrame;
      action = formerTargetFrame;
   }

   public TileType getNextAction() {
      return nextAction;
   }

   public void applyNextAction() {
      action = nextAction;
   }

   /**
    * Makes the sprite blink for the next 25 advanceFrame calls and keeps updateAction advancing
    * frames during that time.
    */
   public void startLock() {
      lockTimer = 25;
   }

   public boolean isEnded() {
      return ended;
   }

   public void setEnded(boolean ended) {
      this.ended = ended;
   }
}
