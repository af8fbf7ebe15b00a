/*
 * Holds three MIDI players in one lazily created instance; loadTracks loads them once, and play,
 * stopAll and release then drive them. play always stops every player before starting one, so at
 * most one track sounds at a time, and a looping music track that is already running is left
 * alone. Volume arrives as a level code that applyVolume turns into a VolumeControl setting.
 * loadTracks must run first, since the other methods use the players directly.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {

    private Player titlePlayer;
    private Player completePlayer;
    private Player musicPlayer; // background music, audio loop

    public static final byte TRACK_TITLE = 1;
    public static final byte TRACK_COMPLETE = 2;
    public static final byte TRACK_MUSIC = 3;

    private static SoundManager instance = null;

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Each player is created from a bundled resource stream, then prefetched and realized before
     * its stream is closed. All three loads run in order inside one try block, so a failure leaves
     * that player and every later one null.
     */
    public void loadTracks() {
        try {
            InputStream titleStream = getClass().getResourceAsStream("/ztod2.mid");
            titlePlayer = Manager.createPlayer(titleStream, "audio/midi");
            titlePlayer.prefetch();
            titlePlayer.realize();
            titleStream.close();

            InputStream completeStream = getClass().getResourceAsStream("/zcomplete1.mid");
            completePlayer = Manager.createPlayer(completeStream, "audio/midi");
            completePlayer.prefetch();
            completePlayer.realize();
            completeStream.close();

            InputStream musicStream = getClass().getResourceAsStream("/music.mid");
            musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.realize();
            musicStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(int trackId, int volumeLevel, boolean resetPosition) {
        /*** Volume values:
         * 0 = 30
         * 1 = 200
         * 2 = sound off, nothing is played
         */
        try {
            if (volumeLevel == 2) {
                return;
            }
            // if music is already playing, it won't stop and it won't do anything.
            else if (trackId == SoundManager.TRACK_MUSIC) {
                // Only a music player that is not STARTED is restarted; a running one keeps its
                // position and volume, so repeated calls do not restart the loop.
                if (musicPlayer.getState() != Player.STARTED) {
                    stopAll();
                    applyVolume(musicPlayer, volumeLevel);
                    if (resetPosition) {
                        musicPlayer.setMediaTime(0);
                    }
                    // A loop count of 999 plays the track up to 999 times, not endlessly.
                    musicPlayer.setLoopCount(999);
                    musicPlayer.start();
                }
            }
            else if (trackId == SoundManager.TRACK_COMPLETE) {
                // Unlike music, the completion and title tracks are stopped and started again on
                // every call.
                stopAll();
                applyVolume(completePlayer, volumeLevel);
                if (resetPosition) {
                    completePlayer.setMediaTime(0);
                }
                completePlayer.start();
            }
            else if (trackId == SoundManager.TRACK_TITLE) {
                stopAll();
                applyVolume(titlePlayer, volumeLevel);
                if (resetPosition) {
                    titlePlayer.setMediaTime(0);
                }
                titlePlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback before freeing each player; the null checks cover players that were never
     * loaded.
     */
    public void release() {
        stopAll();
        if (titlePlayer != null)
            titlePlayer.deallocate();
        if (completePlayer != null)
            completePlayer.deallocate();
        if (musicPlayer != null)
            musicPlayer.deallocate();
    }

    /**
     * Code 0 sets level 30 and code 1 sets 200, which VolumeControl clamps to its 0 to 100 range,
     * so it plays at full volume. Negative codes pass the guard but match neither branch, so the
     * level stays unchanged.
     */
    private void applyVolume(Player p, int v) {
        if (v < 2) {
            VolumeControl volumeControl = (VolumeControl) p.getControl("VolumeControl");
            if (v == 0) {
                volumeControl.setLevel(30);
            }
            else if (v == 1) {
                volumeControl.setLevel(200);
            }
        }
    }

    /**
     * The players stop in a fixed order inside one try block, so an exception from one skips
     * stopping those after it.
     */
    public void stopAll() {
        try {
            titlePlayer.stop();
            completePlayer.stop();
            musicPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
