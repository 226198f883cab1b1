package ZenbeTor;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loads a list of sound resources and plays them one at a time.
 */
public final class SoundPlayer
{
    /**
     * Sound count, resource paths, types and the current player.
     */

    int soundCount;
    /**
     * paths and types are parallel arrays indexed by sound id.
     */
    String[] paths;
    int[] types;
    Player player;

    public SoundPlayer()
    {
        reset();
    }

    /**
     * Reset all parameters.
     */
    public final void reset()
    {
        this.soundCount = 0;
        this.paths = null;
        this.types = null;
        this.player = null;
    }

    /**
     * Reads the paths and types of the sounds from the file specified by 'path'
     * and load them in their corresponding collections.
     */
    public final boolean load(String path, boolean streaming)
    {
        int soundType;

        // Number of sound groups, each group sharing one type.

        int groupCount = 0;

        ResourceReader reader = new ResourceReader();

        // Read sound data.

        reader.open(path, 0);
        // The group sizes must add up to no more than soundCount; unfilled entries keep a null
        // path and type 0.
        soundCount = Integer.parseInt(reader.readString());
        paths = new String[soundCount];
        types = new int[soundCount];
        groupCount = Integer.parseInt(reader.readString());

        int index = 0;
        String type;

        for (int group = 0; group < groupCount; ++group)
        {
            // Read sound type.
            type = reader.readString();

            // The comparison is exact and case-sensitive, so "MIDI" or "WAV" get the unplayable
            // type.
            if (type.compareTo("midi") == 0)
            {
                soundType = 0;
            }
            else if (type.compareTo("wav") == 0)
            {
                soundType = 1;
            }
            else
            {
                soundType = 2;   // unknown types are not played
            }

            // Skip a value that is not used.

            Integer.parseInt(reader.readString());

            // Read the number of sounds in this group.

            int groupSize = Integer.parseInt(reader.readString());

            // Read the paths of the sounds in this group.

            for (int i = 0; i < groupSize; ++i)
            {
                types[index] = soundType;
                paths[index] = reader.readString();
                index++;
            }
        }

        reader.close();

        return true;
    }

    /**
     * Plays the requested sound.
     * 
     * @param soundId The index of the sound in the sounds collection
     * @param loopCount The number of times the sound will be looped
     */
    public final void play(int soundId, int loopCount)
    {
        // The stop call below ignores its argument and releases whatever player is current, so
        // only one sound plays at a time.
        VolumeControl volume = null;

        // Stop player if currently in use.

        stop(soundId);

        if (createPlayer(soundId))
        {
            // Play the sound with the given parameters.

            try
            {
                // The loop count must be set before start, since a started Player rejects it;
                // realize and prefetch follow the Player lifecycle.
                player.setLoopCount(loopCount);
                player.realize();
                player.prefetch();
                volume = (VolumeControl)player.getControl("VolumeControl");
                // VolumeControl levels run from 0 to 100, so this is half volume.
                volume.setLevel(50);
                player.start();
                Thread.sleep(50);

            } // try
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Stops the current player.
     * 
     * @param soundId The index of the sound in the sounds collection
     */
    public final void stop(int soundId)
    {
        // Check to see if the player has been stopped.

        if (player != null)
        {
            try
            {
                // The player field is not cleared here; createPlayer resets it before making the
                // next one.
                player.stop();
                player.deallocate();
                Thread.sleep(50);

                player.close();
            } // try

            catch (Exception e)
            {
            }
        }
    }

    /**
     * Creates a player for the requested sound.
     * 
     * @param soundId The index of the sound in the sounds collection
     */
    private final boolean createPlayer(int soundId)
    {
        // Create a player.
        boolean noException = false;

        String type = null;
        InputStream stream = null;


        // Cleared first so a failed creation leaves no stale player for play or stop to use.
        player = null;

        // Get the sound path and type via the 'soundId' index.
        if (paths != null)
        {
            // soundId must be between 0 and soundCount - 1.
            stream = this.getClass().getResourceAsStream(paths[soundId]);
        }

        if (types != null)
        {
            // Type 0 maps to MIDI and 1 to WAV; any other type gives no MIME type, so no player is
            // created and false is returned.
            switch (types[soundId])
            {
                case 0:
                    type = "audio/midi";
                    break;

                case 1:
                    type = "audio/x-wav";
                    break;

                default:
                    type = null;
            } // switch
        }

        // Create the player.

        if (stream != null && type != null)
        {
            try
            {
                player = Manager.createPlayer(stream, type);
                noException = true;
            } // try
            catch (Exception e)
            {
            }
        }

        return noException;
    }
}
