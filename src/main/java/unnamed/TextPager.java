/*
 * Wraps a string into lines that fit a width and font, then groups them into pages of as many
 * lines as fit the height, with 10 pixels between lines. Pages are read by index starting at 1,
 * and two pagers are equal when their layout and lines match.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPager
{

    private String[] lines;

    private int linesPerPage;

    private int pageCount;

    public TextPager( final String s, int width, int height, final int flags, Font font )
    {
        if ( font == null )
        {
            font = Display.defaultFont;
        }
        lines = Util.wrapText( s, width, font );

        // n lines need n*h + (n-1)*10 pixels, which gives n = (height+10)/(h+10). For example,
        // height 100 and font height 20 give 110/30 = 3 lines.
        linesPerPage = ( height + 10 ) / ( font.getHeight() + 10 );
        if ( linesPerPage <= 0 )
        {
            // When not even one line fits, lines is cleared. getPage then always throws.
            pageCount = 0;
            lines = null;
        }
        else
        {
            // For example, 7 lines at 3 per page give 6/3+1 = 3 pages. With no lines and 1 line
            // per page, the formula gives 0 and max raises it to 1.
            pageCount = Math.max( 1, ( lines.length - 1 ) / linesPerPage + 1 );
        }
    }

    public final int getPageCount()
    {
        return pageCount;
    }

    public final String[] getPage( final int index )
    {
        // pages are numbered from 1
        if ( index > 0 && index <= pageCount )
        {
            final int first = ( index - 1 ) * linesPerPage;
            // The last page may be short. Page 3 of 7 lines starts at 6 and holds min(7, 9) - 6 =
            // 1 line, and a pager with no lines returns an empty page 1.
            final String[] page = new String[Math.min( lines.length, index * linesPerPage ) - first];
            for ( int i = 0; i < page.length; i++ )
            {
                page[i] = lines[i + first];
            }
            return page;
        }
        // Indexes below 1 or above pageCount are rejected.
        throw new IllegalArgumentException();
    }

    public final boolean equals( final Object o )
    {
        if ( o instanceof TextPager )
        {
            final TextPager compare = (TextPager) o;
            if ( linesPerPage != compare.linesPerPage )
            {
                return false;
            }
            if ( pageCount != compare.pageCount )
            {
                return false;
            }
            // equal linesPerPage means both or neither have lines
            if ( lines == null )
            {
                return true;
            }
            if ( lines.length != compare.lines.length )
            {
                return false;
            }
            for ( int i = 0; i < lines.length; i++ )
            {
                if ( !lines[i].equals( compare.lines[i] ) )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
