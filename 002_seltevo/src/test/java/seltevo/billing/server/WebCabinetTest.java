package seltevo.billing.server;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The subscriber's web cabinet (webexecuter), the public pages (pubexecuter) and the entity web
 * service, reached over HTTP on the running server as a browser reaches them. Contract 1 (title web-1, web password
 * secret) has the sub contracts 2 (dependent) and 3 (independent); contract 4 stands alone.
 */
public class WebCabinetTest
{
	private static final String TODAY = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
	private static final String BASE = "http://127.0.0.1:" + TestServer.HTTP_PORT + "/bgbilling/";

	@BeforeClass
	public static void startServer()
		throws Exception
	{
		TestServer.start();
		TestServer.execute( "INSERT INTO contract (id, title, pswd, date1, gr, mode) VALUES (1, 'web-1', 'secret', CURDATE(), 1, 1)",
			"INSERT INTO contract (id, title, pswd, date1, gr, scid, sub_mode) VALUES (2, 'web-2', 'secret2', CURDATE(), 1, 1, 0),"
				+ " (3, 'web-3', 'secret3', CURDATE(), 1, 1, 1)",
			"INSERT INTO contract (id, title, pswd, date1, gr) VALUES (4, 'web-4', 'secret4', CURDATE(), 1)" );
	}

	/** Each test is a new browser session logged in as contract 1. */
	@Before
	public void login()
		throws Exception
	{
		CookieHandler.setDefault( new CookieManager() );
		web( "webexecuter", "user", "web-1", "pswd", "secret" );
	}

	/** The page a browser gets for servlet?params (posted, windows-1251), tags dropped. */
	static String web( String servlet, String... params )
		throws Exception
	{
		StringBuilder body = new StringBuilder();
		for( int i = 0; i + 1 < params.length; i += 2 )
		{
			body.append( i > 0 ? "&" : "" ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], "windows-1251" ) );
		}
		HttpURLConnection con = (HttpURLConnection)new URL( BASE + servlet ).openConnection();
		con.setInstanceFollowRedirects( false );
		con.setDoOutput( true );
		con.getOutputStream().write( body.toString().getBytes( "windows-1251" ) );
		if( con.getResponseCode() / 100 == 3 )
		{
			return "redirect " + con.getHeaderField( "Location" );
		}
		try( InputStream in = con.getInputStream() )
		{
			String page = new String( in.readAllBytes(), "windows-1251" );
			return con.getContentType().contains( "html" ) ? page.replaceAll( "(?s)<style.*?</style>", "" ).replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " ) : page;
		}
	}

	static String cabinet( String action, String... params )
		throws Exception
	{
		String[] all = new String[params.length + 4];
		all[0] = "action";
		all[1] = action;
		all[2] = "mid";
		all[3] = "contract";
		System.arraycopy( params, 0, all, 4, params.length );
		return web( "webexecuter", all );
	}

	/** A request of the operator's client, which shares no cookies with the browser. */
	static org.w3c.dom.Document operator( String module, String action, String... params )
		throws Exception
	{
		CookieHandler browser = CookieHandler.getDefault();
		CookieHandler.setDefault( null );
		try
		{
			return TestServer.request( "admin", "admin", module, action, params );
		}
		finally
		{
			CookieHandler.setDefault( browser );
		}
	}

	static void kernelConfig( String config )
		throws Exception
	{
		String id = operator( "service", "UpdateModuleConfig", "mid", "0", "title", "test", "config", config )
			.getElementsByTagName( "config" ).item( 0 ).getAttributes().getNamedItem( "id" ).getNodeValue();
		operator( "service", "SetModuleConfig", "mid", "0", "config_id", id );
	}

	/** A browser with no session gets the login page. */
	@Test
	public void loginPage()
		throws Exception
	{
		CookieHandler.setDefault( new CookieManager() );
		assertTrue( web( "webexecuter" ).contains( "Вход в личный кабинет" ) );
	}

	/** A wrong password shows the authentication error page and is logged. */
	@Test
	public void authError()
		throws Exception
	{
		CookieHandler.setDefault( new CookieManager() );
		String refused = web( "webexecuter", "user", "web-1", "pswd", "wrong" );
		assertTrue( refused, refused.contains( "Неверный пароль" ) && refused.contains( "web-1" ) );
		assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM contract_logon_error WHERE cid=1" ) );
	}

	/** The login opens the main page with the menu and the news of the contract's groups. */
	@Test
	public void mainPageAndNews()
		throws Exception
	{
		operator( "admin.news", "UpdateNewsInfo", "nid", "-1", "group", "1", "date", TODAY, "title", "Новость дня", "txt", "Текст" );
		String menu = web( "webexecuter", "user", "web-1", "pswd", "secret" );
		assertTrue( menu, menu.contains( "Договор web-1" ) && menu.contains( "Смена пароля" ) && menu.contains( "Новость дня" ) );
		assertEquals( "0", TestServer.value( "SELECT n FROM contract_logon_last WHERE cid=1" ) );
	}

	/** The password is changed and the page says so; one that is too short is refused with the code's message. */
	@Test
	public void changePassword()
		throws Exception
	{
		String page = cabinet( "ChangePassword", "command", "change", "pswd1", "ab", "pswd2", "ab" );
		assertTrue( page, page.contains( "Длина пароля должна быть" ) && !page.contains( "Пароль изменён" ) && !cabinet( "ChangePassword" ).contains( "Пароль изменён" ) );
		page = cabinet( "ChangePassword", "command", "change", "pswd1", "newpass1", "pswd2", "newpass1" );
		assertEquals( "newpass1", TestServer.value( "SELECT pswd FROM contract WHERE id=1" ) );
		TestServer.execute( "UPDATE contract SET pswd='secret' WHERE id=1" );
		assertTrue( page, page.contains( "Пароль изменён." ) );
	}

	/** The balance shows the operator's payment. */
	@Test
	public void balance()
		throws Exception
	{
		operator( "contract", "UpdateContractPayment", "id", "-1", "cid", "4", "pt", "1", "date", TODAY, "summa", "70.25", "comment", "" );
		CookieHandler.setDefault( new CookieManager() );
		web( "webexecuter", "user", "web-4", "pswd", "secret4" );
		String page = cabinet( "ShowBalance" );
		assertTrue( page, page.contains( "Приход 70.25" ) && page.contains( "Исходящий остаток 70.25" ) );
	}

	/** Free funds go to the independent sub contract; more than is free, or no transfer types set, gives the code's message. */
	@Test
	public void distribution()
		throws Exception
	{
		operator( "contract", "UpdateContractPayment", "id", "-1", "cid", "1", "pt", "1", "date", TODAY, "summa", "150.50", "comment", "" );
		String page = cabinet( "DistributeBalance" );
		assertTrue( page, page.contains( "Свободные средства: 150.50" ) && page.endsWith( "Перевести web-3 0.00 " ) );
		assertTrue( cabinet( "DistributeBalance", "commit", "1", "3", "50" ).contains( "Не заданы настройки переноса средств" ) );
		kernelConfig( "transfer.payment.type=1\ntransfer.charge.type=1" );
		assertTrue( cabinet( "DistributeBalance", "commit", "1", "3", "500" ).contains( "превышают свободные средства" ) );
		cabinet( "DistributeBalance", "commit", "1", "3", "50" );
		assertEquals( "50.00", TestServer.value( "SELECT summa FROM contract_payment WHERE cid=3" ) );
		assertEquals( "50.00", TestServer.value( "SELECT summa FROM contract_charge WHERE cid=1" ) );
		assertTrue( cabinet( "DistributeBalance" ).contains( "Свободные средства: 100.50" ) );
	}

	/** The subscriber suspends the contract from tomorrow; today is refused with the code's message. */
	@Test
	public void suspend()
		throws Exception
	{
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add( java.util.Calendar.DATE, 1 );
		String today = cabinet( "ContractStatus", "command", "Change", "status", "4", "from_date", TODAY );
		assertTrue( today, today.contains( "нельзя приостановить раньше, чем завтра" ) );
		String from = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( tomorrow.getTime() );
		assertTrue( cabinet( "ContractStatus", "command", "Change", "status", "4", "from_date", from ).contains( from ) );
		assertEquals( "4", TestServer.value( "SELECT status FROM contract_status WHERE cid=1 AND date1>CURDATE()" ) );
	}

	/** The subscriber switches to a sub contract and back. */
	@Test
	public void switchContract()
		throws Exception
	{
		assertTrue( cabinet( "Super", "id", "3" ).endsWith( "webexecuter?module=contract&action=menu&contractId=3" ) );
		assertTrue( web( "webexecuter" ).contains( "Договор web-3" ) );
		assertTrue( web( "webexecuter", "contractId", "1" ).contains( "Договор web-1" ) );
	}

	/** Logging out ends the session and leaves for the configured page. */
	@Test
	public void exit()
		throws Exception
	{
		assertTrue( cabinet( "Exit" ).startsWith( "redirect about:blank" ) );
		assertTrue( web( "webexecuter" ).contains( "Вход в личный кабинет" ) );
	}

	/** A memo the operator made visible is listed and read; a hidden one is not. */
	@Test
	public void memos()
		throws Exception
	{
		operator( "contract", "UpdateContractMemo", "cid", "1", "subject", "Для абонента", "comment", "Текст заметки", "visibled", "true" );
		operator( "contract", "UpdateContractMemo", "cid", "1", "subject", "Служебная", "comment", "x", "visibled", "false" );
		String list = cabinet( "MemoTable" );
		assertTrue( list, list.contains( "Для абонента" ) && !list.contains( "Служебная" ) );
		String id = TestServer.value( "SELECT id FROM contract_comment WHERE cid=1 AND visibled=1" );
		assertTrue( cabinet( "Memo", "id", id ).contains( "Текст заметки" ) );
	}

	/** A balance dispatch is made, listed and deleted; one without addresses is refused. */
	@Test
	public void subscriptions()
		throws Exception
	{
		String refused = cabinet( "DispatchBalance", "id", "-1", "type", "1", "command", "save", "title", "Баланс", "mails", "" );
		assertTrue( refused, refused.contains( "Укажите адреса" ) );
		assertTrue( cabinet( "DispatchBalance", "id", "new", "type", "1", "command", "save", "title", "Мой баланс", "mails", "a@localhost", "dw", "1-7",
			"balance_limit", "10", "status", "1" ).startsWith( "redirect" ) );
		String list = cabinet( "Subscription" );
		assertTrue( list, list.contains( "Мой баланс" ) );
		cabinet( "Subscription", "command", "delete", "id", TestServer.value( "SELECT id FROM user_dispatch WHERE cid=1" ) );
		assertEquals( "0", TestServer.value( "SELECT COUNT(*) FROM user_dispatch WHERE cid=1" ) );
	}

	/** The subscriber lowers the limit within the configured bounds; beyond them the code's message. */
	@Test
	public void limit()
		throws Exception
	{
		kernelConfig( "limit.manage.summa.max=100\nlimit.manage.limit.min=-500" );
		assertTrue( cabinet( "ContractLimit", "summ", "200", "days", "3" ).contains( "Сумма должна быть в пределах от 0.00 до 100.00" ) );
		cabinet( "ContractLimit", "summ", "40", "days", "3" );
		assertEquals( "-40.00", TestServer.value( "SELECT closesumma FROM contract WHERE id=1" ) );
	}

	/** Past its request limit the cabinet asks for the picture's code, refuses a wrong one, and works again once reset. */
	@Test
	public void requestLimit()
		throws Exception
	{
		operator( "contract", "WebRequestLimit", "cid", "2", "mode", "3", "limit", "2" );
		CookieHandler.setDefault( new CookieManager() );
		web( "webexecuter", "user", "web-2", "pswd", "secret2" );
		cabinet( "ShowBalance" );
		cabinet( "ShowBalance" );
		String limited = cabinet( "ShowBalance" );
		assertFalse( limited, limited.contains( "Договор web-2" ) );
		assertTrue( web( "webexecuter", "getcaptcha", "1" ).startsWith( "\u2030PNG" ) );
		assertFalse( web( "webexecuter", "captcha", "wrong" ).contains( "Договор web-2" ) );
		operator( "contract", "WebRequestLimit", "cid", "2", "reset", "1" );
		assertTrue( cabinet( "ShowBalance" ).contains( "Договор web-2" ) );
	}

	/** In two steps the subscriber moves from plan 1 to plan 2 of the contract's tariff group; no plan chosen gives the code's message. */
	@Test
	public void changeTariff()
		throws Exception
	{
		TestServer.execute( "INSERT INTO tariff_plan (id, title, actual, gr) VALUES (1, 'Старт', 1, 1), (2, 'Максимум', 1, 1)",
			"INSERT INTO tariff_group (id, title, tm, days_forward, tariff_list) VALUES (1, 'Домашние', 1, 10, '1::;2::')",
			"INSERT INTO contract_tariff_group (cid, tgid, date1) VALUES (1, 1, CURDATE() - INTERVAL 1 MONTH)",
			"INSERT INTO contract_tariff (cid, tpid, date1) VALUES (1, 1, CURDATE() - INTERVAL 1 MONTH)" );
		assertTrue( cabinet( "ChangeTariff", "command", "change", "tariff_group", "1" ).contains( "Не был выбран тариф" ) );
		String confirm = cabinet( "ChangeTariff", "command", "change", "tariff_group", "1", "to_tariff", "2" );
		assertTrue( confirm, confirm.contains( "Максимум" ) );
		cabinet( "ChangeTariff", "command", "change", "step", "1", "tariff_group", "1", "to_tariff", "2", "from_date", TODAY );
		assertEquals( "2", TestServer.value( "SELECT tpid FROM contract_tariff WHERE cid=1 AND date2 IS NULL" ) );
	}

	/** The configured card is listed and comes as a PDF; a file name out of the folder is refused. */
	@Test
	public void cards()
		throws Exception
	{
		kernelConfig( "server.xslt=webroot/xsl/\ncontractcard.1=contract_card.xsl:Карточка" );
		String list = cabinet( "Cards" );
		assertTrue( list, list.contains( "Карточка" ) );
		String title = ru.seltevo.common.io.Base64.encodeWeb( ru.seltevo.common.io.Base64.encode( "Карточка", "utf-8" ) );
		assertTrue( cabinet( "GetCards", "id", "contract_card.xsl", "title", title ).startsWith( "%PDF" ) );
		assertTrue( cabinet( "GetCards", "id", "../x", "title", title ).contains( "Нет такого файла" ) );
	}

	/** The contract's behaviour script offers an action and reports on it; an action it does not offer is refused. */
	@Test
	public void additionalAction()
		throws Exception
	{
		TestServer.request( "admin", "admin", "admin", "UpdateDirectoryItem", "mode", "15", "id", "new", "title", "web" );
		TestServer.execute( "INSERT INTO script_function (script_id, title, event_types, script) VALUES (1, 'F', '0_24,0_25', "
				+ "'if( event.getEventTypeKey().equals( \"0_25\" ) ) event.addAction( new seltevo.billing.server.contract.bean.AdditionalContractAction( 7, \"Перезапуск\" ) );"
				+ " else event.setReport( \"Сделано \" + event.getActionId() );')",
			"INSERT INTO contract_script (cid, script_id, date1) VALUES (1, 1, CURDATE() - INTERVAL 1 DAY)" );
		assertTrue( cabinet( "AdditionalAction" ).contains( "Перезапуск" ) );
		assertTrue( cabinet( "AdditionalAction", "action_id", "7" ).contains( "Сделано 7" ) );
		assertTrue( cabinet( "AdditionalAction", "action_id", "1" ).contains( "Действие не разрешено!" ) );
	}

	/** A forgotten password gives a one-time password that opens the password change; a wrong address is refused. */
	@Test
	public void forgottenPassword()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (1, 5, 'web1@localhost')" );
		kernelConfig( "contract.password.forgot.email.param.id=5\nweb.auth.modes=0:1" );
		CookieHandler.setDefault( new CookieManager() );
		assertTrue( web( "pubexecuter", "module", "admin", "action", "PasswordForgot", "contract", "web-1", "email", "x@localhost" ).contains( "не подходит" ) );
		String sent = web( "pubexecuter", "module", "admin", "action", "PasswordForgot", "contract", "web-1", "email", "web1@localhost" );
		assertTrue( sent, sent.contains( "Ссылка для смены пароля отправлена" ) );
		String once = TestServer.value( "SELECT pswd FROM contract_password_once WHERE contract='web-1'" );
		assertTrue( web( "webexecuter", "action", "ChangePassword", "mid", "contract", "passwordOnce", once ).contains( "Смена пароля" ) );
		assertNull( TestServer.value( "SELECT pswd FROM contract_password_once WHERE contract='web-1'" ) );
		CookieHandler.setDefault( new CookieManager() );
		assertTrue( web( "webexecuter", "passwordOnce", once ).contains( "Неверный пароль" ) );
	}

	/** A contract title with '$' goes into the recovery mail as it is. */
	@Test
	public void forgottenPasswordDollarTitle()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract (title, pswd, date1, gr) VALUES ('web-$1', 'secret5', CURDATE(), 1)" );
		String cid = TestServer.value( "SELECT id FROM contract WHERE title='web-$1'" );
		TestServer.execute( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (" + cid + ", 5, 'dollar@localhost')" );
		kernelConfig( "contract.password.forgot.email.param.id=5\nweb.auth.modes=0:1" );
		String sent = web( "pubexecuter", "module", "admin", "action", "PasswordForgot", "contract", "web-$1", "email", "dollar@localhost" );
		assertTrue( sent, sent.contains( "Ссылка для смены пароля отправлена" ) );
	}

	/** The house check lists streets with houses and tells whether a house can be connected. */
	@Test
	public void checkHouse()
		throws Exception
	{
		TestServer.request( "admin", "admin", "admin", "UpdateAddressDirectory", "mode", "7", "title", "Лесная", "cityid", "0" );
		TestServer.execute( "INSERT INTO address_house (streetid, house, frac) VALUES (1, 5, 'а')" );
		assertTrue( web( "pubexecuter", "module", "admin", "action", "CheckHouse" ).contains( "Лесная" ) );
		assertTrue( web( "pubexecuter", "module", "admin", "action", "CheckHouse", "street", "1", "house", "5", "frac", "а" ).contains( "подключение возможно" ) );
		assertFalse( web( "pubexecuter", "module", "admin", "action", "CheckHouse", "street", "1", "house", "7" ).contains( "подключение возможно" ) );
	}

	/** A dispatch of another contract is neither deleted nor taken over from this contract's cabinet. */
	@Test
	public void foreignSubscription()
		throws Exception
	{
		TestServer.execute( "INSERT INTO user_dispatch (cid, mails, type, params, title, status) VALUES (4, 'b@localhost', 1, '', 'Чужая', 1)" );
		String id = TestServer.value( "SELECT id FROM user_dispatch WHERE cid=4 AND title='Чужая'" );
		try
		{
			cabinet( "Subscription", "command", "delete", "id", id );
			assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM user_dispatch WHERE id=" + id ) );
			cabinet( "DispatchBalance", "id", id, "type", "1", "command", "save", "title", "Моя", "mails", "a@localhost", "dw", "1-7", "status", "1" );
			assertEquals( "4 Чужая", TestServer.value( "SELECT CONCAT(cid, ' ', title) FROM user_dispatch WHERE id=" + id ) );
		}
		finally
		{
			TestServer.execute( "DELETE FROM user_dispatch WHERE id=" + id );
		}
	}

	/** A tariff change that has already started cannot be cancelled; the record stays. */
	@Test
	public void cancelStartedTariff()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract_tariff (cid, tpid, date1, date2) VALUES (4, 1, CURDATE() - INTERVAL 2 MONTH, CURDATE() - INTERVAL 1 MONTH - INTERVAL 1 DAY)" );
		String previous = TestServer.value( "SELECT MAX(id) FROM contract_tariff WHERE cid=4" );
		TestServer.execute( "INSERT INTO contract_tariff (cid, tpid, date1, replaced_from) VALUES (4, 2, CURDATE() - INTERVAL 1 MONTH, " + previous + ")" );
		String started = TestServer.value( "SELECT MAX(id) FROM contract_tariff WHERE cid=4" );
		CookieHandler.setDefault( new CookieManager() );
		web( "webexecuter", "user", "web-4", "pswd", "secret4" );
		String page = cabinet( "ChangeTariff", "command", "cancel", "contractTariffId", started );
		assertTrue( page, page.contains( "Тариф уже начал действовать" ) );
		assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM contract_tariff WHERE id=" + started ) );
		assertNotNull( TestServer.value( "SELECT date2 FROM contract_tariff WHERE id=" + previous ) );
	}
}
