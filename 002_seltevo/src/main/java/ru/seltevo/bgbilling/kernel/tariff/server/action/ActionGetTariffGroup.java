package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;
import ru.seltevo.common.model.Result;

/**
 * One tariff group for its editor: a result list of the group's plans with their periods, the
 * group's own fields as attributes of the result element (title, tm, pos, days_forward).
 */
public class ActionGetTariffGroup
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		TariffGroup group = new TariffGroupManager( con ).getTariffGroupMap( String.valueOf( id ) ).get( id );
		if( group == null )
		{
			throw new BGException( "Группа тарифов не найдена." );
		}

		Result<TariffGroupTariff> result = new Result<TariffGroupTariff>();
		result.getList().addAll( group.getPlanList() );
		try
		{
			JAXBContext.newInstance( TariffGroupTariff.class, Result.class ).createMarshaller().marshal( result, rootNode );
		}
		catch( JAXBException e )
		{
			throw new BGException( e );
		}

		// the group's fields go on the result element just written
		Node last = rootNode.getLastChild();
		if( last instanceof Element )
		{
			Element resultEl = (Element)last;
			resultEl.setAttribute( "title", group.getTitle() );
			resultEl.setAttribute( "tm", String.valueOf( group.getTransferMode() ) );
			resultEl.setAttribute( "pos", String.valueOf( group.getPos() ) );
			resultEl.setAttribute( "days_forward", String.valueOf( group.getDaysForward() ) );
		}
	}
}
