package ZenbeTor;

import javax.microedition.lcdui.Font;

public final class TextWrapper 
{
    /**
     * Wraps a raw string to fit into a width (used for writing longer text in the game).
     * 
     * Specific behavior:
     * - the string is wrapped by splitting it into chunks no longer than the width
     * - allows writing '|' character in the string, to force text to go to a new line
     *
     * @return array (rows) of strings (what fits on one line)
     */
    public static final String[] wrapText(String str, int width, Font font)
    {
        // At first, let's determine how many rows we'll have, and build a new
        // string including all the characters to split it using the '|' character.

        int rows = 1;
        // Built text with '|' between rows; splitLines later cuts it at that character.
        StringBuffer tmpStr = new StringBuffer("");

        int strLen = str.length();
        int startCh = 0, endCh;
        int strWidth = 0, tmpWidth = 0;

        // Check for the trivial case: the string can be displayed on one row.

        if (font.stringWidth(str) <= width)
        {
            // Still, need to check whether the string has some '|'in it,
            // because in that case, that means multiple lines.

            for (int i = 0; i < str.length(); ++i)
            {
                // Short text is kept whole, but each '|' in it still adds a row.
                if (str.charAt(i) == '|')
                {
                    rows++;
                }
            }

            tmpStr.append(str);
        }
        else
        {
            // Need to wrap the string...

            for (int ch = 0; ch < strLen; ++ch)
            {
                // A word ends at a space, a '|' or the last character; endCh excludes the
                // delimiter except at the end of the text.
                if (str.charAt(ch) == ' ' || ch == strLen - 1 || str.charAt(ch) == '|')
                {
                    endCh = ch;
                    
                    // Handle case where the last characters must be printed.

                    if (ch == strLen - 1)
                    {
                        endCh = strLen;
                    }

                    // Continue if the substring from 'startCh' to 'endCh' isn't
                    // zero-length.

                    if ((tmpWidth = font.substringWidth(str, startCh, endCh - startCh)) != 0)
                    {
                        // Case 1: The substring fits on the current row.

                        if (tmpWidth <= width)
                        {
                            // The word joins the current row if it fits beside what is there;
                            // otherwise it opens a new row.
                            if (strWidth + tmpWidth <= width)
                            {
                                tmpStr.append(str.substring(startCh, endCh));
                                strWidth += tmpWidth;
                            }
                            else
                            {
                                // Mark a row wrap-up in 'tmpStr', except at
                                // the start of the text.

                                if (startCh != 0)
                                {
                                    tmpStr.append('|');
                                }
                                tmpStr.append(str.substring(startCh, endCh));
                                strWidth = tmpWidth; rows++;
                            }
                        }
                        // Case 2: The substring doesn't fit on the current row.
                        // Split the word itself over several rows.

                        else
                        {
                            // Split positions within the word.

                            int tmpCh, tmpCh1, tmpCh2;

                            tmpCh = tmpCh1 = tmpCh2 = startCh;

                            // A long word fills the rest of the current row only if that row is
                            // less than half full; otherwise it starts on a new row.
                            if (strWidth < width / 2)
                            {
                                // Find where the string must be split.

                                while (strWidth + font.substringWidth(str, tmpCh1, tmpCh2 - 
                                        tmpCh1) <= width)
                                {
                                    tmpCh2++;
                                }
                                // The loop stops one character past the longest piece that fits,
                                // so step back one.
                                tmpCh2--;

                                tmpStr.append(str.substring(tmpCh1, tmpCh2));
                                tmpCh = tmpCh2;
                            }

                            // Each remaining piece takes its own row. With 10-pixel characters and
                            // width 50, a 12-character word on an empty row becomes pieces of 5, 5
                            // and 2.
                            while (tmpCh < endCh)
                            {
                                tmpCh1 = tmpCh2 = tmpCh;

                                // Find where the string must be split.

                                while (tmpCh2 <= endCh &&
                                       font.substringWidth(str, tmpCh1, tmpCh2 - tmpCh1) <= width)
                                {
                                    tmpCh2++;
                                }
                                tmpCh2--;

                                // Mark a row wrap-up in 'tmpStr', except at
                                // the start of the text.

                                if (tmpCh != 0)
                                {
                                    tmpStr.append('|');
                                }

                                tmpStr.append(str.substring(tmpCh1, tmpCh2));
                                // The last piece's width becomes the row width, so the next word
                                // can continue on that row.
                                strWidth = font.substringWidth(str, tmpCh1, tmpCh2 - tmpCh1);

                                tmpCh = tmpCh2;
                                rows++;
                            }
                        }
                    }   // 'tmpWidth != 0'. 

                    // Start a new line if jump character is used.

                    if (str.charAt(ch) == '|')
                    {
                        // An explicit '|' always starts a new row with zero width.
                        tmpStr.append('|'); rows++; strWidth = 0;
                    }

                    // Append a space to the current row if there is enough
                    // room to show it.

                    else if (ch < strLen - 1 && strWidth != 0 && strWidth <= width - font.stringWidth(" "))
                    {
                        // A space is kept only after a word on a non-empty row with room for it
                        // and never for the final character, so rows never start with one.
                        tmpStr.append(" "); strWidth += font.stringWidth(" ");
                    }

                    // Update string character count.

                    startCh = ch + 1;
                }
            }   // The main 'for' loop.
        }

        // Now build the text rows to be returned.

        return splitLines(tmpStr, rows);
    } 

    private static final String[] splitLines(StringBuffer str, int rows)
    {
        int curRow = 0;
        int startCh = 0;
        // lines is sized by rows; a row with nothing after the final '|', or an empty text, leaves
        // its entry null.
        String[] lines = new String[rows];
        int length = str.length();

        for (int ch = 0; ch < length; ++ch)
        {
            if (str.charAt(ch) == '|')
            {
                lines[curRow] = str.toString().substring(startCh, ch);
                
                curRow++;
                startCh = ch + 1;
            }
            else     // Get the last line.
            {
                if (ch == length - 1)
                {
                    lines[curRow] = str.toString().substring(startCh, ch + 1);
                }
            }
        }

        return lines;
    }
}
