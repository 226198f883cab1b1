package ZenbeTor;

import java.io.InputStreamReader;

/**
 * Parses data from a text resource file.
 */
public final class ResourceReader
{
    /**
     * The path to the resource file.
     */
    public String path = null;
     
    /**
     * The current section being parsed.
     */
    private int sectionId = 0;
    
    /**
     * The input stream reader for accessing the resource file.
     */
    private InputStreamReader reader = null;

    /**
     * Opens a resource file for parsing.
     *
     * @param path the path to the resource file
     * @param sectionId the ID of the section to be parsed
     */
    public final void open(String path, int sectionId)
    {
        // A negative section id or a null path leaves the current state and stream unchanged.
        if (sectionId < 0 || path == null)
        {
            return;
        }

        this.path = path;
        this.sectionId = sectionId;

        // A stream from an earlier open is closed before the new one replaces it.
        if (this.reader != null)
        {
            try
            {
                this.reader.close();
            }
            catch (Exception ex)
            {

            }

            this.reader = null;
        }

        // The file is read with the platform's default character encoding.
        this.reader = new InputStreamReader(this.getClass().getResourceAsStream(this.path));

        return;
    }

    /**
     * Closes the reader.
     */
    public final void close()
    {
        if (this.reader != null)
        {
            try
            {
                this.reader.close();
            }
            catch (Exception ex)
            {
            }
            this.reader = null;
        }
    }

    /**
     * Reads the next data string from the resource file.
     *
     * @return the next data string from the resource file
     */
    public final String readString()
    {
        if (sectionId < 0 || path == null || reader == null)
        {
            return null;
        }

        // If the section is not found, or any exception occurs, the result is this empty string.
        String readString = "";
        try
        {
            StringBuffer strBuf = new StringBuffer();
            boolean foundSection = false;
            // Any value other than -1, so the scanning loops run at least once.
            int ch = -2;

            // The file is a sequence of "{id}{data}" pairs; each call scans forward for the id
            // equal to sectionId and never rewinds, so ids must appear in the order they are
            // requested.
            while (ch != -1 && !foundSection)
            {
                // Parse until find the beginning of a section.
                while (ch != -1 && ch != '{')
                {
                    ch = reader.read();
                }

                // Get the section ID.
                StringBuffer tmp = new StringBuffer();
                while (ch != -1 && ch != '}')
                {
                    ch = reader.read();
                    if (ch != '}')
                    {
                        tmp.append((char) ch);
                    }
                }

                // The id must be a bare integer; anything else throws, and the handler below then
                // returns the empty result.
                if (Integer.parseInt(tmp.toString()) == this.sectionId)
                {
                    foundSection = true;
                }
                else
                {
                    // Skip the section's data.
                    while (ch != -1 && ch != '{')
                    {
                        ch = reader.read();
                    }
                    while (ch != -1 && ch != '}')
                    {
                        ch = reader.read();
                    }
                }
            }

            if (foundSection)
            {
                // Get the section's data string.
                while (ch != -1 && ch != '{')
                {
                    ch = reader.read();
                }

                while (ch != -1 && ch != '}')
                {
                    ch = reader.read();
                    if (ch != '}')
                    {
                        // Data runs up to the next '}', so a value cannot contain that character.
                        strBuf.append((char) ch);
                    }
                }

                // increase section id so the next one can be read
                this.sectionId++;
                
                readString = strBuf.toString();
            }

            if (ch == -1)
            {
                reader.close();
            }
        }
        catch (Exception ex)
        {
        }

        return readString;
    }
}
