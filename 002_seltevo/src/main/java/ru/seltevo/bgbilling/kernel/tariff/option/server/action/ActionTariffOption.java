package ru.seltevo.bgbilling.kernel.tariff.option.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Result;

/**
 * Tariff options, by the request's operation: list, get (id), update (id or "new" and the
 * option's fields), delete (id), activateModeList (option_id, date: the modes valid then).
 */
public class ActionTariffOption
	extends ActionBase
{
	@Override
	public void doAction()
		throws BGException
	{
		TariffOptionManager manager = new TariffOptionManager( con );
		String operation = getParameter( "operation", "" );

		if( "list".equals( operation ) )
		{
			writeResult( manager.getTariffOptionList( null ), TariffOption.class );
		}
		else if( "get".equals( operation ) )
		{
			TariffOption option = manager.getTariffOption( getIntParameter( "id", 0 ) );
			if( option == null )
			{
				throw new BGException( "Опция не найдена." );
			}
			marshal( new JAXBElement<TariffOption>( new QName( "tariffOption" ), TariffOption.class, option ), TariffOption.class );
		}
		else if( "update".equals( operation ) )
		{
			TariffOption option = new TariffOption();
			// "new" gives 0: a new option
			option.setId( Utils.parseInt( getParameter( "id" ), 0 ) );
			option.setTitle( getParameter( "title", "" ) );
			option.setTariffIdSet( Utils.stringToIntegerSet( getParameter( "tariff_ids" ) ) );
			option.setContractGroups( getLongParameter( "contractGroups", 0L ) );
			option.setActivateModeList( TariffOptionActivateMode.parseActivateModes( getParameter( "mode_list" ) ) );
			option.setDepends( Utils.stringToIntegerSet( getParameter( "depends" ) ) );
			option.setIncompatible( Utils.stringToIntegerSet( getParameter( "incompatible" ) ) );
			option.setHideForWeb( "1".equals( getParameter( "hideForWeb" ) ) );
			option.setHideForContractGroupsMode( getIntParameter( "hideForWebContractGroupsMode", 0 ) );
			option.setHideForContractGroups( getLongParameter( "hideForWebContractGroups", 0L ) );
			if( Utils.isBlankString( option.getTitle() ) )
			{
				throw new BGException( "Не указано название опции." );
			}
			manager.updateTariffOption( option );
		}
		else if( "delete".equals( operation ) )
		{
			manager.deleteTariffOption( getIntParameter( "id", 0 ) );
		}
		else if( "activateModeList".equals( operation ) )
		{
			Date date = getDateParameter( "date", "dd.MM.yyyy HH:mm:ss", new Date() );
			writeResult( manager.getActivateModeList( getIntParameter( "option_id", 0 ), date ), TariffOptionActivateMode.class );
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
		marshal( result, clazz );
	}

	private void marshal( Object value, Class<?> clazz )
		throws BGException
	{
		try
		{
			JAXBContext.newInstance( clazz, Result.class ).createMarshaller().marshal( value, rootNode );
		}
		catch( JAXBException e )
		{
			throw new BGException( e );
		}
	}
}
