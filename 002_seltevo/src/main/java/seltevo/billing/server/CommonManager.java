/*
 * Base for data managers: holds a module id (-1 until set) and a JDBC connection that subclasses
 * use. Neither constructor opens or closes the connection.
 */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;

public class CommonManager
{

	protected int mid = -1;
	protected Connection con = null;
    
    public CommonManager() {}
    
    public CommonManager(Connection con)
    {
        setConnection(con);
    }
    
    public CommonManager(Connection con, int mid)
    {
        setModuleId(mid);
        setConnection(con);
    }
    
    public int getModuleId()
    {
    	return mid;
    }
    
    public void setModuleId(int mid)
    {
    	this.mid = mid;
    }
    
    public Connection getConnection()
    {
    	return con;
    }
    
    public void setConnection(Connection con)
    {
    	this.con = con;
    }
    
    /**
     * Returns null for null input; otherwise the Timestamp holds the same millisecond value as the
     * date.
     */
    protected Timestamp convertDateToTimestamp(Date date)
    {
    	Timestamp timestamp = null;
    	
    	if (date != null) {
    		timestamp = new Timestamp(date.getTime());
    	}
    	
    	return timestamp;
    }
} // end of class
