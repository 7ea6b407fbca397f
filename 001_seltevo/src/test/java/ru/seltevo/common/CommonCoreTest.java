package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;

/**
 * Rules of the shared core that the server's login, its settings and its lists rest on.
 */
public class CommonCoreTest
{
	@Test
	public void storedAndLoginDigestsAgree()
	{
		// The client stores getDigest(pswd); the login module compares getDigest(pswd, "Cp1251").
		assertEquals( Utils.getDigest( "пароль1" ), Utils.getDigest( "пароль1", "Cp1251" ) );
		assertEquals( 32, Utils.getDigest( "admin" ).length() );
	}

	@Test
	public void settingsTextAndPrefixes()
	{
		Preferences setup = new Preferences( "a=1\r\n# comment\r\nserver.error.404=/nf.html\r\nserver.error.500=/err.html", "\r\n" );
		assertEquals( 1, setup.getInt( "a", 0 ) );
		assertEquals( 7, setup.getInt( "missing", 7 ) );
		assertEquals( Arrays.asList( "404", "500" ), Arrays.asList( setup.getHashValuesWithPrefix( "server.error." ).keySet().toArray() ) );
		assertEquals( "/nf.html", setup.getHashValuesWithPrefix( "server.error." ).get( "404" ) );
	}

	@Test
	public void parsingFallsBackToDefaults()
	{
		assertEquals( 5, Utils.parseInt( "x", 5 ) );
		assertEquals( Arrays.asList( 1, 3 ), Utils.stringToIntegerList( "1, x,3" ) );
		assertEquals( "1,2", Utils.listToString( Arrays.asList( 1, 2 ) ) );
		assertEquals( "a", Utils.swapWords( "a" ) );
	}

	@Test
	public void replyMessageAndPaging()
	{
		Document doc = XMLUtils.parseDocument( new ByteArrayInputStream( "<data status=\"error\">Wrong password</data>".getBytes( StandardCharsets.UTF_8 ) ) );
		assertEquals( "Wrong password", Utils.getMessage( doc ) );
		assertNull( XMLUtils.selectElement( doc, "/data/none" ) );

		Page page = new Page();
		page.setPageSize( 25 );
		page.setPageIndex( 3 );
		page.setRecordCount( 51 );
		assertEquals( 3, page.getPageCount() );
		assertEquals( 50, page.getPageFirstRecordNumber() );
	}

	@Test
	public void tableCellEditReachesTheRowsSetter()
	{
		BGTableModel<IdTitle> model = new BGTableModel<IdTitle>( "items", IdTitle.class )
		{
			@Override
			protected void initColumns()
			{
				addColumn( "Название", 160, 160, -1, "title", false );
			}
		};
		model.setData( new ArrayList<IdTitle>( Arrays.asList( new IdTitle( 1, "старое" ) ) ), false );
		model.setValueAt( "новое", 0, 0 );
		assertEquals( "новое", model.getRows().get( 0 ).getTitle() );
	}
}
