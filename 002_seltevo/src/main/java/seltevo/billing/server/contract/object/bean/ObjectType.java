package seltevo.billing.server.contract.object.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.ListItem;

/**
 * A type of contract objects (row of object_type): which modules serve its objects and how the
 * title of a new object is made.
 */
public class ObjectType
	extends ListItem
{
	/** title template of the objects, e.g. "${type} ${text:3}" */
	private String nameMakros = "";
	/** ids of the modules (module.id) that serve objects of this type */
	private List<Integer> moduleList = new ArrayList<Integer>();
	private String comment = "";
	/** not offered when a new object is added */
	private boolean hidden;

	public ObjectType()
	{
		this.title = "";
	}

	public String getNameMakros()
	{
		return nameMakros;
	}

	public void setNameMakros( String nameMakros )
	{
		this.nameMakros = nameMakros;
	}

	public List<Integer> getModuleList()
	{
		return moduleList;
	}

	public void setModuleList( List<Integer> moduleList )
	{
		this.moduleList = moduleList;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}
}
