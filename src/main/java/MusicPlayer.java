/*
 * Plays background MIDI tracks through one MMAPI Player held by a single shared instance.
 * getInstance creates that instance on its first call and binds it to the given canvas. setVolume
 * clamps a static level, and play applies it to each track it starts. play maps a request to one
 * of three MIDI resources, stops playback, or restarts the track already loaded. GameMain.paused
 * is set when a track is requested and cleared when playback stops.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    static MusicPlayer instance = null;
    /**
     * -99 never equals a resolved track, so the first play request always loads.
     */
    static byte currentTrack = -99;
    static int volume = 10;
    GameCanvas midlet = null;
    Player player = null;
    VolumeControl volumeControl;

    private MusicPlayer(GameCanvas canvas)
    {
        midlet = canvas;
    }

    /**
     * Only the call that creates the instance uses the canvas; later arguments are ignored.
     */
    public static MusicPlayer getInstance(GameCanvas canvas)
    {
        if (instance == null)
        {
            instance = new MusicPlayer(canvas);
        }

        return instance;
    }

    /**
     * Clamps to 0..100, so 150 stores 100 and -5 stores 0. A playing track keeps its old level
     * until play applies this one.
     */
    public static void setVolume(int level)
    {
        volume = level;
        if (level < 0)
        {
            volume = 0;
        }
        else if (volume > 100)
        {
            volume = 100;
        }
    }

    public final void play(byte track, int loopCount)
    {
        // -99 picks the track from the canvas state, -1 stops playback
        if (track == -99)
        {
            // A canvas that is not visible selects track 1, /2.mid; a visible one selects track 0,
            // /1.mid.
            if (!midlet.visible)
            {
                track = 1;
            }
            else
            {
                track = 0;
            }
        }

        if (track == -1)
        {
            // Playback stops only while GameMain.paused is set, and stopping clears it.
            if (player != null)
            {
                try
                {
                    if (GameMain.paused)
                    {
                        player.stop();
                        GameMain.paused = false;
                    }
                }
                catch (Exception e) {}
            }
        }
        else
        {
            if (!GameMain.paused)
            {
                GameMain.paused = true;
            }

            // Requesting the current track again only reapplies the volume and restarts playback
            // without reloading, unless an earlier load left no player.
            if (currentTrack != track || player == null)
            {
                // The previous Player is closed before a different track loads.
                if (player != null)
                {
                    player.close();
                    player = null;
                }

                currentTrack = track;
                String path = "";
                switch (track)
                {
                case 0:
                    path = "/1.mid";
                    break;

                case 1:
                    path = "/2.mid";
                    break;

                case 2:
                    path = "/3.mid";
                    break;

                default:
                    break;
                }

                InputStream stream = null;
                try
                {
                    midlet.midlet.getClass();
                    stream = getClass().getResourceAsStream(path);
                    player = Manager.createPlayer(stream, "audio/midi");
                    // loopCount goes straight to setLoopCount, where -1 loops without end.
                    player.setLoopCount(loopCount);
                    // The Player must be realized before its VolumeControl can be fetched, and
                    // prefetched before it starts.
                    player.realize();
                    player.prefetch();
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                    player.start();
                    stream.close();
                }
                catch (Exception e)
                {
                    // Any failure closes the stream if possible and discards the errors. If no
                    // Player was created, the next request for the same track tries the load
                    // again.
                    try
                    {
                        stream.close();
                    }
                    catch (Exception closeError) {}
                }
            }
            else if (player != null)
            {
                try
                {
                    volumeControl.setLevel(volume);
                    player.start();
                }
                catch (Exception e) {}
            }
        }
    }
}
