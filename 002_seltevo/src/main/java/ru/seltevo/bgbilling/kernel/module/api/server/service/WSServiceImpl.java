package ru.seltevo.bgbilling.kernel.module.api.server.service;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.kernel.module.api.common.WSService;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Service;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Web service of the services of module instances (endpoint Service in the kernel's
 * module.xml); table service, as the service action UpdateService writes it.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.api.common.WSService" )
public class WSServiceImpl
	extends AbstractService
	implements WSService
{
	@Override
	public List<Service> serviceList( int moduleId )
		throws BGException
	{
		List<Service> result = new ArrayList<Service>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, mid, isusing FROM service WHERE mid=? ORDER BY title" ) )
		{
			ps.setInt( 1, moduleId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Service service = new Service();
				service.setId( rs.getInt( 1 ) );
				service.setTitle( rs.getString( 2 ) );
				service.setModuleId( rs.getInt( 3 ) );
				service.setUsed( rs.getBoolean( 4 ) );
				result.add( service );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	@Override
	public int serviceUpdate( Service service )
		throws BGException
	{
		if( service == null || service.getModuleId() < 0 )
		{
			throw new BGIllegalArgumentException();
		}
		// a blank title is stored as in UpdateService
		String title = service.getTitle() == null || service.getTitle().trim().length() == 0 ? "не определенно" : service.getTitle().trim();

		try
		{
			int id = service.getId();
			if( id <= 0 )
			{
				try( PreparedStatement ps = con.prepareStatement( "INSERT INTO service SET title=?, mid=?, isusing=?", Statement.RETURN_GENERATED_KEYS ) )
				{
					ps.setString( 1, title );
					ps.setInt( 2, service.getModuleId() );
					ps.setBoolean( 3, service.isUsed() );
					ps.executeUpdate();
					id = ServerUtils.lastInsertId( ps );
				}
			}
			else
			{
				try( PreparedStatement ps = con.prepareStatement( "UPDATE service SET title=?, mid=?, isusing=? WHERE id=?" ) )
				{
					ps.setString( 1, title );
					ps.setInt( 2, service.getModuleId() );
					ps.setBoolean( 3, service.isUsed() );
					ps.setInt( 4, id );
					ps.executeUpdate();
				}
			}
			return id;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	@Override
	public void serviceDelete( int id )
		throws BGException
	{
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		try
		{
			// a service still given to contracts stays
			boolean used;
			try( PreparedStatement ps = con.prepareStatement( "SELECT cid FROM contract_service WHERE sid=? LIMIT 1" ) )
			{
				ps.setInt( 1, id );
				used = ps.executeQuery().next();
			}
			if( used )
			{
				throw new BGException( "Невозможно удалить услугу, которая подключена договорам." );
			}

			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM service WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
