/*
 * Renders java.util.Date cells in a Swing table as text through a DateFormat chosen at
 * construction, with a horizontal alignment; every constructor funnels into the two-argument one,
 * which fixes both for the renderer's life.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * DefaultTableCellRenderer for displaying Dates.
 */
public class DatetimeTableCellRenderer extends DefaultTableCellRenderer
{
    public static final String DATE_FORMAT_DDMMYYYY = "dd.MM.yyyy";
    public static final String DATE_FORMAT_DDMMYYYY_HHMMSS = "dd.MM.yyyy HH:mm:ss";
    /**
     * Shared ready-made renderers; the first two are centered, the month-and-year one is
     * left-aligned.
     */
    public static final DatetimeTableCellRenderer DEFAULT_DDMMYYYY = new DatetimeTableCellRenderer( DATE_FORMAT_DDMMYYYY );
    public static final DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS = new DatetimeTableCellRenderer();
    public static final DatetimeTableCellRenderer DEFAULT_MMMM_YYYY = new DatetimeTableCellRenderer( "MMMM yyyy", LEFT );

    private DateFormat formatterDateTime = null;

    public DatetimeTableCellRenderer()
    {
        this( new SimpleDateFormat( DATE_FORMAT_DDMMYYYY_HHMMSS ) );
    }

    public DatetimeTableCellRenderer( String pattern )
    {
        this( new SimpleDateFormat( pattern ) );
    }

    public DatetimeTableCellRenderer( String pattern, int horizontalAlignment )
    {
        this( new SimpleDateFormat( pattern ), horizontalAlignment );
    }

    public DatetimeTableCellRenderer( DateFormat dateFormat )
    {
        this( dateFormat, CENTER );
    }

    /**
     * The other constructors pass CENTER when no alignment is given.
     */
    public DatetimeTableCellRenderer( DateFormat dateFormat, int horizontalAlignment )
    {
        formatterDateTime = dateFormat;
        setHorizontalAlignment( horizontalAlignment );
    }

    @Override
    public void setValue( Object value )
    {
        // Only Date values go through the formatter; null and all other types fall back to the
        // default renderer, which shows null as empty text and other values by their string form.
        if( value instanceof Date )
            setText( value == null ? "" : formatterDateTime.format( value ) );
        else
            super.setValue( value );
    }
}
