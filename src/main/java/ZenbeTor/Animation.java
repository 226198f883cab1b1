package ZenbeTor;

import javax.microedition.lcdui.Image;

/**
 * Stores the data of an animation being a set of either images, or frames obtained by cutting up
 * the frames in a larger image, which is called here "frame strip".
 */
public final class Animation
{
    /**
     * Number of frames in the animation.
     */
    
    public int frameCount;

    /**
     * Animation frame delay in milliseconds.
     */
    
    public int frameDelay;
    
    /**
     * Animation frame array, in case we have a set of images for the animation.
     */
    
    public Image[] frames;
    
    /**
     * Array used for keeping indices for the image obtained by cutting up the frame strip.
     */
    
    public int[] frameIndices;
    
    /**
     * The width of a single frame in the frame strip.
     */
    
    public int frameWidth;

    /**
     * The height of a single frame in the frame strip.
     */
    
    public int frameHeight;

    /**
     * Animation frame strip frame count per row.
     */
    
    public int columns;

    /**
     * If 'true', then the animation is taken from a frame strip, otherwise it is taken from an array of images.
     */
    
    public boolean fromStrip;

    /**
     * Set if the animation must be looped when it ends.
     */
    
    public boolean loop;
    
    public Animation()
    {
        reset();
    }

    /**
     * Clears the frame arrays and resets the frame count, delay and loop flag.
     */
    public final void reset()
    {
        frameCount = 0;
        frameDelay = 0;

        frameIndices = null;
        frames = null;

        loop = false;
    }

    /**
     * Loads animation data from the resource file specified by 'path', and sets
     * up the 'frames' array for holding the animation's frame images.
     */
    public final void load(String path, Image[] imageArray)
    {
        // Clears the arrays first, so a file with zero frames or zero delay leaves both arrays
        // null instead of keeping the previous animation's data.
        reset();
        
        ResourceReader reader = new ResourceReader();

        reader.open(path, 0);
        // Each readString call returns the next numbered section, so these values must appear in
        // the file in exactly this order.
        fromStrip = Integer.parseInt(reader.readString()) == 1;
        frameCount = Integer.parseInt(reader.readString());
        frameDelay = Integer.parseInt(reader.readString());
        loop = Integer.parseInt(reader.readString()) == 1;

        // If we deal with an animation that is taken from a frame strip,
        // read in the strip's description data and prepare
        // this.frameIndices array for it.

        if (fromStrip)
        {
            // These three values are in the file only for strip animations; reading them for image
            // animations would shift every later value.
            columns = Integer.parseInt(reader.readString());
            frameWidth = Integer.parseInt(reader.readString());
            frameHeight = Integer.parseInt(reader.readString());
        }

        // Create the arrays for frame image indices, depending
        // on how the animation's frames were stored
        // (frame strip, or individual images).

        if (frameCount > 0 && frameDelay > 0)
        {
            // With no frames or no delay neither array is created, and the frame entries that
            // follow in the file are not read.
            if (fromStrip)
            {
                // Frame strip was used.

                frameIndices = new int[frameCount];
            }
            else
            {
                // Individual frame images were used.

                frames = new Image[frameCount];
            }
        }

        // Get the image indices and place them in the appropriate arrays.

        if (fromStrip && frameIndices != null || !fromStrip && frames != null)
        {
            for (int i = 0; i < frameCount; ++i)
            {
                if (fromStrip)
                {
                    // A cell number in the strip, counted row by row; Sprite turns it into pixel
                    // offsets using columns.
                    frameIndices[i] = Integer.parseInt(reader.readString());
                }
                else
                {
                    // The value indexes imageArray, so it must be below that array's length.
                    frames[i] = imageArray[Integer.parseInt(reader.readString())];
                }
            }
        }
    }
}
