package seltevo.billing.server.load.bean;

/**
 * A data source of a module (row of table source): where the hourly log files of the module are
 * taken from. Type 1 is FTP, type 2 a local file. path is a date pattern (SimpleDateFormat) that
 * gives the file of one hour, e.g. "'/var/log/flow/'yyyyMMdd'/'HH'.zip'".
 */
public class Source
{
	public static final int TYPE_FTP = 1;
	public static final int TYPE_FILE = 2;

	private int id;
	private int mid;
	private String title = "";
	private int type;
	private String host = "";
	private int port;
	private String login = "";
	private String pswd = "";
	private String path = "";

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getMid()
	{
		return mid;
	}

	public void setMid( int mid )
	{
		this.mid = mid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost( String host )
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int port )
	{
		this.port = port;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath( String path )
	{
		this.path = path;
	}
}
