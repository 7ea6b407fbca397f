/*
 * Turns an uploaded payment or charge file into a stored register: text files are split into lines
 * and matched by a regex, DBF files are read through one of two libraries into rows of tokens.
 * loadRegister saves an empty Register first, then for each row calls processString, which
 * resolves exactly one contract and fills the per-row fields (contractID, summas, date, comment,
 * uniqueId). processParseResult reads those fields straight after, so the two calls must stay
 * paired per row. Counters, total sum and log accumulate in RegisterLoadData, and the register is
 * saved again with totals at the end.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Шаблон загрузки регистров из файла. 
 */
public class RegisterLoadPattern {
	/**
	 * pReplaceDelim splits summaReplace into separate rules; pArrow splits each rule into the
	 * "from" and "to" parts.
	 */
	private static final Pattern 
		pReplaceDelim = Pattern.compile( "\\|"),
		pArrow = Pattern.compile( "=>");
	
	/** Тип файла */
	public static final int TYPE_TXT = 1;
	public static final int TYPE_DBF = 2;
	
	/** Вариант подключения библиотеки */
	public static final int LIB_TYPE_HXTT = 1;
	public static final int LIB_TYPE_JAVADBF = 2;	

	/** Уникальный идентификатор шаблона  */
	private int ID;
	
	/** Тип файла */
	private int fileType = TYPE_TXT;
	
	/** Название шаблона  */
	private String title;
	
	/** Кодировка файла  */
	private String encoding = "Cp1251";

	/** Типы статей баланса  */
	private int[] balanceItemTypes;
	
	/** Шаблон для разбора строки  */
	private Pattern pattern;
	
	/** Тип регистра платежи/начисления */
	private int registerType;
	
	/** Позиции сумм  */
	private int[] summaPositions;
	
	/** Позиции уникального идентификатора */
	private int idPos;
	
	/** Замены для суммы  */
	private String summaReplace;
	
	/** Позиция с комментарием  */
	private int commentPos;
	
	/**
	 * 1-based token position of the row date; 0 or a position past the last token keeps the
	 * register date.
	 */
	private int datePos;
	
	/**
	 * Parses the text date token in processString and also formats DBF Date values into tokens; if
	 * it is null, rows fail whenever a date is needed.
	 */
	private DateFormat dateFormat;
	
	/** id договора для всех строк  */
	private int contractID;
	
	/** Комментарий, извлеченный в результате разбора строки  */
	private String balanceItemComment;
	
	/** Уникальный идентификатор, извлеченный в результате разбора строки  */
	private String uniqueId;
	
	/** Суммы, извлеченные в результате разбора строки  */
	private BigDecimal[] summas;
	
	/** Дата, извлеченная в результате разбора строки  */
	private Date date;
	
	/** 
	 * Название шаблона, записываемое в регистр
	 */
	private String patternTitle;
	
	/**
	 * Finds contracts from row tokens; processString calls it on every row without a null check,
	 * so it must be set before loading.
	 */
	private SearchContracts contractFinders;
		
	/** Настройки  */
	private Setup setup;

	/**
	 * Chooses the DBF reader; a value other than the two constants reads no rows.
	 */
	private int libraryType = LIB_TYPE_JAVADBF;
	
	/**
	 * When true, the byte at offset 29 of the uploaded data is overwritten with zero before the
	 * temp file is written, changing the caller's array itself.
	 */
	private boolean zeroEncoding = true; 
	
	/**
	 * summaPositions are not set here, so setSummaPos must be called before loadRegister;
	 * processString reads its length outside its try block.
	 */
	public RegisterLoadPattern( Setup setup, int id, String title, int type, String[] balanceItemTypes, int registerType)
	{
		this.setup = setup;
		this.ID = id;
		this.title = title;
		this.fileType = type;

		// The number of types decides how many register items each accepted row produces.
		int[] paymentTypes = new int[ balanceItemTypes.length ];
		for( int i = 0;i < balanceItemTypes.length;i++ )
			paymentTypes[ i ] = Utils.parseInt( balanceItemTypes[i]);
		
		this.balanceItemTypes = paymentTypes;
		this.registerType = registerType;
	}

	/**
	 * Загружает платежи
	 * @param con
	 * @param data
	 * 
	 * @return
	 */
	public Register loadRegister(Connection con, RegisterLoadData data)
	{
		// The register is saved before any row so that items can be linked to register.getID(); it
		// is saved a second time at the end with the counts and sum.
		RegisterManager regman = new RegisterManager( con);
		RegisterItemManager itemman = new RegisterItemManager( con);

		Register register = new Register();
		register.setRegisterType( registerType);
		register.setTitle(data.title);
		register.setLoadTime(new GregorianCalendar());
		register.setDate( data.date);
		register.setPatternTitle( patternTitle);
		regman.updateRegister( register);
		
		// время начала разбора файла 
		long startTime = System.currentTimeMillis();
		
		// Any other file type parses nothing and only the zero summary is logged.
		if( fileType == TYPE_TXT)
		{
			String file = "";
			try{
				// On a decoding failure file stays empty, so no lines are processed and only the
				// error is logged.
				file = new String( data.file, encoding);
			} catch(Exception e){
				data.loadLog.append( "Ошибка раскодировки файла: " + e.getMessage() + "\n");
			}
			
			if( pattern != null)
			{
				// StringTokenizer skips empty lines without counting them, and a trailing "\r"
				// from CRLF files stays in the line the regex sees.
				StringTokenizer st = new StringTokenizer( file, "\n");
				
				while( st.hasMoreTokens())
				{
					data.lineCount++;
					String line = st.nextToken();
					
					// Lines starting with "#" are counted as comments, not as errors.
					if( line.startsWith("#") ){
						data.loadLog.append( "(");
						data.loadLog.append( data.lineCount);
						data.loadLog.append( ") ");
						data.loadLog.append( line);
						data.loadLog.append( " => пропуск\n");
						data.commentCount++;
						continue;
					}
					
					Matcher m = pattern.matcher( line); 
					
					// find() lets the regex match part of the line; group 1 goes to tokens[0],
					// matching the 1-based positions used in processString.
					if( m.find())
					{
						String[] tokens = new String[ m.groupCount()];
						int size = tokens.length;
						for (int i = 0; i < size; i++) 
							tokens[i] = m.group( i+1);
						
						String parseResult = processString(con, itemman, register, tokens, data.date);
						processParseResult(data, itemman, register, line, parseResult);
					}
					else {
						data.loadLog.append( "(");
						data.loadLog.append( data.lineCount);
						data.loadLog.append( ") ");
						data.loadLog.append( line);
						data.loadLog.append( " => строка не совпала с шаблоном\n");	
					}
				}
			} else {
				data.loadLog.append( "пропуск - не задан шаблон для разбора\n");
			}
		}
		else if( fileType == TYPE_DBF) {
			// A time-based name keeps temp files apart; the HXTT path also uses this name as the
			// table name in its query.
			String name = "payment_load_tmp_" + System.currentTimeMillis();
			File tmpFile = new File( setup.getTempDirPath() + "/" + name + ".DBF");
			
			try
			{
				if(this.zeroEncoding)
					data.file[29]=(byte)0;
				
				FileOutputStream fos = new FileOutputStream( tmpFile);
				fos.write( data.file);
				fos.close();

				List<String[]> lines = new ArrayList<String[]>();
								
				// Both readers only collect rows into lines; the rows are processed after the
				// reader is closed.
				if( libraryType == LIB_TYPE_HXTT)
				{
					Class.forName ("com.hxtt.sql.dbf.DBFDriver").newInstance();
					
					Properties prop = new Properties();
					prop.setProperty( "charSet", encoding);
					
					String databaseUrl = "jdbc:dbf:///" + setup.getTempDirPath();
					Connection dbfCon = DriverManager.getConnection(databaseUrl, prop);
					try
					{
						String query = "SELECT * FROM " + name; 
							
						ResultSet rs = dbfCon.createStatement().executeQuery( query);
					
						int columnCount = rs.getMetaData().getColumnCount();
						while (rs.next())
						{
							data.lineCount++;
							String[] tokens = new String[ columnCount];
			
							for(int i = 0; i < columnCount; i++)
							{
								String value = rs.getString( i + 1);
								// HXTT values are trimmed and null becomes ""; JavaDBF values
								// below are not trimmed.
								tokens[ i] = value != null ? value.trim() : "";
							}

							lines.add( tokens);
						}
					}
					finally
					{
						dbfCon.close();
					}
				} else if( libraryType == LIB_TYPE_JAVADBF)
				{
					FileInputStream dbfIn = new FileInputStream( setup.getTempDirPath() + "/" + name + ".DBF");
					try
					{
						DBFReader dbfReader = new DBFReader( dbfIn);

						int columnCount = dbfReader.getFieldCount();
						dbfReader.setCharactersetName( encoding);
					
						Object[] rowObjects;
						while( ( rowObjects = dbfReader.nextRecord()) != null) 
						{
							data.lineCount++;
							String[] tokens = new String[ columnCount];

							for(int i = 0; i < rowObjects.length; i++)
							{
								// Doubles get at most two decimals with a dot separator: 3.0 gives
								// "3", 1234.5 gives "1234.5", 0.125 gives "0.12".
								if(rowObjects[i] instanceof Double)
									tokens[ i] = new DecimalFormat( "#.##", new DecimalFormatSymbols( Locale.US)).format( rowObjects[i]);
								else if(rowObjects[i] instanceof Date) {
									// The exception is caught below and stops the whole DBF before
									// any row is stored, because rows are only processed after
									// reading.
									if( dateFormat == null)
										throw new BGMessageException( "Не указан формат даты");
									
									tokens[ i] = dateFormat.format( (Date)rowObjects[i]);
								} else {
									tokens[ i] = rowObjects[i] != null ? rowObjects[i].toString() : "";
								}
							}
							
							lines.add( tokens);
						}
					}
					finally
					{
						dbfIn.close();
					}
				}
				
				StringBuilder line = new StringBuilder( 200);
				for (String[] tokens : lines) 
				{
					// The joined line is built only when the row fails, for the error log.
					line.setLength(0);
					
					String parseResult = processString( con, itemman, register, tokens, data.date);
					
					// строка собирается только для вывода в лог ошибок
					if( parseResult != null)
						for (String token : tokens) {
							if( line.length() != 0 ) line.append( "\t|\t" );
							line.append( token);
						}
					
					// On success null is passed as the line, since only the error branch prints
					// it.
					processParseResult(data, itemman, register, line.length() > 0? line.toString() : null, parseResult);
				}
			}
			catch(Exception e)
			{
				data.loadLog.append( "Ошибка разбора DBF: " + e.getMessage() + "\n");
				e.printStackTrace();
			}
			finally {
				// The temp file is deleted on both success and failure.
				tmpFile.delete();
			}
		}
		
		data.loadLog.append( "Обработано строк => ");
		data.loadLog.append( data.lineCount);
		data.loadLog.append( "; из них комментариев => ");
		data.loadLog.append( data.commentCount);
		data.loadLog.append( ", ошибочных => ");
		data.loadLog.append( data.errorCount);
		data.loadLog.append( ", загружено => ");
		data.loadLog.append( data.okCount);
		data.loadLog.append( "\n");

		// registerType 1 is reported as charges, any other value as payments.
		data.loadLog.append( "Итого загружено " + (registerType == 1 ? "расходов" : "платежей") + " => ");
		// Each accepted row creates one item per balance item type, e.g. 10 rows with 2 types give
		// 20.
		data.loadLog.append( data.okCount * balanceItemTypes.length);
		data.loadLog.append( "\n");
		data.loadLog.append( "Время обработки: ");
		// Elapsed time is passed in whole seconds.
		data.loadLog.append(TimeUtils.formatDeltaTime((System.currentTimeMillis() - startTime) / 1000));
		
		register.setStringsCount( data.okCount);
		register.setErrorCount( data.errorCount);
		register.setSumm( data.summa);
		register.setLoadLog( data.loadLog.toString());
		regman.updateRegister( register);
		
		return register;
	}

	/**
	 * A null parseResult means success: item i pairs balanceItemTypes[i] with summas[i], so there
	 * must be at least as many sum positions as types. Each sum is added to data.summa. Otherwise
	 * the line and error text are logged and the row counts as an error.
	 */
	private void processParseResult(RegisterLoadData data, RegisterItemManager itemManager, Register register, String line, String parseResult)
	{
		if( parseResult == null ) 
		{
			for( int i = 0;i < balanceItemTypes.length;i++)
			{
				RegisterItem item = new RegisterItem();
				item.setContractID( contractID);
				item.setBalanceItemTypeID( balanceItemTypes[i]);
				item.setSumma( summas[i]);
				item.setRegisterID( register.getID());
				item.setBalanceItemComment( balanceItemComment);
				item.setDate( date);
				item.setUniqueId( uniqueId);
				itemManager.updateRegisterItem(register, item);
				
				data.summa = data.summa.add( item.getSumma());
			}
		
			data.okCount++;
		}
		else {
			data.loadLog.append( "(");
			data.loadLog.append( data.lineCount);
			data.loadLog.append( ") ");
			data.loadLog.append( line);
			data.loadLog.append( "  => ");
			data.loadLog.append( parseResult);
			data.loadLog.append( "\n");
			
			data.errorCount++;
		}		
	}
	
	/** 
	 * Обработать распарсенную строку файла платежей
	 * @param con
	 * @param itemManager
	 * @param register
	 * @param line
	 * @param pdate
	 * @return текст ошибки или null, если строка разобрана успешно
	 */
	public String processString( Connection con, RegisterItemManager itemManager, Register register, String[] line, Date pdate)
	{
		// Per-row fields are reset so values from the previous row cannot leak; this also
		// overwrites any contractID set through setContractID.
		contractID = 0;
		summas = new BigDecimal[ summaPositions.length];
		balanceItemComment = "";
		date = pdate; // по умолчанию используется дата регистра
		uniqueId = "";
		
		try {
			for (int i = 0;i < summaPositions.length; i++) 
			{
				// Positions are 1-based: 0, negatives or a position past the last token give an
				// error text.
				if( summaPositions[ i] <= 0 || summaPositions[ i] > line.length)
					return "невозможно извлечь сумму с позиции " + summaPositions[ i]; 

				String value = line[ summaPositions[ i] - 1].trim();

				// Example rules " =>|,=>." split into " =>" and ",=>."; the first has no "to" part
				// and removes spaces, the second turns commas into dots, so "1 234,50" becomes
				// "1234.50". "from" is a regex for replaceAll, and rules without "=>" are ignored.
				if( summaReplace != null )
				{
					String[] ss = pReplaceDelim.split( summaReplace);
					
					for( String s : ss)
					{
						if( pArrow.matcher( s).find())
						{
							String from = null, to = null;
							String[] arr = pArrow.split( s);
							from = arr[0];
							to = arr.length == 1 ? "" : arr[1];
								
							value = value.replaceAll( from, to);
						}
					}
				}
				
				try {
					// BigDecimal rejects empty text and thousands separators, so the row fails
					// unless replacements removed them.
					summas[ i] = new BigDecimal( value);
				} catch (Exception e) {
					return "неверный формат суммы " + value;
				}
			}
			
			// необходимо найти дату 
			if( datePos > 0 && datePos <= line.length )
			{
				if( dateFormat == null) return "не указан формат для даты";
				
				// The date token is parsed as is, without trimming.
				String value = line[ datePos - 1];
				
				try{
					date = dateFormat.parse( value);
				} catch(Exception ex){
					return "ошибка разбора даты " + value;
				}
			} 
			
			StringBuilder report = new StringBuilder();
			// report collects the search details added to the "none" or "several" error texts.
			List<Contract> findResult = contractFinders.findContract(con, TimeUtils.convertDateToCalendar(date), line, report);
			
			// A row is accepted only when exactly one contract matches.
			if( findResult.size() > 1)
				return "найдено несколько договоров по заданным условиям \n\t" + report.toString();
			
			if( findResult.size() == 0)
				return "договор не найден \n\t" + report.toString();

			if( findResult.size() == 1 )
				contractID = findResult.get(0).getID();
			
			if( commentPos > 0 && commentPos <= line.length) // извлекаем комментарий 
				balanceItemComment = line[commentPos - 1];
			
			// A configured id position past the last token is an error; a non-blank text from
			// checkItemsWithUniqueId, such as for an id already used, rejects the row.
			if(idPos > 0 )
			{
				if( idPos <= line.length) // если сторонняя система передала нам свой ID 
				{
					uniqueId = line[idPos - 1];
					String error = itemManager.checkItemsWithUniqueId(register, uniqueId);
					if(Utils.notBlankString(error))
						return error;
				}
				else return "ошибка извлечения уникального идентификатора с позиции " + idPos;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "ошибка разбора строки " + ex.getMessage();
		}

		return null;
	}

	public int getID() {
		return ID;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void setSummaPos( int[] summaPos) {
		this.summaPositions = summaPos;
	}
	
	/**
	 * Each string is converted with Utils.parseInt, keeping the order of the positions.
	 */
	public void setSummaPos(String[] summaPos) {
		int[] summas = new int[ summaPos.length];
		
		for( int i = 0; i < summaPos.length; i++)
			summas[i] = Utils.parseInt( summaPos[i]);
		
		this.summaPositions = summas;
	}
	
	public void setIdPos(int idPos) {
		this.idPos = idPos;
	}
	
	public void setContractID(int contractID) {
		this.contractID = contractID;
	}

	public void setCommentPos(int commentPos) {
		this.commentPos = commentPos;
	}
	
	public void setSearchContracts(SearchContracts contractFinders)
	{
		this.contractFinders = contractFinders;
	}
	
	/**
	 * Returns the comment from the most recent processString call.
	 */
	public String getPaymentComment() {
		return balanceItemComment;
	}
	
	public void setSummaReplace(String summaReplace) {
		this.summaReplace = summaReplace;
	}
	
	public void setType(int type) {
		this.fileType = type;
	}
	
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
	
	public void setBalanceItemTypes(int[] paymentType) {
		this.balanceItemTypes = paymentType;
	}
	
	public String getTitle() {
		return title;
	}

	public void setDatePos(int datePos) {
		this.datePos = datePos;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setZeroEncoding(boolean zeroEncoding) {
		this.zeroEncoding = zeroEncoding;
	}

	public String getPatternTitle() {
		return patternTitle;
	}

	public void setPatternTitle(String patternTitle) {
		this.patternTitle = patternTitle;
	}

	public int getRegisterType() {
		return registerType;
	}

	public void setRegisterType(int registerType) {
		this.registerType = registerType;
	}

	public int getLibraryType() {
		return libraryType;
	}

	public void setLibraryType(int libraryType) {
		this.libraryType = libraryType;
	}
}
