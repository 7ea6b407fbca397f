package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.event.ContractParamBeforeChangeEvent;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Saves a contract's e-mail parameter from EmailEditor: the addresses ("e-mail", one a line) and
 * the mailing lists subscribed ("buf", ids comma separated). A malformed address is refused.
 */
public class ActionUpdateEmailInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int pid = getIntParameter( "pid", -1 );
		String email = getParameter( "e-mail", "" ).trim();
		try
		{
			InternetAddress.parse( email.replaceAll( "\n", ", " ), true );
		}
		catch( AddressException e )
		{
			throw new BGException( e.getMessage() );
		}

		ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, email );
		EventProcessor.getProcessor().processEvent( con, checkEvent );
		if( notBlankString( checkEvent.getError() ) )
			throw new BGException( checkEvent.getError() );

		new ContractParameterManager( con ).setEmailParam( cid, pid, email, getParameter( "buf", "" ), userID );
		new CommentPatternManager( con ).updateContractComment( cid );
		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, email ) );
	}
}
