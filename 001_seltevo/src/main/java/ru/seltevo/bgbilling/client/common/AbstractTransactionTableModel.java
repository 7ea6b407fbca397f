/*
 * Defines the column helpers and value lookup shared by transaction tables. Subclasses call the
 * addColumn helpers to build their columns from the fixed property ids and renderers. Values of
 * the status column go through an overridable hook, while all other columns use the base model
 * lookup. getParameter reads one "name value" entry from a text block with one entry per line.
 */
package ru.seltevo.bgbilling.client.common;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public abstract class AbstractTransactionTableModel<T>
    extends BGTableModel<T>
{
    /**
     * Separator between the lines of a parameters string.
     */
    final static String CHAR_ENTER = "\n";

    /**
     * Property identifiers the columns are bound to; getValue compares against COLUMN_STATUS to
     * choose the status hook.
     */
    final static String COLUMN_ID = "id";
    final static String COLUMN_SUM = "sum";
    final static String COLUMN_STATUS = "status";
    final static String COLUMN_CREATE_DATE = "createDate";
    final static String COLUMN_CONTRACT_TITLE = "contractTitle";
    final static String COLUMN_TRANSACTION_ID = "transactionId";
    final static String COLUMN_TRANSACTION_DATE = "transactionDate";

    public AbstractTransactionTableModel( String prefix, Class<T> clazz )
    {
        super( prefix, clazz );
    }

    protected void addColumnId()
    {
        addColumn( "ID", 80, 80, 80, COLUMN_ID, true ).setTableCellRenderer( DecimalTableCellRenderer.INTEGER );
    }

    protected void addColumnSum()
    {
        addColumn( "Сумма", 120, 120, 120, COLUMN_SUM, true ).setTableCellRenderer( DecimalTableCellRenderer.DEFAULT );
    }

    protected void addColumnStatus()
    {
        addColumn( "Cтатус", -1, -1, -1, COLUMN_STATUS, true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER );
    }

    protected void addColumnCreateDate()
    {
        addColumn( "Дата создания", -1, 180, 180, COLUMN_CREATE_DATE, true ).setTableCellRenderer( new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss", 0 ) );
    }

    protected void addColumnTransactionDate()
    {
        addColumn( "Дата обработки", -1, 180, 180, COLUMN_TRANSACTION_DATE, true ).setTableCellRenderer( new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss", 0 ) );
    }

    protected void addColumnTransactionId()
    {
        addColumn( "ID транзакции", -1, 150, 150, COLUMN_TRANSACTION_ID, true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER );
    }

    protected void addColumnContractTitle()
    {
        addColumn( "Договор", -1, 200, 200, COLUMN_CONTRACT_TITLE ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER );
    }

    /**
     * The identifier of the column, not its position, decides the path, so the status hook follows
     * the column wherever it sits.
     */
    @Override
    public Object getValue( T payment, int column )
    {
        if( COLUMN_STATUS.equals( getIdentifier( column ) ) )
        {
            return getStatusValue( payment, column );
        }

        return super.getValue( payment, column );
    }

    /**
     * By default the status value is the plain property; subclasses override this to show it in
     * another way.
     */
    protected Object getStatusValue( T payment, int column )
    {
        return super.getValue( payment, column );
    }

    /**
     * Takes the first line starting with name and drops name plus one separator character, then
     * trims. With "a:5\nb:7" and name "b" it returns "7". A null text or no matching line gives
     * "". A line equal to name gives "", because Math.min keeps the substring index within the
     * line. Matching is by prefix, so an earlier line "bb:1" would match "b" first.
     */
    protected String getParameter( String parameters, String name )
    {
        String paramValue = "";

        if( parameters != null )
        {
            for( String parameterString : parameters.split( CHAR_ENTER ) )
            {
                if( parameterString.startsWith( name ) )
                {
                    paramValue = parameterString.substring( Math.min( name.length() + 1, parameterString.length() ) ).trim();
                    break;
                }
            }
        }

        return paramValue;
    }
}
