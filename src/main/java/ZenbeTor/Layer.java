package ZenbeTor;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of a stage, showing one sprite that moves frame by frame.
 */
public final class Layer
{
    /**
     * Layer sprite reference, used for drawing on a scene.
     */
    
    public Sprite sprite;

    /**
     * These arrays are used for storing by-frame data.
     */
    
    public boolean[] visible;
    /**
     * durations hold each frame's length in the time units passed to update; stepX and stepY are
     * added to the position on every update while that frame is current.
     */
    public int[] durations;
    public int[] stepX;
    public int[] stepY;
    public boolean[] advanceFrame;
    
    /**
     * Current layer coordinates and their start values.
     */
    
    public int x, y;
    /**
     * The position returns to the origin on start and whenever a looping layer wraps.
     */
    public int originX, originY;
    
    /**
     * Current frame index and frame count.
     */
    
    public int index;
    public int count;
    
    /**
     * The timer counter. Holds the time value at which the next frame must be shown.
     */
    
    public long nextTime;
    
    /**
     * Set if the frame sequence restarts after the last frame.
     */
    
    public boolean loop;
    
    /**
     * Divisor for the viewport position when painting; a negative value
     * multiplies it instead.
     */
    
    int scale;

    /**
     * Number of times the image is drawn side by side horizontally;
     * 0 draws it once.
     */
    
    public int repeatCount;
    
    public Layer()
    {
        reset();
    }

    /**
     * Clears the by-frame arrays and the sprite reference.
     */
    public final void reset()
    {
        this.stepX =
        this.stepY = null;

        this.advanceFrame = null;

        this.visible = null;
        this.durations = null;
        this.sprite = null;
    }

    /**
     * Loads data specific to Layer objects.
     * 
     * @param path The path to the resource file containing the data of a layer.
     */
    public final void load(String path)
    {
        ResourceReader reader = new ResourceReader();

        // Read the number of frames.
        reader.open(path, 0);
        // count must be at least 1, because start reads durations[0] and update indexes every
        // array with index.
        count = Integer.parseInt(reader.readString());

        // Read loop flag.
        loop = Integer.parseInt(reader.readString()) == 1;

        // Read scale and the origin coordinates.
        scale = Integer.parseInt(reader.readString());
        originX = Integer.parseInt(reader.readString());
        originY = Integer.parseInt(reader.readString());

        // Init the arrays which store-by frame stuff.
        this.advanceFrame = new boolean[count];
        visible = new boolean[count];
        durations = new int[count];
        this.stepX = new int[count];
        this.stepY = new int[count];

        // Read stuff on a by-frame basis.
        for (int i = 0; i < count; ++i)
        {
            // Each frame is five values in this order: advance flag, visible flag, duration, x
            // step, y step.
            advanceFrame[i] = Integer.parseInt(reader.readString()) == 1;
            visible[i] = Integer.parseInt(reader.readString()) == 1;
            durations[i] = Integer.parseInt(reader.readString());
            this.stepX[i] = Integer.parseInt(reader.readString());
            this.stepY[i] = Integer.parseInt(reader.readString());
        }

        // Read the number of times the layer's image will be drawn
        // horizontally if the layer is made of repeated tiles.
        repeatCount = Integer.parseInt(reader.readString());
    }

    /**
     * Initializes a layer internally and affects its parent sprite as well.
     * 
     * @param time The time reference for updating the frame counter and 
     * internal timer.
     */
    public final void start(long time)
    {
        // Start layer properties.
        index = 0;
        x = originX;
        y = originY;
        nextTime = durations[index] + time;

        // Start layer sprite.
        sprite.start(time);
    }

    /**
     * Updates the layer controlled by the sprite data.
     * 
     * @param time The time reference for updating the layer frame counter and 
     * internal timer.
     */
    public final void update(long time)
    {
        // At most one frame is advanced per call, even if several durations have passed.
        if (time >= nextTime)
        {
            index++;

            if (index >= count)
            {
                if (loop)
                {
                    index = 0;

                    x = originX;
                    y = originY;
                }
                // In case the layer does not loop, reset the frame count to be last one.
                else
                {
                    // A finished non-looping layer stays on its last frame, and that frame's steps
                    // keep moving it on every update.
                    index = count - 1;
                }
            }

            // Calculate time when the new frame must be displayed.
            nextTime = time + durations[index];
        }

        // Advance the sprite's animation.
        if (advanceFrame[index])
        {
            // The sprite moves on only while the current frame allows it, and then still on its
            // own frame delay.
            sprite.advance(time);
        }

        // Update layer position using movement steps.
        x += stepX[index];
        // Steps are added per call, not per elapsed time, so the speed depends on how often update
        // runs.
        y += stepY[index];
    }

    /**
     * Paints the layer's current sprite on the graphics received as parameter.
     * 
     * @param g The graphics context over which the layer must be painted.
     * @param psX The x coordinate of the viewport.
     * @param psY The y coordinate of the viewport.
     */
    public final void paint(Graphics g, int psX, int psY)
    {
        // Don't paint invisible sprites.
        if (!visible[index])
        {
            return;
        }

        // Determine scaling factors if needed.
        if (scale < 0)
        {
            // A negative scale multiplies: scale -2 with psX 10 gives 20. A positive scale divides
            // with truncation: scale 3 with psX 10 gives 3. Zero leaves it unchanged.
            psX = -(psX * scale);
            psY = -(psY * scale);

        }
        else if (scale > 0)
        {
            psX = psX / scale;
            psY = psY / scale;
        }

        // Paint the sprite image.
        // If the layer's sprite is going to be repeated, draw it as many times as requested.
        if (repeatCount > 0)
        {
            // offset / width counts whole tiles scrolled past; xDraw is minus the remainder. Width
            // 100 and offset 250 put tiles at -50, 50, 150. Offset -30 gives xDraw 30.
            int offset = psX - x;
            int xClip = offset / sprite.image.getWidth();
            int xDraw = -(offset - (xClip * sprite.image.getWidth()));

            for (int i = 0; i < repeatCount; ++i)
            {
                g.drawImage(sprite.image, xDraw, y - psY, 
                    Graphics.LEFT | Graphics.TOP);

                xDraw += sprite.image.getWidth();
            }
        }
        // Not repeatable sprite, draw it once.
        else
        {
            g.drawImage(sprite.image, x - psX, y - psY, 
                Graphics.LEFT | Graphics.TOP);
        }
    }
}
