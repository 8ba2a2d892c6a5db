/*
 * Plays MIDI clips from TextResources through one MMAPI Player at a time. play closes the current
 * clip and starts a new one. playInterrupting marks its clip as suspended, so later play and pause
 * calls do nothing until resume closes it. reset closes either kind, and disabling stops playback
 * and blocks new clips.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {

    // ========================================================================
    // Fields
    // ========================================================================
    private Player player;
    private boolean enabled = true;
    /**
     * True while a clip started by playInterrupting holds the player.
     */
    private boolean suspended;

    // ========================================================================
    // Enable / disable
    // ========================================================================
    public final void setEnabled(boolean state) {
        enabled = state;
        if (!enabled) {
            reset();
        }
    }

    // ========================================================================
    // Playback control
    // ========================================================================
    public final void play(int midiId, int loopCount) {
        // Skipped entirely while an interrupting clip is playing.
        if (enabled && !suspended && midiId != -1) {
            pause();
            startMidi(midiId, loopCount);
        }
    }

    public final void playInterrupting(int midiId, int loopCount) {
        if (enabled && midiId != -1) {
            // reset closes the current player of either kind before the interrupting clip starts.
            reset();
            suspended = true;
            startMidi(midiId, loopCount);
        }
    }

    public final void pause() {
        if (player != null && !suspended) {
            closePlayer();
        }
    }

    public final void resume() {
        if (player != null && suspended)
	{
            closePlayer();
        }
        suspended = false;
    }

    /**
     * resume closes an interrupting player and pause closes a normal one, so whichever is active
     * gets closed and suspended ends up false.
     */
    public final void reset() {
        resume();
        pause();
    }

    // ========================================================================
    // PlayerListener
    // ========================================================================
    public final void playerUpdate(Player p, String event, Object data) {
        // intentionally empty – callback not needed
    }

    // ========================================================================
    // Private helpers
    // ========================================================================
    private void startMidi(int midiId, int loopCount) {
        // Any failure ends setup silently, leaving player as it was assigned up to that point.
        try {
            ByteArrayInputStream is =
                    new ByteArrayInputStream(TextResources.getBytes(midiId));

            player = Manager.createPlayer(is, "audio/midi");
            player.addPlayerListener(this);
            player.prefetch();

            // The volume control is optional on a device; level 100 is the top of its 0 to 100
            // scale.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }

            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            // ignore – playback errors are not fatal
        }
    }

    private void closePlayer() {
        try {
            player.close();
        } catch (Exception e) {
            // ignore
        }
        player = null;
    }
}
