package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;

import javax.swing.JComboBox;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Base of the filters of the contract search tab (ContractOpen). A filter gathers its criteria and
 * hands them to the tab with a filter type number, which the server action FindContract reads as
 * "type". The parameters a filter searches in come from the tab's OpenContract reply, one
 * "parameters" element per type (attribute pt).
 */
@SuppressWarnings( "rawtypes" )
public abstract class ContractFilter_Default
	extends BGPanel
{
	/**
	 * The search tab that runs the search and shows the result.
	 */
	protected ContractOpen openPanel;

	/**
	 * Parameters to search in, chosen by check marks.
	 */
	protected BGControlPanelListSelect paramsList = new BGControlPanelListSelect();

	/**
	 * One parameter to search in (ComboBoxItem with the parameter id).
	 */
	protected JComboBox paramsCombo = new JComboBox();

	public void setOpenPanel( ContractOpen openPanel )
	{
		this.openPanel = openPanel;
	}

	/**
	 * Runs the search; new_page starts again from the first page, false keeps the page chosen in
	 * the tab.
	 */
	public abstract void doFilter( boolean new_page );

	/**
	 * Takes the parameters of the filter's type from the root element of the OpenContract reply;
	 * a filter without parameters ignores it.
	 */
	public void setParametersList( Element el )
	{
	}

	/**
	 * Fills the list and/or the combo with the items of the "parameters" child of el whose pt is
	 * type; without such a child they are emptied.
	 */
	protected void setParameters( Element el, String type, boolean toList, boolean toCombo )
	{
		Element parameters = null;
		if( el != null )
		{
			for( Element e : XMLUtils.elements( el.getChildNodes() ) )
			{
				if( "parameters".equals( e.getNodeName() ) && type.equals( e.getAttribute( "pt" ) ) )
				{
					parameters = e;
					break;
				}
			}
		}
		setParameters( parameters, toList, toCombo );
	}

	/**
	 * Fills the list and/or the combo with the "item" children (id, title) of el.
	 */
	protected void setParameters( Element el, boolean toList, boolean toCombo )
	{
		if( toList )
		{
			ClientUtils.buildList( paramsList.getList(), el );
		}
		if( toCombo )
		{
			ClientUtils.buildComboBox( paramsCombo, el, null );
		}
	}
}
