/*
 * Writes the news table and keeps a static per-group cache of it. Instance methods change rows
 * through their own connection, then raise the shared needReload flag under the map's lock. Static
 * readers reload the cache from a pool connection when the flag is up, merge the lists for each
 * bit set in the caller's group mask, and sort the result. The map is keyed by bit index 0 to 63,
 * and each list holds the news whose gr mask has that bit set.
 */
package seltevo.billing.server.admin.news.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Новостной модуль. Бизнес-логика работы с новостями.
 */
public final class NewsManager
{
    private Connection con;

    /**
     * Starts true so the first read loads the cache; volatile lets the unlocked check in
     * getNewsList see the flag set by other threads.
     */
    private static volatile Boolean needReload = true;
    private static final Map<Integer, List<News>> newsDocumentMap = new HashMap<Integer, List<News>>();

    public NewsManager(Connection con)
    {
        this.con = con;
    }

    /**
     * On SQLException the error is only printed: the flag is not raised and nothing is thrown to
     * the caller.
     */
    public void deleteNews( int id )
    {
        PreparedStatement ps;
        try
        {
            ps = con.prepareStatement( "DELETE FROM news WHERE id=?" );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();

            synchronized(newsDocumentMap)
            {
                needReload = true;
            }
        }
        catch( SQLException ex )
        {
            ex.printStackTrace();
        }
    }

    public void updateNews( int id, long group, Date date, String title, String data )
        throws BaseException
    {
        // Only text that starts with "<data" after trimming is checked as XML; it must parse, or
        // the save is refused. Any other text is stored unchecked.
        if( data.trim().startsWith( "<data" ) )
        {
            Document doc = XMLUtils.parseDoc( data );
            if( doc == null)
            {
                throw new BaseException("Неправильный xml документ!");
            }
        }

        PreparedStatement ps;
        try
        {
            // An id of zero or below inserts a new row; otherwise the row with that id is updated,
            // and the id fills the fifth placeholder.
            if( id <= 0 )
            {
                ps = con.prepareStatement( "INSERT INTO news SET dt=?, title=?, txt=?, gr=?" );
            }
            else
            {
                ps = con.prepareStatement( "UPDATE news SET dt=?, title=?, txt=?, gr=? WHERE id=?" );
                ps.setInt( 5, id );
            }

            ps.setDate( 1, TimeUtils.convertDateToSqlDate(date) );
            ps.setString( 2, title );
            ps.setString( 3, data );
            ps.setLong( 4, group );
            ps.executeUpdate();
            ps.close();

            synchronized(newsDocumentMap)
            {
                needReload = true;
            }
        }
        catch( SQLException ex )
        {
            ex.printStackTrace();
            throw new BaseException( "Ошибка сохранения новости: " + ex.getMessage() );
        }
    }

    /**
     * Возвращает документы новостей для пользователя.
     * @param setup Set-up
     *
     * @return documentList
     */
    public static List<Document> getNewsDocumentList( Setup setup , long groups)
    {
        List<News> newsList = getNewsList( setup , groups);

        List<Document> documentList = new ArrayList<Document>();
        // Walks the sorted list backwards, so the documents come out in the reverse of News's
        // natural order.
        for( int index = newsList.size() - 1 ; index >= 0; index-- )
        {
            documentList.add( newsList.get( index ).getDocument() );
        }

        return documentList;
    }

    /**
     * Возвращает новости для пользователя.
     * @param setup Set-up
     *
     * @return newsList
     */
    public static List<News> getNewsList( Setup setup , long groups )
    {
        // The unlocked read skips the lock once the cache is loaded, and the second check stops a
        // waiting thread from loading again. Clearing the flag before the load lets newsReload set
        // it back if the load fails.
        if( needReload )
        {
            synchronized (newsDocumentMap)
            {
                if( needReload )
                {
                    needReload = false;
                    newsReload( setup );
                }
            }
        }

        List<News> newsList = new ArrayList<News>();
        synchronized (newsDocumentMap)
        {
            // Each bit of groups selects one map key; for groups = 5 (binary 101), the lists under
            // keys 0 and 2 are merged.
            for( int index = 0; index < 64; index++ )
            {
                long group = 1L << index;
                if( (groups & group) != 0 )
                {
                    List<News> list = newsDocumentMap.get( index );
                    if( list != null )
                    {
                        for( News news : list )
                        {
                            // A news item with several matching bits sits in several lists;
                            // contains, which relies on News equality, keeps one copy.
                            if( !newsList.contains( news ) )
                            {
                                newsList.add( news );
                            }
                        }
                    }
                }
            }
        }

        Collections.sort( newsList );

        return newsList;
    }

    private static void newsReload( Setup setup )
    {
        Connection con = null;
        con = setup.getDBConnectionFromPool();

        Statement st = null;
        try
        {
            // Rows dated after the current time are left out and appear only on a later reload.
            String query = "SELECT * FROM news WHERE dt <= now()";

            st = con.createStatement();
            ResultSet rs = st.executeQuery( query );

            synchronized (newsDocumentMap)
            {
                // The map is cleared and refilled while holding the lock, so readers, who also
                // take it, wait for the load to finish.
                newsDocumentMap.clear();
                while( rs.next() )
                {
                    News news = new News();
                    news.setId( rs.getInt( "id" ) );
                    news.setGroup( rs.getLong( "gr" ) );
                    news.setDate( rs.getDate( "dt" ) );
                    news.setTitle( rs.getString( "title" ) );
                    news.setText( rs.getString( "txt" ) );

                    long groups = news.getGroup();
                    // A row is added under every set bit of gr, so the same News object is shared
                    // by several lists; a row with gr 0 falls under no key and is never returned.
                    for( int index = 0; index < 64; index++ )
                    {
                        long group = 1L << index;
                        if( (groups & group) != 0 )
                        {
                            List<News> newsList = newsDocumentMap.get( index );
                            if( newsList == null )
                            {
                                newsList = new ArrayList<News>();
                                newsDocumentMap.put( index, newsList );
                            }
                            newsList.add( news );
                        }
                    }
                }
            }
            rs.close();

            st.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Raising the flag again makes the next read retry the load.
            needReload = true;
        }
        finally
        {
            // Closing here returns the pool connection on both success and failure.
            ServerUtils.closeStatement( st );
            ServerUtils.closeConnection( con );
        }
    }
}
