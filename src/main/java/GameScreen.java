/**
 * Declares what a game screen offers: callbacks for being shown or hidden, actor and message
 * display, score, lives, timer and stage queries, pause control, and volume and sound selection.
 * It holds no state and sets no call order; implementing classes define both.
 */
public interface GameScreen {

    public abstract void onShow();

    public abstract void onHide();

    public abstract void setScreen(int code);

    public abstract void showActor(Actor actor, boolean wait);

    public abstract void removeActor(Actor actor);

    public abstract void showMessage(String message, boolean wait);

    public abstract void clearScreen();

    public abstract void refresh();

    public abstract int getScore();

    public abstract int getLives();

    public abstract int getTimer();

    public abstract void moveActor(Actor actor, int value, int depth);

    public abstract void setPaused(int flag, boolean wait);

    public abstract Actor getFocusActor();

    public abstract boolean isBusy();

    public abstract int getStage();

    public abstract void nextStage();

    public abstract boolean isOver();

    public abstract void setVolume(int volume);

    public abstract void setSound(int track, boolean loop);

}
