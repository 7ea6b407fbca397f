package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * A contract pattern (contract_pattern, its services in contract_pattern_services): what a
 * contract created from it gets.
 */
public class ContractPattern
{
	private String title = "";
	/** balance limit */
	private float closesumma;
	/** tariff plans, each "tpid" or "tpid:pos" */
	private List<String> tariffPlanList = new ArrayList<String>();
	/** contract group bit mask */
	private long groups;
	/** 1 - debit, 0 - credit */
	private int mode = 1;
	/** parameter group, 0 - all parameters */
	private int paramsGroupID;
	private int firmID;
	/** 0 - person, 1 - company */
	private int fc;
	/** lifetime of the contract in days, 0 - unlimited */
	private int daysToLive;
	private List<Integer> tariffGroupList = new ArrayList<Integer>();
	private List<Integer> scriptList = new ArrayList<Integer>();
	/** mask of the contract title */
	private String namePattern = "";
	/** comment pattern (contract_comment_patterns.id), 0 - none */
	private int patternID;
	private List<String> moduleList = new ArrayList<String>();
	private int status;
	private List<String> serviceList = new ArrayList<String>();
	/** settings of the modules and the objects: &lt;data&gt;&lt;modules/&gt;&lt;objects/&gt;&lt;/data&gt; */
	private Document data;

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public float getClosesumma()
	{
		return closesumma;
	}

	public void setClosesumma( float closesumma )
	{
		this.closesumma = closesumma;
	}

	public List<String> getTariffPlanList()
	{
		return tariffPlanList;
	}

	public void setTariffPlanList( List<String> tariffPlanList )
	{
		this.tariffPlanList = tariffPlanList;
	}

	public long getGroups()
	{
		return groups;
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode( int mode )
	{
		this.mode = mode;
	}

	public int getParamsGroupID()
	{
		return paramsGroupID;
	}

	public void setParamsGroupID( int paramsGroupID )
	{
		this.paramsGroupID = paramsGroupID;
	}

	public int getFirmID()
	{
		return firmID;
	}

	public void setFirmID( int firmID )
	{
		this.firmID = firmID;
	}

	public int getFc()
	{
		return fc;
	}

	public void setFc( int fc )
	{
		this.fc = fc;
	}

	public int getDaysToLive()
	{
		return daysToLive;
	}

	public void setDaysToLive( int daysToLive )
	{
		this.daysToLive = daysToLive;
	}

	public List<Integer> getTariffGroupList()
	{
		return tariffGroupList;
	}

	public void setTariffGroupList( List<Integer> tariffGroupList )
	{
		this.tariffGroupList = tariffGroupList;
	}

	public List<Integer> getScriptList()
	{
		return scriptList;
	}

	public void setScriptList( List<Integer> scriptList )
	{
		this.scriptList = scriptList;
	}

	public String getNamePattern()
	{
		return namePattern;
	}

	public void setNamePattern( String namePattern )
	{
		this.namePattern = namePattern;
	}

	public int getPatternID()
	{
		return patternID;
	}

	public void setPatternID( int patternID )
	{
		this.patternID = patternID;
	}

	public List<String> getModuleList()
	{
		return moduleList;
	}

	public void setModuleList( List<String> moduleList )
	{
		this.moduleList = moduleList;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public List<String> getServiceList()
	{
		return serviceList;
	}

	public void setServiceList( List<String> serviceList )
	{
		this.serviceList = serviceList;
	}

	public Document getData()
	{
		return data;
	}

	public void setData( Document data )
	{
		this.data = data;
	}

	/**
	 * Sets the objects created with a contract from "type:amount" pairs, e.g. "3:2,7:1"; they are
	 * kept in the data document as &lt;objects&gt;&lt;object type="3" amount="2"/&gt;...&lt;/objects&gt;.
	 */
	public void setObjectString( String objects )
	{
		if( data == null )
		{
			data = XMLUtils.newDocument();
		}
		if( data.getDocumentElement() == null )
		{
			data.appendChild( data.createElement( "data" ) );
		}
		Element root = data.getDocumentElement();

		Element old;
		while( (old = XMLUtils.findElement( root, "objects" )) != null )
		{
			root.removeChild( old );
		}

		Element objectsEl = XMLUtils.newElement( root, "objects" );
		for( String pair : Utils.stringToList( objects ) )
		{
			String[] typeAmount = pair.split( ":" );
			int type = Utils.parseInt( typeAmount[0].trim(), 0 );
			int amount = typeAmount.length > 1 ? Utils.parseInt( typeAmount[1].trim(), 0 ) : 1;
			if( type > 0 && amount > 0 )
			{
				Element objectEl = XMLUtils.newElement( objectsEl, "object" );
				objectEl.setAttribute( "type", String.valueOf( type ) );
				objectEl.setAttribute( "amount", String.valueOf( amount ) );
			}
		}
	}
}
