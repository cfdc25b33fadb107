import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI music playback manager using JSR-135 API.
 * Handles loading, playing, and releasing MIDI tracks.
 */
public final class MidiPlayer {
    public static byte TRACK_TITLE = 1;
    public static byte TRACK_BATTLE = 5;
    public static byte TRACK_FIELD = 2;
    public static byte TRACK_SHOP = 3;
    public static byte TRACK_ENDING = 4;
    public static byte TRACK_GAME_OVER = 1;

    private static Player player;
    private static int currentTrack = -1;
    static int volume = 60;
    static int lastTrack = 0;

    private static void loadTrack(int trackId, int loopCount) {
        // tracks 8 and 9 reuse the files of tracks 2 and 3
        if (trackId == 8) {
            trackId = 2;
        }
        if (trackId == 9) {
            trackId = 3;
        }

        // The resource path is built from the id, so track 8 loads "/mid/2.mid".
        InputStream stream = MidiPlayer.class.getResourceAsStream(new StringBuffer()
            .append("/mid/")
            .append(trackId)
            .append(".mid")
            .toString());

        try {
            // If creation fails, the trace is printed and no track counts as current, so the
            // next request loads it again.
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Exception exception) {
            exception.printStackTrace();
            currentTrack = -1;
        }
    }

    public static void setVolume(int level) {
        // The level is clamped to 0..100, so 150 becomes 100 and -5 becomes 0, and it is stored
        // even when nothing is playing.
        volume = level;
        volume = Math.max(0, volume);
        volume = Math.min(100, volume);
        if (currentTrack == -1) {
            return;
        }

        VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
        volumeControl.setLevel(volume);
    }

    public static void play(int trackId, int loopCount) {
        if (trackId == -1) {
            return;
        }

        // Asking for the track already playing leaves it running rather than restarting it.
        if (trackId == currentTrack) {
            return;
        }
        if (currentTrack != -1) {
            closeCurrent();
        }

        if (Clock.screenState == Clock.STATE_BATTLE_INTRO) {
            lastTrack = trackId;
        }

        // The current track is recorded before loading; a failed load clears it again.
        currentTrack = trackId;
        loadTrack(trackId, loopCount);
        try {
            setVolume(volume);
            player.start();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * This leaves currentTrack alone because play sets it straight after.
     */
    private static void closeCurrent() {
        try {
            player.close();
        } catch (Exception ignored) {
            return;
        }
    }

    public static void release() {
        if (currentTrack == -1) {
            return;
        }
        try {
            player.close();
            // The track is cleared only when close does not throw.
            currentTrack = -1;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Stops the music where it is (canvas hidden, or a scene load that asked for it); resume()
     * starts it again.
     */
    public static void pause() {
        if (currentTrack == -1) {
            return;
        }
        try {
            // Under JSR-135, stop keeps the media position, so resume continues from there.
            player.stop();
        } catch (Exception ignored) {
            return;
        }
    }

    public static void resume() {
        if (currentTrack == -1) {
            return;
        }
        try {
            player.start();
        } catch (Exception ignored) {
            return;
        }
    }
}
