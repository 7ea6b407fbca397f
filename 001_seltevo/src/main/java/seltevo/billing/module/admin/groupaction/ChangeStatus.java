package seltevo.billing.module.admin.groupaction;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;

/**
 * Установка статуса договорам
 */
public class ChangeStatus
	extends ContractGroupOperation.ContractGroupOperationItem
{
	// The group operation has its own buttons, so the panel's button is not shown.
	private StatusControlPanel statusPanel = new StatusControlPanel( false );

	public ChangeStatus()
	{
		super( new GridBagLayout() );
	}

	@Override
	protected void jbInit()
	{
		add( getTextArea( "Изменяется таблица contract_status" ), new GridBagConstraints( 0, 0, 1, 1, 1, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( statusPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
	}

	/**
	 * Fills the status list.
	 */
	@Override
	protected void setData()
	{
		statusPanel.performAction( "refresh" );
	}

	@Override
	protected boolean doItemOperation( String cids )
	{
		// The server refuses a status without a start date.
		if( statusPanel.getDateFrom() == null )
		{
			JOptionPane.showMessageDialog( this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "ContractGroupOperation" );
		req.setAttribute( "type", "changeStatus" );
		req.setAttribute( "cids", cids );
		req.setAttribute( "status", statusPanel.getStatusId() );
		req.setAttribute( "date1", TimeUtils.formatDate( statusPanel.getDateFrom() ) );
		// "" leaves the status open-ended
		req.setAttribute( "date2", TimeUtils.formatDate( statusPanel.getDateTo() ) );
		req.setAttribute( "comment", statusPanel.getComment() );

		return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
	}

	@Override
	protected String getOperationTitle()
	{
		return "Изменение статуса";
	}
}
