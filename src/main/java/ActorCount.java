/**
 * Pairs an actor with a count kept between 0 and 999, and treats two entries as equal when their
 * actors belong to the same scene.
 */
class ActorCount {

    Actor actor;
    int count;

    public ActorCount(MainCanvas game, Actor actor, int count) {
        this.actor = actor;
        this.count = count;
    }

    public LevelData getScene() {
        return actor.getLevel();
    }

    public Actor getActor() {
        return actor;
    }

    public int getCount() {
        return count;
    }

    public void decrement(int n) {
        // A decrement that would go below zero is ignored entirely: a count of 2 decremented by 3
        // stays 2.
        if (count - n < 0) {
            return;
        }
        count -= n;
    }

    public void increment(int n) {
        // Any total above 999 is clamped to 999.
        if (count + n <= 999) {
            count += n;
        }
        else {
            count = 999;
        }
    }

    public boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof ActorCount) {
            b = ((ActorCount)obj).getScene().equals(actor.getLevel());
        }
        return b;
    }

}
