package ZenbeTor;

import javax.microedition.lcdui.Image;

/**
 * Storage class for an animated sprite. The animation data is referenced, not copied,
 * so several sprites can share the same animation.
 */
public final class Sprite
{
    /**
     * Pointer to animation data for the sprite.
     */
    
    public Animation animation;

    /**
     * Used when the animation the sprite refers to is taken from a frame strip.
     */
    
    public int offsetX;
    /**
     * Top-left pixel of the current cell inside the strip, plus the cell size copied from the
     * animation.
     */
    public int offsetY;
    public int cellWidth;
    public int cellHeight;

    /**
     * Used when the animation the sprite refers to is taken from an array of images.
     */
    
    public Image image;
    
    /**
     * Index of the current frame.
     */
    
    private int frameIndex;

    /**
     * For internal timer calculation.
     */
    
    public long nextTime;

    /**
     * Empty constructor. Initializes all fields to 0 or null values.
     */
    public Sprite()
    {
        frameIndex = 0;

        nextTime = 0;
        
        animation = null;

        image = null;
    }

    /**
     * Starts the sprite, setting its current frame to 0.
     * 
     * @param time The time reference for the initial internal timer setup
     */
    public final void start(long time)
    {
        // Sprites without an animation are skipped.

        if (animation == null)
        {
            return;
        }

        frameIndex = 0;

        // Set up the first frame.

        if (animation.fromStrip)
        {
            // Set the dimensions of the cut out image.

            cellWidth = animation.frameWidth;
            cellHeight = animation.frameHeight;

            // Calculate the coordinates in the image from which to start copying out the sub-image.

            offsetX = (animation.frameIndices[0] % animation.columns) * cellWidth;
            // Cell 7 with 3 columns and 16-pixel cells lies in column 1, row 2, giving offsetX 16
            // and offsetY 32. columns must not be zero.
            offsetY = (animation.frameIndices[0] / animation.columns) * cellHeight;
        }
        // Use the image as it is, pointing to it from the set of images.

        else
        {
            // Only image-array animations set image; for strips it keeps its previous value.
            image = animation.frames[0];
        }

        // Setup timer.

        nextTime = time + animation.frameDelay;
    }

    /**
     * Moves to the next frame in the sprite's timeline.
     * 
     * @param time The current time of the internal timer
     * @return True if sprite reached end of animation, false otherwise
     */
    public final boolean advance(long time)
    {        
        // At most one frame per call, and the next deadline counts from this call's time, so late
        // calls delay the rest of the animation rather than skip frames.
        boolean isLooped = false;

        // Change the frame only when timer is up.

        if (time >= nextTime && animation != null)
        {
            // Restart animation loop.

            if (frameIndex == animation.frameCount - 1)
            {
                // On the last frame this returns true each time the delay elapses, looping or not;
                // a non-looping animation simply stays on its last frame.
                if (animation.loop)
                {
                    frameIndex = 0;

                    // Reset the offsets that cut into the frame strip.

                    if (animation.fromStrip)
                    {
                        offsetX = (animation.frameIndices[0] % animation.columns) * cellWidth;
                        offsetY = (animation.frameIndices[0] / animation.columns) * cellHeight;
                    }
                    // Reset the current frame pointer from sprite so that the new image to be set is the first one.

                    else
                    {
                        image = animation.frames[0];
                    }
                }

                isLooped = true;
            }
            // Move forward within the animation frame sequence.

            else
            {
                frameIndex++;

                // Move the offsets within the frame strip.

                if (animation.fromStrip)
                {
                    // Same cell-to-pixel split as in start, for the new frame.
                    offsetX = (animation.frameIndices[frameIndex] % animation.columns) * cellWidth;
                    offsetY = (animation.frameIndices[frameIndex] / animation.columns) * cellHeight;
                }
                // Move the current frame pointer from sprite so the sprite must point to the next image.

                else
                {
                    image = animation.frames[frameIndex];
                }
            }
            
            // Update the timer now we've switched to a new frame.
            
            nextTime = time + animation.frameDelay;
        }

        // Report animation loop end.
        
        return isLooped;
    }
}
