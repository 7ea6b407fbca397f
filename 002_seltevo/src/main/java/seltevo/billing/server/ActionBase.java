/*
 * Serves as the shared base for billing server actions that answer HTTP requests. The
 * servlet-facing init binds the request, response and session and reads the user and contract ids.
 * It then hands off to the second init, which takes pooled database connections as the class's
 * ActionConType annotation chooses and loads the module's setup. A subclass runs doAction and
 * writes its result either into the DOM tree under rootNode or into dataMap, which init places on
 * the request; setData routes by outputMode to the matching fill hook. Connections stay open until
 * freeConnection is called. The other helpers parse request parameters with silent fallback to
 * defaults, build XML lists from SQL, and pack or format bitmasks of numbers.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.MonthPeriod;

import com.Ostermiller.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Every helper reads fields that init sets (request, session, con, rootNode, setup), so init must
 * run before doAction or any helper, and freeConnection afterwards to hand the connections back.
 */
public abstract class ActionBase
    implements Action
{
    /** Наименование элемента списка */
    protected static final String ELEMENT_NAME_ITEM = "item";

    /** Наименование значения списка */
    protected static final String ELEMENT_NAME_LIST = "list";

    /** Логгер */
    protected static final Logger log = Logger.getLogger( "server" );

    /** id текущего модуля */
    protected int mid = -1;

    /** id договора */
    protected int cid = -1;

    /** Название текущего модуля */
    protected String module = "";

    /** Общая конфигурация */
    protected Setup setup = null;

    /** Конфигурация текущего модуля */
    protected ModuleSetup moduleSetup = null;

    /** Http request */
    protected HttpServletRequest request = null;

    /**
     * Kept from init, but getResponse and getResponseOut read the request attribute named
     * "response" instead, so the message headers go to whatever object that attribute holds.
     */
    protected HttpServletResponse response = null;

    protected ServletContext servletContext = null;

    /** Http сессия */
    protected HttpSession session = null;

    /**
     * Root of the output document. createElement with a null parent borrows its owner document to
     * make detached elements, and the status, message and validation attributes are written onto
     * it.
     */
    protected Element rootNode = null;

    protected Element directoryElement = null;

    /**
     * Taken from the request attribute "user_id", or -1 when it is absent; it selects per-user
     * table headers and is logged as the actor by updatePasswordLog(int).
     */
    protected Integer userID = null;

    /**
     * Filled lazily by getUserConfig and then reused for the life of this action instance.
     */
    private Preferences userConfig = null;

    /**
     * Master connection, and every query in this class runs on it. Depending on the ActionConType
     * annotation it may be the very same object as conSlave.
     */
    protected Connection con;
    protected Connection conSlave;
    /**
     * Session attribute "user", read in init; null when the session does not hold it.
     */
    protected String userName = null;

    /**
     * Formats a date as the four-digit year followed by the two-digit month, so month 7 appears as
     * 07 after the year.
     */
    protected SimpleDateFormat YYYYMM = new SimpleDateFormat( "yyyyMM" );
    /**
     * Starts in XSLT mode; setOutputMode can switch it before setData picks a fill hook.
     */
    protected int outputMode = OUTPUT_MODE_XSLT;
    /** Данные для передачи в контроллер, пробрасываются в request */
    protected Map<String, Object> dataMap = new HashMap<String, Object>();

    protected Date closedDate;

    /**
     * Инициализация
     */
    @Override
    public void init( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext )
    {
        // These are set first because the parameter readers used by the delegated init below read
        // request.
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        // Passing true creates a session when the client has none, so session is not null
        // afterwards.
        this.session = request.getSession( true );

        // A missing attribute is mapped to -1 so that later code unboxing userID, such as
        // updatePasswordLog(int), gets a number instead of null.
        userID = (Integer)request.getAttribute( "user_id" );
        if( userID == null )
            userID = -1;

        userName = (String)session.getAttribute( "user" );

        // cid and mid come from request parameters, -1 when missing or not numeric, and module
        // from the parameter "module", which may be null.
        init( setup, rootNode, getIntParameter( "cid", -1 ), getParameter( "module" ), getIntParameter( "mid", -1 ) );

        // Runs after the delegated init so that a client id stored in the session replaces
        // whatever cid the request parameter supplied.
        Integer clientid = (Integer)session.getAttribute( "clientid" );
        if( clientid != null )
            this.cid = clientid;

        // Exposes the same map object, so entries added later by doAction or setDataToRequest are
        // still visible through the request attribute.
        request.setAttribute( "dataMap", dataMap );
    }

    /**
     * Usable without a servlet request when the caller already has cid, module and mid; it does
     * not touch request, response or session.
     */
    public void init( Setup setup, Element rootNode, int cid, String module, int mid )
    {
        this.setup = setup;
        this.mid = mid;
        this.rootNode = rootNode;
        this.module = module;
        this.cid = cid;

        // With no annotation or value 1, one master connection serves as both con and conSlave;
        // value 2 makes one slave connection serve as both; any other value takes one master and
        // one separate slave connection.
        ActionConType type = this.getClass().getAnnotation( ActionConType.class );
        if( type == null || type.value() == 1 )
        {
            conSlave = con = setup.getDBConnectionFromPool();
        }
        else if( type != null && type.value() == 2 )
        {
            con = conSlave = setup.getDBSlaveConnectionFromPool();
        }
        else
        {
            con = setup.getDBConnectionFromPool();
            conSlave = setup.getDBSlaveConnectionFromPool();
        }

        // moduleSetup stays null when mid is 0 or negative, so helpers that read it, such as
        // getPeriodByYearsAndDays, need a positive mid.
        if( mid > 0 )
            moduleSetup = setup.getModuleSetup( mid );
    }

    @Override
    public void freeConnection()
    {
        // Both fields are closed; when init shared one connection between them, the same object is
        // passed to both calls.
        ServerUtils.closeConnection( con );
        ServerUtils.closeConnection( conSlave );
    }

    /**
     * Any exception from the lookup, including one from a missing connection, is reported as
     * false, so false does not distinguish an absent table from a failed check.
     */
    protected boolean tableExists( String tableName )
    {
        boolean result = false;
        try
        {
            result = ServerUtils.tableExists( con, tableName );
        }
        catch( Exception e )
        {
        }
        return result;
    }

    /**
     * Subclass work goes here; SQL and billing exceptions propagate to the caller instead of being
     * turned into an XML error by this class.
     */
    @Override
    public abstract void doAction()
        throws SQLException, BGException;

    /**
     * Возвращает параметр запроса в виде даты
     */
    protected final Date getDateParameter( String name )
    {
        // Uses the pattern dd.MM.yyyy with no default, so a missing or bad value yields null.
        return getDateParameter( name, null );
    }

    /**
     * Возвращает параметр запроса в виде даты
     */
    protected final Date getDateParameter( String name, Date defaultValue )
    {
        return getDateParameter( name, "dd.MM.yyyy", defaultValue );
    }

    /**
     * The default comes back when the parameter is missing, empty, equal to the zero-date
     * placeholder "00.00.0000", or fails to parse with pattern. SimpleDateFormat is lenient by
     * default, so an out-of-range day such as 32 in month 1 rolls into day 1 of month 2 instead of
     * failing. A new formatter is built per call because the pattern varies.
     */
    protected final Date getDateParameter( String name, String pattern, Date defaultValue )
    {
        Date outDate = defaultValue;
        String inDate = request.getParameter( name );
        if( inDate != null && !"".equals( inDate ) && !"00.00.0000".equals( inDate ) )
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat( pattern );

                outDate = new Date( format.parse( inDate ).getTime() );
            }
            catch( Exception e )
            {
            }
        }

        return outDate;
    }

    /**
     * Возвращает параметр запроса в виде числа
     */
    protected final int getIntParameter( String name, int defaultValue )
    {
        // A missing parameter makes parseInt throw on null, and any text that is not a plain
        // decimal int, including one with surrounding spaces, also yields defaultValue.
        int value = defaultValue;
        try
        {
            value = Integer.parseInt( request.getParameter( name ) );
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Возвращает параметр запроса в виде числа
     */
    protected final Long getLongParameter( String name, Long defaultValue )
    {
        // Boxed variant: a null default selects this overload and can make it return null, while a
        // primitive long default selects getLongParameter(String, long) further down.
        Long value = defaultValue;
        try
        {
            value = Long.valueOf( request.getParameter( name ) );
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Возвращает параметр запроса в виде числа с плавающей точкой
     */
    protected final float getFloatParameter( String name, float defaultValue )
    {
        // Only a dot is accepted as the decimal separator; unlike getBigDecimalParameter, a comma
        // is not converted, so "1,5" returns the default.
        float value = defaultValue;
        try
        {
            value = Float.parseFloat( request.getParameter( name ) );
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Возвращает параметр запроса в виде BigDecimal
     */
    protected final BigDecimal getBigDecimalParameter( String name, BigDecimal defaultValue )
    {
        BigDecimal value = defaultValue;
        try
        {
            String requestValue = request.getParameter( name );
            // A comma decimal separator becomes a dot, so "12,50" parses as 12.50; text with both
            // separators such as "1,234.5" becomes "1.234.5" and falls back to the default.
            if( requestValue != null && requestValue.contains( "," ) )
            {
                requestValue = requestValue.replace( ",", "." );
            }
            // A missing parameter reaches the constructor as null, and the resulting exception
            // also returns the default.
            value = new BigDecimal( requestValue );
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Возвращает параметр запроса в виде булевого значения
     */
    protected final boolean getBooleanParameter( String name, boolean defaultValue )
    {
        boolean value = defaultValue;
        try
        {
            // Only words opposing defaultValue are checked, case-insensitively: with default true,
            // 0, FALSE or NO give false; with default false, 1, TRUE or YES give true. Anything
            // else keeps the default, as does a missing parameter, which throws on toUpperCase. So
            // with default true, "yes" and "maybe" both return true.
            String v = request.getParameter( name ).toUpperCase();

            if( (defaultValue == true) &&  ("0".equals( v ) || "FALSE".equals( v ) || "NO".equals( v )) )
            {
                value = false;
            }
            else
            if( (defaultValue == false) &&  ("1".equals( v ) || "TRUE".equals( v ) || "YES".equals( v )) )
            {
                value = true;
            }
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Возвращает параметр запроса в виде булевого значения
     */
    protected final Boolean getBooleanParameter( String name )
    {
        Boolean value = null;
        try
        {
            // Tri-state: null when the parameter is missing or matches none of the six recognised
            // words, so callers can tell a value that was not given apart from false.
            String v = request.getParameter( name ).toUpperCase();

            if( "0".equals( v ) || "FALSE".equals( v ) || "NO".equals( v ) )
            {
                value = Boolean.FALSE;
            }
            else
            if( "1".equals( v ) || "TRUE".equals( v ) || "YES".equals( v ) )
            {
                value = Boolean.TRUE;
            }
        }
        catch( Exception e )
        {
        }

        return value;
    }


    protected void setWebParamsError()
    {
        setWebErrorMessage( "Ошибка в параметрах запроса!" );
    }

    protected void setWebErrorMessage( String msg )
    {
        if( msg == null )
            msg = "Неизвестная ошибка ...";

        // rootNode gets status "error" plus the text as a child node, and the text also goes into
        // the header bgbilling-error as Base64 of its Cp1251 bytes, which keeps non-ASCII
        // characters inside a plain header value. Failures while setting the header are ignored,
        // so the XML still carries the message.
        rootNode.setAttribute( "status", "error" );
        createTextNode( rootNode, msg );

        try
        {
            HttpServletResponse response = this.getResponse();
            if (response != null)
            {
                response.setHeader( "bgbilling-error",  Base64.encode( msg, "Cp1251" ) );
            }
        }
        catch( Exception ignored )
        {
        }
    }

    /**
     * With a null parent the new element is made from rootNode's document but attached nowhere, so
     * the caller must append it; getTableHeader, getListServices, getListServicesFromModule and
     * getListTags return such detached elements.
     */
    protected final Element createElement( Element element, String name )
    {
        Element newElement = null;

        if( element == null )
        {
        	newElement = rootNode.getOwnerDocument().createElement( name );
        }
        else
        {
            newElement = element.getOwnerDocument().createElement( name );
            element.appendChild( newElement );
        }

        return newElement;
    }

    /**
     * Any exception, such as one from a request that was never set, yields null just as an absent
     * parameter does.
     */
    protected final String getParameter( String name )
    {
        String value = null;
        try
        {
            value = request.getParameter( name );
        }
        catch( Exception e )
        {
        }

        return value;
    }

    /**
     * Only null is replaced; an empty string parameter is returned as is.
     */
    protected final String getParameter( String name, String defaultValue )
    {
    	String value = getParameter( name );

    	if( value == null )
    	    value = defaultValue;

    	return value;
    }

    protected boolean isDateCheckingEnabled( String key )
    {
        return setup.isDateCheckingEnabled( key, mid );
    }

    protected boolean checkDatesByClosedDate( Date old_date, Date new_date )
    {
        return setup.checkDatesByClosedDate( old_date, new_date );
    }

    /**
     * Проверка дат по дате закрытия периода; если проверка для ключа отключена, возвращает true.
     */
    protected boolean checkDatesByClosedDate( String key, Date old_date, Date new_date )
    {
        // A blank key skips the per-key switch and goes straight to the setup check; a non-blank
        // key whose checking is disabled for this module passes with no date comparison at all.
        if( Utils.notBlankString(key) && !isDateCheckingEnabled(key) )
        {
            return true;
        }

        return setup.checkDatesByClosedDate( key, old_date, new_date );
    }

    protected void setMsg( String msg )
    {
        // Same channel as setWebErrorMessage, but with status "message" and the header
        // bgbilling-message; unlike that method, a null msg adds no text node and no header.
        createTextNode( rootNode, msg );
        rootNode.setAttribute( "status", "message" );

        try
        {
            HttpServletResponse response = this.getResponse();
            if (response != null)
            {
                response.setHeader( "bgbilling-message",  Base64.encode( msg, "Cp1251" ) );
            }
        }
        catch( Exception e )
        {
        }
    }

    protected void createTextNode( Node node, String text )
    {
        // A null node or text is ignored, so callers can pass optional messages without checking
        // them first.
        if( node == null || text == null )
            return;

        node.appendChild( node.getOwnerDocument().createTextNode( text ) );
    }

    protected Element getTableHeader( int table_id ) throws SQLException
    {
        // Looks up the current user's column layout first and, when that yields no columns, falls
        // back to the shared layout stored under user id 0. The returned header element is
        // detached from rootNode.
        Element header = getTableHeader( table_id, userID );

        if( !header.hasChildNodes() )
        {
            header = getTableHeader( table_id, 0 );
        }
        return header;
    }

    private Element getTableHeader( int table_id, int user_id ) throws SQLException
    {
        Element header = createElement( null, "header" );
        // Rows come back ordered by column_id, one column element per row, carrying title, the w1
        // to w3 values, class and editable as attributes.
        String query = "SELECT title, w1, w2, w3, class, editable FROM table_pref WHERE "
                       +" table_id=? and user_id=? ORDER BY user_id desc, column_id";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, table_id );
        ps.setInt( 2, user_id );

        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            Element column = createElement( header, "column" );
            column.setAttribute( "title", rs.getString( 1 ) );
            column.setAttribute( "w1", rs.getString( 2 ) );
            column.setAttribute( "w2", rs.getString( 3 ) );
            column.setAttribute( "w3", rs.getString( 4 ) );
            column.setAttribute( "class", rs.getString( 5 ) );
            column.setAttribute( "editable", rs.getString( 6 ) );
        }

        rs.close();
        ps.close();

        return header;
    }

    /**
     * Renders a bit mask as a comma-separated list where bit p stands for p + base, and runs of
     * two or more set bits collapse to first-last; a value of 0 or below gives "*". Trace for 11
     * (binary 1011), base 1: bit 0 starts "1", bit 1 extends the run, clear bit 2 with run length
     * 2 appends "-2", bit 3 appends ",4", and the loop stops at i=16 with a run of one, giving
     * "1-2,4".
     */
    protected String convertor( long value, int base )
    {
        StringBuffer sb = new StringBuffer( "*" );
        if( value > 0 )
        {
            sb.delete( 0, 1 );

            int len = 0;
            int p = 0;
            // Stops once i passes value, which is always after the highest set bit has been
            // visited.
            for( long i = 1; i <= value; i = i * 2 )
            {
                boolean b = (value & i) > 0;
                if( b && len == 0 )
                {
                    sb.append( sb.length() == 0 ? "" + (p + base) : "," + (p + base) );
                    len++;
                }
                else if( b && len > 0 )
                {
                    len++;
                }
                else if( !b && len > 1 )
                {
                    // A clear bit after a run of length 2 or more closes it with the previous
                    // position; a run of one was already written as a single number.
                    sb.append( "-" + (p - 1 + base) );
                    len = 0;
                }
                else
                {
                    len = 0;
                }

                p++;
            }

            // Closes a run that reaches the highest set bit; for example, value 7 with base 0 ends
            // as "0-2".
            if( len > 1 )
                sb.append( "-" + (p - 1 + base) );
        }

        return sb.toString();
    }

    /**
     * The zero-date placeholder on either side is left out while the dash is kept, so a start X
     * with no end gives "X-" and two placeholders give just "-".
     */
    protected String period( String date1, String date2 )
    {
        StringBuffer sb = new StringBuffer();
        if( !"00.00.0000".equals( date1 ) )
            sb.append( date1 );

        sb.append( "-" );

        if( !"00.00.0000".equals( date2 ) )
            sb.append( date2 );

        return sb.toString();
    }

    /**
     * @deprecated use {@link TimeUtils#formatPeriod(Date, Date)}
     */
    @Deprecated
    protected String period( Date date1, Date date2 )
    {
        return TimeUtils.formatPeriod( date1, date2 );
    }

    @Deprecated
    protected String period( Calendar date1, Calendar date2 )
    {
        return TimeUtils.formatPeriod( date1, date2 );
    }

    protected String sqlDateToString( java.sql.Date date1 )
    {
        // A null date gives an empty string rather than null.
        String result = "";
        if( date1 != null )
        {
            result = TimeUtils.formatDate( new Date( date1.getTime() ) );
        }

        return result;
    }

    /**
     * Splits on any of the characters in delim and trims each token; StringTokenizer skips empty
     * tokens, so "1, 2,,3" with "," gives 1, 2 and 3. A null input or delimiter gives an empty
     * vector.
     */
    protected Vector<String> parseString( String inStr, String delim )
    {
        Vector<String> values = new Vector<>();

        if( inStr != null && delim != null )
        {
            StringTokenizer st = new StringTokenizer( inStr, delim );

            while( st.hasMoreTokens() )
            {
                values.addElement( st.nextToken().trim() );
            }
        }
        else
        {
            return values;
        }

        return values;
    }

    /**
     * Same splitting as parseString, but tokens that are not integers are dropped without notice,
     * so "1,x,3" gives [1, 3].
     */
    protected List<Integer> buildListFromString( String inStr, String delim )
    {
        List<Integer> values = new ArrayList<>();

        if( inStr != null && delim != null )
        {
            StringTokenizer st = new StringTokenizer( inStr, delim );

            while( st.hasMoreTokens() )
            {
                try
                {
                    values.add( new Integer( st.nextToken().trim() ) );
                }
                catch( Exception e )
                {}
            }
        }
        else
        {
            return values;
        }

        return values;
    }


    /**
     * Inverse of convertor: each token is either a number n, setting bit n - base, or a range a-b
     * setting every bit from a to b. With base 1, tokens "1-2" and "4" give bits 0, 1 and 3, that
     * is 11, which convertor turns back into "1-2,4". Reversed ranges, ranges with a negative
     * bound, and tokens with spaces or other non-numeric text are skipped; a token starting with a
     * dash fails to parse and is skipped too.
     */
    protected long packValues( Vector<String> values, int base )
    {
        long value = 0;

        if( values != null )
        {
            for( String token : values )
            {
                try
                {
                    int p = token.indexOf( "-" );
                    if( p != -1 )
                    {
                        int v1 = Integer.parseInt( token.substring( 0, p ) );
                        int v2 = Integer.parseInt( token.substring( p + 1 ) );

                        if( v1 >= 0 && v2 >= 0 )
                        { // есть диапазон
                            if( v1 <= v2 )
                            {
                                for( int j = v1; j <= v2; j++ )
                                {
                                    // Bits are ORed, so a number listed twice sets its bit only
                                    // once. The shift distance uses only its low six
                                    // bits, so with base 1 the number 65 lands on bit 0.
                                    value |= 1L << (j - base);
                                }
                            }
                        }
                    } else
                    {
                        value |= 1L << (Integer.parseInt( token ) - base);
                    }
                } catch( Exception e )
                {
                }
            }
        } else
        {
            return value;
        }

        return value;
    }


    /**
     * Only an absent parameter returns defaultValue; any present value, even an empty one, goes to
     * TimeUtils.convertStringToCalendar and its result is returned.
     */
    protected Calendar getDate( String name, Calendar defaultValue )
    {
    	Calendar calendar = defaultValue;
    	String value = getParameter( name );

    	if( value != null )
    	{
    		calendar = TimeUtils.convertStringToCalendar( value );
    	}

    	return calendar;
    }

    protected Element addListItem( Node node, int id, String title )
    {
        return addListItem( node, ELEMENT_NAME_ITEM, String.valueOf( id ), title );
    }

    protected Element addListItem( Node node, String id, String title )
    {
        return addListItem( node, ELEMENT_NAME_ITEM, id, title );
    }

    /**
     * node is cast to Element, so it must be an element or null; a null node produces a detached
     * element through createElement.
     */
    protected Element addListItem( Node node, String nameNode, String id, String title )
    {
        Element element = createElement( (Element)node, nameNode );
        element.setAttribute( "id", id );
        element.setAttribute( "title", title );
        return element;
    }

    /**
     * Each ListItem becomes an item element with its id and title under a new element named
     * "list".
     */
    protected Element buildList( Element element, Iterable<? extends ListItem> list )
    {
        Element listElement = createElement( element, ELEMENT_NAME_LIST );

        for( ListItem listItem: list )
        {
            addListItem( listElement, listItem.getId(), listItem.getTitle() );
        }

        return listElement;
    }

    protected Element buildList( Element element, String query )
        throws SQLException
    {
        return buildList( element, query, ELEMENT_NAME_LIST );
    }

    /**
     * The prepared statement is closed here after its rows are read; the PreparedStatement form of
     * buildList leaves closing to its caller.
     */
    protected Element buildList( Element element, String query, String listElementName )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( query );
        Element list = buildList( element, ps, listElementName );
        ps.close();
        return list;
    }

    /**
     * Column 1 supplies each item's id and column 2 its title; any further columns are ignored.
     * The result set is closed here but ps is not.
     */
    protected Element buildList( Element element, PreparedStatement ps, String listElementName )
        throws SQLException
    {
        Element list = createElement( element, listElementName );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( list, rs.getString( 1 ), rs.getString( 2 ) );
        }
        rs.close();

        return list;
    }

    /**
     * mid 0 lists every service; any other mid lists only that module's services with isusing=1. A
     * non-null title is added first as a service with id 0.
     */
    protected void buildServiceList( Node parentNode, int mid, String title )
        throws SQLException
    {
        Element services = createElement( (Element)parentNode, "services" );
        if( title != null )
        {
            addListItem( services, "service", "0", title );
        }

        PreparedStatement ps = null;

        if( mid == 0 )
        {
            String query = "SELECT id, title FROM service ORDER BY title";
            ps = con.prepareStatement( query );
        }
        else
        {
            String query = "SELECT id, title FROM service WHERE mid=? AND isusing=1 ORDER BY title";
            ps = con.prepareStatement( query );
            ps.setInt( 1, mid );
        }

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( services, "service", rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();
    }

    protected void createElementServices( Element services, int mid, int cid )
        throws SQLException
    {
        // DISTINCT keeps one item per service when the contract has several contract_service rows
        // for it; items are appended to the caller's services element.
        String query = "SELECT DISTINCT t1.sid, t2.title FROM contract_service as t1, service as t2 WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? ORDER BY t2.title";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, cid );
        ps.setInt( 2, mid );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( services, rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();

    }

    /**
     * Возвращает параметр запроса в виде числа
     */
    protected long getLongParameter( String name, long defaultValue )
    {
        // Primitive variant chosen when the default is a long value; it parses with Long.parseLong
        // and never returns null.
        long value = defaultValue;

        try
        {
            value = Long.parseLong( request.getParameter( name ) );
        }
        catch (Exception e)
        {
        }

        return value;
    }


    /**
     * Возвращает значение Enum из запроса
     * @param name название параметра запроса
     */
    protected <E extends Enum<E>> E getEnumParameter( String name, E defaultValue )
    {
        // defaultValue supplies the enum class, so it must not be null; this call sits outside any
        // try and would throw.
        return getEnumParameter( name, defaultValue.getDeclaringClass(), defaultValue );
    }

    /**
     * Возвращает значение Enum из запроса
     * @param name название параметра запроса
     * @param clazz класс Enum
     */
    protected <E extends Enum<E>> E getEnumParameter( String name, Class<E> clazz, E defaultValue )
    {
        E value = defaultValue;

        try
        {
            // The name must match a constant exactly, case included; a missing parameter or an
            // unknown name returns defaultValue.
            value = Enum.valueOf( clazz, request.getParameter( name ) );
        }
        catch( Exception e )
        {
            // ignore
        }

        return value;
    }

    protected String formatDate( Date inDate )
    {
        return formatDate( inDate, "dd.MM.yyyy" );
    }

    protected String formatDate( Date inDate, String pattern )
    {
        return TimeUtils.format( inDate, pattern );
    }

    protected java.sql.Date convertSQLDate( String inDate )
    {
        return TimeUtils.convertSQLDate( inDate );
    }

    /**
     * The result element is appended under rootNode with column 1 as id and column 2 as title;
     * query runs as plain SQL text with no bound parameters.
     */
    protected Element buildListItem( String query, String nodeName )
        throws SQLException
    {
        Element element = createElement( rootNode, nodeName );

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( query );
        while( rs.next() )
        {
            addListItem( element, rs.getString( 1 ), rs.getString( 2 ) );
        }
        rs.close();
        st.close();

        return element;
    }

    /**
     * Same output as the query form, but the caller keeps ownership of ps and must close it.
     */
    protected Element buildListItem( PreparedStatement ps, String nodeName )
        throws SQLException
    {
        Element element = createElement( rootNode, nodeName );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( element, rs.getString( 1 ), rs.getString( 2 ) );
        }
        rs.close();

        return element;
    }

    protected void getTariffPlan( int id )
        throws SQLException
    {
        // The LEFT JOIN keeps a plan that has no tariff tree link, with a null tree_id; a plan
        // linked to several trees yields one tariffPlan element per link. The columns actual and
        // pattern are published as the attributes used and mask.
        String query = "SELECT id, title, tree_id, actual, face, pattern FROM tariff_plan "+
            "LEFT JOIN tariff_tree_link ON tariff_plan.id=tariff_tree_link.tpid WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, id );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element item = createElement( rootNode, "tariffPlan" );
            item.setAttribute( "id", rs.getString( "id" ) );
            item.setAttribute( "title", rs.getString( "title" ) );
            item.setAttribute( "tree_id", rs.getString( "tree_id" ) );
            item.setAttribute( "used", rs.getString( "actual" ) );
            item.setAttribute( "face", rs.getString( "face" ) );
            item.setAttribute( "mask", rs.getString( "pattern" ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Plain pair of ints with public fields; being a non-static inner class, each instance needs
     * an enclosing action.
     */
    protected class ConditionID
    {
        public int value_1 = 0;
        public int value_2 = 0;

        public ConditionID( int value_1, int value_2 )
        {
            this.value_1 = value_1;
            this.value_2 = value_2;
        }
    }

    /**
     * Получение списка услуг
     */
    protected Element getListServices( String title )
        throws SQLException
    {
        // Returns a detached services element listing every service of every module with its mid;
        // a non-null title adds a first entry with id 0 and mid 0.
        Element services = createElement( null, "services" );

        if( title != null )
        {
            Element service = createElement( services, "service" );
            service.setAttribute( "id", "0" );
            service.setAttribute( "mid", "0" );
            service.setAttribute( "title", title );
        }

        String query = "SELECT id, mid, title FROM service order by title";
        PreparedStatement ps = con.prepareStatement( query );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element service = createElement( services, "service" );
            service.setAttribute( "id", rs.getString( 1 ) );
            service.setAttribute( "mid", rs.getString( 2 ) );
            service.setAttribute( "title", rs.getString( 3 ) );
        }

        rs.close();
        ps.close();

        return services;
    }

    /**
     * Получение списка услуг конкретного модуля
     */
    protected Element getListServicesFromModule( int mid )
        throws SQLException
    {
        // Unlike buildServiceList, this includes services whatever their isusing flag, and the
        // element returned is detached.
        Element services = createElement( null, "services" );

        String query = "SELECT id, title FROM service WHERE mid=? ORDER BY title";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, mid );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( services, rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();

        return services;
    }


    /**
     * Получение списка тегов
     * @param mid - код модуля, по которому выбирается таблица с тегами
     */
    protected Element getListTags( int mid ) throws SQLException
    {
        Element tags = createElement( null, "tags" );

        // Each module has its own tag table whose name ends with mid; the first two columns of
        // each row become id and title.
        String query = "SELECT * FROM gorod_tag_"+mid+" ORDER BY title";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( tags, rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();

        return tags;
    }

    protected java.sql.Date convertDateToSQL( Date inDate )
    {
        return TimeUtils.convertDateToSqlDate( inDate );
    }

    /**
     * Возврат полной даты и времени в строковом представлении
     */
    protected String formatFullDate( Timestamp inDate )
    {
        return TimeUtils.formatFullDate( inDate );
    }

    protected void updateData( String tableName, String field )
        throws SQLException
    {
        // Reads the row id from the parameter id and the new text from the parameter value, and
        // does nothing when id is negative or either is missing. tableName and field are placed
        // into the SQL text as given, while id and value are bound.
        int id = getIntParameter( "id", -1 );
        String value = getParameter( "value" );
        if( id < 0 || value == null  || tableName == null || field == null )
            return;

        String query = "UPDATE "+tableName+" set "+field+"=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setString( 1, value );
        ps.setInt( 2, id );
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Получение списка услуг
     */
    @Deprecated
    protected void listServices( String title, int moduleId )
        throws SQLException
    {
        // Appended under rootNode; a moduleId of 0 or below lists services of all modules, and
        // each item also carries the service's mid.
        Element services = createElement( rootNode, "services" );

        if( title != null )
        {
            addListItem( services, "service", "0", title );
        }

        String query = "SELECT id, mid, title FROM service";
        if( moduleId > 0 )
            query += " WHERE mid="+moduleId;

        query += " ORDER BY title";

        PreparedStatement ps = con.prepareStatement( query );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element addedElement = addListItem( services, "service", rs.getString( 1 ), rs.getString( 3 ) );
            addedElement.setAttribute( "mid", rs.getString( 2 ) );
        }

        rs.close();
        ps.close();
    }

    /**
     * Получение списка модулей
     */
    @Deprecated
    protected void listModules()
        throws SQLException
    {
        Element modules = createElement( rootNode, "modules" );

        String query = "SELECT id, title FROM module ORDER BY title";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            addListItem( modules, "module", rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();
    }

    /**
     * Преобразует IP-адрес из long в String
     */
    protected String convertIpToString( long ip )
    {
        return IPUtils.convertLongIpToString( ip );
    }

    /**
     * Reuses the first reports element found anywhere under rootNode, since getElementsByTagName
     * searches all descendants, or else creates one; each report becomes an item whose id joins
     * paramsClass and action with "|".
     */
    protected void addReport( String title, String paramsClass, String action )
    {
        Element reports = null;

        NodeList list = rootNode.getElementsByTagName( "reports" );
        if( list.getLength() > 0 )
            reports = (Element)list.item( 0 );
        else
            reports = createElement( rootNode, "reports" );

        Element item = createElement( reports, "item" );
        item.setAttribute( "title", title );
        item.setAttribute( "id", paramsClass+"|"+action );
    }

    /**
     * Builds four lists under rootNode, cities, streets, areas and quarters, each starting with a
     * placeholder item of id 0. Streets carry their cityid and p_index, and areas and quarters
     * their cityid, so each entry can be matched to a city.
     */
    protected void buildAddressesLists()
        throws SQLException
    {
        Element cities = createElement( rootNode, "cities" );

        addListItem( cities, "0", "----------" );

        PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM address_city ORDER BY pos, title" );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            addListItem( cities, rs.getString( 1 ), rs.getString( 2 ) );
        }
        rs.close();
        ps.close();

        Element streets = createElement( rootNode, "streets" );

        addListItem( streets, "0", "----------" );

        ps = con.prepareStatement( "SELECT id, title, cityid, p_index FROM address_street ORDER BY title" );
        rs = ps.executeQuery();
        while( rs.next() )
        {
            Element element2 = createElement( streets, "item" );
            element2.setAttribute( "id", rs.getString( 1 ) );
            element2.setAttribute( "title", rs.getString( 2 ) );
            element2.setAttribute( "cityid", rs.getString( 3 ) );
            element2.setAttribute( "index", rs.getString( 4 ) );
        }
        rs.close();
        ps.close();


        Element areas = createElement( rootNode, "areas" );
        // Rows with id 0 are left out so they do not duplicate the placeholder item added just
        // below.
        String query = "SELECT id, title,cityid FROM address_area WHERE id!=0 ORDER BY title ";
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        addListItem( areas, "0", "Не указан" );
        while( rs.next() )
        {
            Element element3 = createElement( areas, "item" );
            element3.setAttribute( "id", rs.getString( 1 ) );
            element3.setAttribute( "title", rs.getString( 2 ) );
            element3.setAttribute( "cityid", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();

        Element quarters = createElement( rootNode, "quarters" );
        query = "SELECT id, title,cityid FROM address_quarter WHERE id!=0 ORDER BY title ";
        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        addListItem( quarters, "0", "Не указан" );
        while( rs.next() )
        {
            Element element4 = createElement( quarters, "item" );
            element4.setAttribute( "id", rs.getString( 1 ) );
            element4.setAttribute( "title", rs.getString( 2 ) );
            element4.setAttribute( "cityid", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    protected Element getYearsElement( int show_years )
    {
        // Adds one year element per year counting back from the current one, so 3 gives the
        // current year and the two before it; 0 or less gives an empty date element.
        GregorianCalendar cur_date = new GregorianCalendar();

        Element date = createElement( rootNode, "date" );
        int cur_year = cur_date.get( GregorianCalendar.YEAR );

        for( int i = 0; i < show_years; i++ )
        {
            Element year = createElement( date, "year" );
            year.setAttribute( "value", new StringBuilder().append( cur_year - i ).toString() );
        }

        return date;
    }

    protected HttpServletResponse getResponse()
    {
        // Reads the request attribute "response", not the response field, and returns null when
        // that attribute is not set.
        return (HttpServletResponse)request.getAttribute( "response" );
    }

    protected OutputStream getResponseOut()
    {
        // Returns null when the attribute is missing or getOutputStream throws an IOException,
        // which is only printed.
        OutputStream out;
        OutputStream result = null;

        try
        {
            HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response" );
            if (response != null)
            {
                out = response.getOutputStream();
                result = out;
            }
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        return(result);
    }

    protected String getParameterValues( String name )
    {
        // Joins every value of a multi-valued parameter with ", ", or returns null when it is
        // absent. The separator depends on the buffer being non-empty, so an empty first value is
        // swallowed: values "" and "a" give "a", while "a" and "" give "a, ".
        String result = null;

        String[] params = request.getParameterValues( name );

        if( params != null )
        {
            StringBuffer sb = new StringBuffer();

            int size = params.length;
            for( int i = 0; i < size; i++ )
            {
                if( sb.length() != 0 )
                    sb.append( ", " );

                sb.append( params[i] );
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Разбирает текст на строки и добавляет в node набор row
     */
    protected void stringToLines( Element node, String str )
    {
        // Splits on "\n" only, so text with Windows line endings keeps a trailing "\r" in each
        // row; String.split drops trailing empty strings, so "a\n\nb\n" yields rows "a", "" and
        // "b".
        if( Utils.isEmptyString( str ) )
            return;

        String[] lines = str.split( "\n" );

        for( int i=0; i<lines.length; i++ )
        {
            Element row = createElement( node, "row" );
            row.setAttribute( "text", lines[i] );
        }
    }

    /**
     * Проверка строки на null и пустоту
     */
    protected boolean isEmptyString( String value )
    {
    	// A whitespace-only string counts as non-empty here; isBlankString trims first.
    	if( value == null || value.length() == 0 )
    		return true;

    	return false;
    }

    /**
     * Проверка строки на !null и !empty
     */
    protected boolean notEmptyString( String value )
    {
    	if( (value != null) && (value.length() > 0) )
    		return true;

    	return false;
    }


    protected boolean isBlankString( String value )
    {
    	if( value == null || value.trim().length() == 0 )
    		return true;

    	return false;
    }

    /**
     * Проверка строки на !null и !blank
     */
    protected boolean notBlankString( String value )
    {
    	if( (value != null) && (value.trim().length() > 0) )
    		return true;

    	return false;
    }


    /**
     * Запись в лог-файл сообщения
     */
    protected void logError( String msg )
    {
        log.error( getLogMsg( msg ) );
    }

    /**
     * Запись в лог-файл сообщения
     */
    protected void logInfo( String msg )
    {
        log.info( getLogMsg( msg ) );
    }

    /**
     * Запись в лог-файл сообщения
     */
    protected void logDebug( String msg )
    {
        log.debug( getLogMsg( msg ) );
    }

    /**
     * Формирование сообщения для лога
     */
    private String getLogMsg( String msg )
    {
        // Prefixes the runtime class name, so log entries show the concrete subclass rather than
        // ActionBase.
        StringBuilder sb = new StringBuilder();
        sb.append( "[" );
        sb.append( this.getClass().getName() );
        sb.append( "] " );
        sb.append( msg );

        return sb.toString();
    }

    /**
     * Формирует дату на основании которой сформирован период "За период с 1 января 2006 по 1 марта 2006"
     */
    protected MonthPeriod getPeriodByYearsAndDays()
    {
    	// Needs moduleSetup, so mid must be positive; the showyears setting, default 2, sets how
    	// many years the year list offers.
    	int showYears = moduleSetup.getInt( "showyears", 2 );
        Element date = getYearsElement( showYears ); // кол-во видимых годов от текущего назад

        Calendar cur_date = new GregorianCalendar();

        int year = getIntParameter( "year", cur_date.get( Calendar.YEAR ) );
        // month is 1-based, so the current-month default adds one to Calendar.MONTH, which counts
        // from 0.
        int month = getIntParameter( "month", cur_date.get( Calendar.MONTH ) + 1 );

        int day_from = getIntParameter( "day_from", 1);
        // The default day_to is the length of the current month, not of the requested one; with no
        // day_to, a request for a 31-day month made during a 30-day month ends on day 30.
        int day_to = getIntParameter( "day_to", cur_date.getActualMaximum( Calendar.DAY_OF_MONTH ) );

        // The chosen values are echoed as attributes of the date element so the output shows the
        // selection in use.
        date.setAttribute( "year", new StringBuilder().append( year ).toString() );
        date.setAttribute( "month", new StringBuilder().append( month ).toString() );
        date.setAttribute( "day_from", new StringBuilder().append( day_from ).toString() );
        date.setAttribute( "day_to", new StringBuilder().append( day_to ).toString() );

        MonthPeriod per = new MonthPeriod();
        per.setData( year, month, day_from, day_to );

        return per;
    }

    protected Page getPage()
    {
        Page page = new Page();
        // Without parameters this is the first page with 25 rows.
        page.setPageIndex( getIntParameter( "pageIndex", 1 ) );
        page.setPageSize( getIntParameter( "pageSize", 25 ) );

        return page;
    }

    protected Period getPeriod()
    {
        Period period = new Period();
        // Both ends use dd.MM.yyyy; a missing or unparsable parameter leaves that end null.
        period.setDateFrom( getDateParameter( "date1", null ) );
        period.setDateTo( getDateParameter( "date2", null ) );

        return period;
    }

    protected void setPageAttribute( Element element, Page page )
    {
        if( element == null || page == null )
            return;

        element.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
        element.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
        element.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
        element.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
    }

    /**
     * Возвращает значение переданное в value, если value != null или defaultValue в противном случае
     */
    protected String getStringValue( String value, String defaultValue )
    {
        return value != null ? value : defaultValue;
    }

    /**
     * Session attribute name under which the user's configuration text is stored; getUserConfig
     * reads it.
     */
    public static String USER_CONFIG_SESSION = "user_config";

    /**
     * Возвращает настройки пользователя из сессии
     */
    protected Preferences getUserConfig()
    {
        if( userConfig == null )
        {
            // Built once per action from the session text, with lines separated by CRLF.
            String user_config = (String)session.getAttribute( USER_CONFIG_SESSION );
            userConfig = new DefaultSetup( user_config, "\r\n" );
        }
        return userConfig;
    }

    /**
	 * Проверяет правильность переданного периода
	 * @throws seltevo.billing.common.BGException
	 */
	protected boolean checkPeriod( Date date1, Date date2 )
		throws BGException
	{
		// Either end being null means an open period, which passes, and equal dates pass as well.
		// A failure throws instead of returning false, so a normal return is always true.
		boolean result = ( date1 == null || date2 == null || TimeUtils.dateBeforeOrEq( date1, date2 ) );

		if( !result )
			throw new BGException( "Некорректно указан период!" );

		return result;
	}

    /**
	 * Проверяет правильность переданного периода
	 * @throws seltevo.billing.common.BGException
	 */
    @Deprecated
	protected boolean checkPeriod( Calendar date1, Calendar date2 )
		throws BGException
	{
        // Each Calendar end is converted to a Date, null staying null, and then checked by the
        // Date version.
        Date d1 = null;
        Date d2 = null;

        if( date1 != null )
        {
            d1 = date1.getTime();
        }
        if( date2 != null )
        {
            d2 = date2.getTime();
        }

        return checkPeriod(d1, d2);
	}

	/**
	 * Проверяет правильность периода из параметров запроса date1 и date2
	 * @throws seltevo.billing.common.BGException
	 */
	protected boolean checkPeriod()
		throws BGException
	{
		// Reads date1 and date2 in dd.MM.yyyy; unparsable values become null and therefore pass.
		return checkPeriod( getDateParameter( "date1" ), getDateParameter( "date2" ) );
	}

	protected String checkPassword( ModuleSetup setup, String pswd1, String pswd2 )
	{
		// Returns null when the password is acceptable, otherwise the message of the first failing
		// rule: length against the module's min and max, then allowed characters, then equality
		// with pswd2, skipped when pswd2 is null. The setup parameter hides the setup field. With
		// min 6 and max 10, "abc" fails on length before its characters are examined.
		String error = null;

		int passwordMin = setup.getPasswordLengthMin();
		int passwordMax = setup.getPasswordLengthMax();

		String passwordChars = setup.getPasswordChars();

		if( !isEmptyString( pswd1 ) && ( pswd1.length() >= passwordMin ) && ( pswd1.length() <= passwordMax ) )
		{
			if( !checkPasswordChars( pswd1, passwordChars ) )
			{
				error = "Пароль должен состоять из следующих символов - " + passwordChars;
			}
			else if( pswd2 != null && !pswd1.equals( pswd2 ) )
			{
				error = "Пароли не совпадают!";
			}
		}
		else
		{
			error = "Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!";
		}

		return error;
	}

	private boolean checkPasswordChars(String password, String passwordChars) {
        // A null password or a null allowed set passes; otherwise every character must appear in
        // passwordChars.
        boolean result = true;
        if (password != null && passwordChars != null) {
            for (int index = 0; index < password.length(); index++) {
                if (passwordChars.indexOf(password.charAt(index)) < 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

	protected void updatePasswordLog(int userId, int accountId) throws SQLException
	{
    	// Values are positional, namely the current time, the acting user, this action's mid and
    	// the account, so they follow the column order of log_login_pswd.
    	PreparedStatement ps = con.prepareStatement("INSERT INTO log_login_pswd VALUES ( NOW(), ?, ?, ? )");

    	ps.setInt(1, userId);
    	ps.setInt(2, mid);
    	ps.setInt(3, accountId);

    	ps.executeUpdate();
    	ps.close();
	}

	protected void updatePasswordLog( int accountId ) throws SQLException
	{
	    // Logs the session's user, which is -1 when the request carried no user_id.
	    updatePasswordLog( userID, accountId );
	}

    /**
     * Проверяет значения скрипта и устанавливает в rootNode атрибут validationError
     * @return true если скрипт проходит базовую проверку
     */
    protected boolean validateScript( Script scr )
    {
        // On failure the message and the start and end line and column of the problem are written
        // onto rootNode and false is returned; other exceptions propagate.
        try
        {
            ScriptInstance.validateScript( scr );
            return true;
        }
        catch( ScriptInstance.ValidationException e )
        {
            rootNode.setAttribute( "validationError", e.getMessage() );
            rootNode.setAttribute( "validationErrorBeginLine", String.valueOf( e.getBeginLine() ) );
            rootNode.setAttribute( "validationErrorBeginColumn", String.valueOf( e.getBeginColumn() ) );
            rootNode.setAttribute( "validationErrorEndLine", String.valueOf( e.getEndLine() ) );
            rootNode.setAttribute( "validationErrorEndColumn", String.valueOf( e.getEndColumn() ) );

            return false;
        }
    }

    /**
     * Старый метод набора данных для xslt
     */
    protected void setDataForXslt() throws BGException
    {

    }

    /**
     * Новый метод заполнения данных.
     */
    protected void setDataToRequest() throws BGException
    {

    }

    /**
     * Заполнение данных в зависимости от режима вывода
     */
    protected void setData() throws BGException
    {
        // XSLT mode calls setDataForXslt, JSP and JSON both call setDataToRequest, and any other
        // mode fills nothing. Both hooks are empty here, so a subclass overrides the one its mode
        // needs.
        switch( outputMode )
        {
            case OUTPUT_MODE_XSLT:
                setDataForXslt();
                break;
            case OUTPUT_MODE_JSP:
            case OUTPUT_MODE_JSON:
                setDataToRequest();
                break;
        }
    }

    /**
     * Установка режима вывода
     */
    @Override
    public void setOutputMode( int outputMode )
    {
        // Takes effect at the next setData call.
        this.outputMode = outputMode;
    }
}
