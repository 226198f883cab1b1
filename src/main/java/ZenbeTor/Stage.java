package ZenbeTor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling scene made of layers, loaded from a resource file.
 */
public final class Stage
{
    /**
     * Stage images and its image count.
     */

    public int imageCount;
    public Image[] images;

    /**
     * Frame sets (animations) and their count.
     */

    public int frameSetCount;
    Animation[] frameSets;

    /**
     * Sprite and its sprite count.
     */

    public int spriteCount;
    Sprite[] sprites;

    /**
     * Layer and its layer count.
     */

    public int layerCount;
    Layer[] layers;

    /**
     * Stage position, movement step and movement limit.
     */

    public int posX;
    public int posY;

    public int minX;
    public int minY;

    public int maxX;
    public int maxY;

    public int speedX;
    public int speedY;

    // Set if the stage will bounce when it hits a limit.
    
    public boolean bounce;

    /**
     * Loads a stage from the specified file.
     * 
     * @param path The path to the file containing a stage 
     */
    public final void load(String path)
    {
        ResourceReader reader = new ResourceReader();
        
        int loop;

        // Read images.

        reader.open(path, 0);
        // One reader supplies every stage value as consecutive sections: images, frame sets,
        // sprites, layers, then limits, speeds and start position.
        imageCount = Integer.parseInt(reader.readString());
        images = new Image[imageCount];

        for (loop = 0; loop < imageCount; ++loop)
        {
            try
            {
                // A path that fails to load leaves a null entry, and loading continues with the
                // next one.
                images[loop] = Image.createImage(reader.readString());
            }
            catch (Exception e)
            {
                
            }
        }

        // Read frame sets.

        frameSetCount = Integer.parseInt(reader.readString());
        frameSets = new Animation[frameSetCount];

        for (loop = 0; loop < frameSetCount; ++loop)
        {
            frameSets[loop] = new Animation();
            // Each frame set lives in its own resource file, and its image indices refer to this
            // stage's images array.
            frameSets[loop].load(reader.readString(), images);
        }

        // Read sprites (each sprite must be linked to a frame set).

        spriteCount = Integer.parseInt(reader.readString());
        sprites = new Sprite[spriteCount];

        for (loop = 0; loop < spriteCount; ++loop)
        {
            sprites[loop] = new Sprite();
            // The value indexes frameSets; several sprites may share one frame set.
            sprites[loop].animation = frameSets[Integer.parseInt(reader.readString())];
        }

        // Read layers (each layer has a unique sprite).

        layerCount = Integer.parseInt(reader.readString());
        layers = new Layer[layerCount];

        for (loop = 0; loop < layerCount; ++loop)
        {
            layers[loop] = new Layer();
            layers[loop].load(reader.readString());
            // Layer i takes sprite i, so spriteCount must be at least layerCount.
            layers[loop].sprite = sprites[loop];
        }

        // Read stage maximum and minimum posX and posY positions (for stage and viewport corner pan) and others.

        maxX = Integer.parseInt(reader.readString());
        // File order is maxima before minima.
        maxY = Integer.parseInt(reader.readString());
        minX = Integer.parseInt(reader.readString());
        minY = Integer.parseInt(reader.readString());
        speedX = Integer.parseInt(reader.readString());
        speedY = Integer.parseInt(reader.readString());
        posX = Integer.parseInt(reader.readString());
        posY = Integer.parseInt(reader.readString());
        bounce = Integer.parseInt(reader.readString()) == 1;
    }

    /**
     * Starts the stage building. This method must be called once before update().
     * 
     * @param time The time of the internal stage timer for updating all the layers to their initial positions
     */
    public final void start(long time)
    {
        // load must come first; each layer returns to its origin and restarts its sprite.
        for (int layer = 0; layer < layerCount; ++layer)
        {
            layers[layer].start(time);
        }
    }

    /**
     * Updates the stage, all its elements and repositions the stage position based on the moving data.
     * 
     * @param time The time in milliseconds when the stage is being handled
     */
    public final void update(long time)
    {
        for (int layer = 0; layer < layerCount; ++layer)
        {
            layers[layer].update(time);
        }

        // Update scenery position.

        posX += speedX;
        posY += speedY;

        // Anticipate boundaries and stage movement bounce.

        if (posX >= maxX)
        {
            posX = maxX;
            // Landing exactly on a limit also reverses the speed.
            if (bounce)
            {
                speedX = -speedX;
            }
        }
        else if (posX <= minX)
        {
            posX = minX;
            if (bounce)
            {
                speedX = -speedX;
            }
        }

        // Vertical movement is clamped but never reversed, even with bounce set.
        if (posY >= maxY)
        {
            posY = maxY;
        }
        else if (posY <= minY)
        {
            posY = minY;
        }
    }

    /**
     * Draws the stage layer after layer.
     * 
     * @param g The graphics context to paint the stage on
     */
    public final void paint(Graphics g)
    {
        for (int layer = 0; layer < layerCount; ++layer)
        {
            // Layers are painted in index order, so later layers cover earlier ones.
            layers[layer].paint(g, posX, posY);
        }
    } 
}
