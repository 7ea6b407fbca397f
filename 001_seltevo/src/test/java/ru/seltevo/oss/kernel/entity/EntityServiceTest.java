package ru.seltevo.oss.kernel.entity;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import seltevo.billing.ClientRobot;

/**
 * The entity web service answers the port the logged-in client makes for it.
 */
public class EntityServiceTest
{
	@BeforeClass
	public static void login()
		throws Exception
	{
		ClientRobot.login();
	}

	@Test
	public void specificationsThroughTheClientsPort()
		throws Exception
	{
		EntityService service = new ClientContext( "kernel", 0, 0, null ).getPort( EntityService.class );
		EntitySpec spec = new EntitySpec();
		spec.setTitle( "Маршрутизатор" );
		int id = service.entitySpecUpdate( spec );
		assertTrue( id > 0 );
		assertEquals( "Маршрутизатор", service.entitySpecGet( id ).getTitle() );
		assertTrue( service.entitySpecList().stream().anyMatch( s -> s.getId() == id ) );
	}
}
