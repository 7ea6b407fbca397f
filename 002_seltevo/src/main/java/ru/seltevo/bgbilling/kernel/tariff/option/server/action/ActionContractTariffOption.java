package ru.seltevo.bgbilling.kernel.tariff.option.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionManager;
import ru.seltevo.common.model.Result;

/**
 * Tariff options of the contract cid, by the request's operation: list (active at date), history
 * (ended before date), availableOptionList, activate (option_id, mode_id), deactivate (id),
 * reactivate (id).
 */
public class ActionContractTariffOption
	extends ActionBase
{
	@Override
	public void doAction()
		throws BGException
	{
		TariffOptionManager manager = new TariffOptionManager( con );
		String operation = getParameter( "operation", "" );
		Date date = getDateParameter( "date", "dd.MM.yyyy HH:mm:ss", new Date() );

		if( "list".equals( operation ) )
		{
			writeResult( manager.getContractTariffOptionList( cid, date ), ContractTariffOption.class );
		}
		else if( "history".equals( operation ) )
		{
			writeResult( manager.getContractTariffOptionHistory( cid, date ), ContractTariffOption.class );
		}
		else if( "availableOptionList".equals( operation ) )
		{
			writeResult( manager.getAvailableOptionList( cid, new Date() ), TariffOption.class );
		}
		else if( "activate".equals( operation ) )
		{
			manager.activateOption( cid, getIntParameter( "option_id", 0 ), getIntParameter( "mode_id", 0 ), userID );
		}
		else if( "deactivate".equals( operation ) )
		{
			manager.deactivateOption( cid, getIntParameter( "id", 0 ) );
		}
		else if( "reactivate".equals( operation ) )
		{
			manager.reactivateOption( cid, getIntParameter( "id", 0 ) );
		}
		else
		{
			throw new BGException( "Неизвестная операция: " + operation );
		}
	}

	/**
	 * Appends the list to the answer as the result element the client's getResponseResult reads.
	 */
	private <T> void writeResult( List<T> list, Class<T> clazz )
		throws BGException
	{
		Result<T> result = new Result<T>();
		result.getList().addAll( list );
		try
		{
			JAXBContext.newInstance( clazz, Result.class ).createMarshaller().marshal( result, rootNode );
		}
		catch( JAXBException e )
		{
			throw new BGException( e );
		}
	}
}
