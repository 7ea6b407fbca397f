/*
 * Runs as a task that imports payment register files from a directory. initTask reads the report
 * mail address, the source and processed directories, and a list of file types from the task
 * setup, and fails if any required setting is unusable. Each type pairs a filename regex with a
 * load pattern and may name a regex group that holds the register date. executeTask relies on
 * those fields: for each regular file it finds the first matching type, loads the register, moves
 * the file, and only then processes the register. All problems are collected into one text that is
 * mailed to the report address.
 */
package seltevo.billing.server.admin.integration;

import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadData;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPatternManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.util.MailMsg;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class PaymentLoader
	extends TaskBase
{
	private String reportMail;
	private File   loadFromDir;
	private File   processedToDir;
	/**
	 * Kept in configuration order; for each file, the first type whose pattern finds a match wins.
	 */
	private List<FileType> typeList = new ArrayList<FileType>();
	
	/**
	 * datePosition is a capture-group number in namePattern, and dateFormat is set only when it is
	 * positive.
	 */
	private static class FileType
	{
		public String id;
		public Pattern namePattern;
		public int datePosition;
		public DateFormat dateFormat;
		public RegisterLoadPattern loadPattern;
	}
	
	@Override
	public String getDescription()
	{
		return defaultDescription +
			"Задача загрузки реестров платежей. " +
			"Из директории: " +
			(loadFromDir != null ? loadFromDir.getAbsolutePath() : "") +
			". В директорию: " +
			(processedToDir != null ? processedToDir.getAbsolutePath() : "") +
			".";
	}
	
	@Override
	protected boolean initTask()
	{
		// Without a report address the task refuses to start, since it could not deliver the
		// errors it collects.
		reportMail = taskSetup.get( "report.mail", null );
		if( Utils.isBlankString( reportMail ) ){
			log.error( "Parameter report.mail not defined!" );
			return false;
		}
		// An unset directory defaults to an empty path, which fails the exists check and so fails
		// initialization.
		loadFromDir = new File( taskSetup.get( "load.from.dir", "" ) );
		if( !loadFromDir.exists() || !loadFromDir.isDirectory() || !loadFromDir.canRead() ){
			log.error( "Can't read from directory '" + loadFromDir.getName()+ "'" );
			return false;
		}
		processedToDir = new File( taskSetup.get( "processed.to.dir", "" ) );
		if( !processedToDir.exists() || !processedToDir.isDirectory() || !processedToDir.canWrite() ){
			log.error( "Can't write to directory '" + processedToDir.getName()+ "'" );
			return false;
		}
		
		log.debug( "Load file types" );
		
		RegisterLoadPatternManager patternManager = new RegisterLoadPatternManager( setup );
		Map<Integer, RegisterLoadPattern> patternMap = patternManager.getLoadPatternMap();
		
		// Each map holds one type's id, name_pattern, load_pattern, position_date and date_format
		// values.
		List<Map<String, String>> typeList = taskSetup.parseObjects( "filetype." );
		for( Map<String, String> type : typeList ){
			FileType fileType = new FileType();
			fileType.id = type.get( "id" );
			try {
				// A missing or invalid regex skips only this type; the other types still load.
				fileType.namePattern = Pattern.compile( type.get( "name_pattern" ) );
			} catch (Exception e) {
				log.error( "Error name_pattern parse for type " + fileType.id );
				continue;
			}
			int loadPatternId = Utils.parseInt( type.get( "load_pattern" ) );
			// A load_pattern ID that is missing from the pattern map drops this type and logs the
			// ID.
			fileType.loadPattern = patternMap.get( loadPatternId );
			if( fileType.loadPattern == null ){
				log.error( "Not found load pattern with id=" + loadPatternId );
				continue;
			}
			// A value of zero or less means the name holds no date, so the file's modification
			// time is used instead.
			fileType.datePosition = Utils.parseInt( type.get( "position_date" ) );
			if( fileType.datePosition > 0 ){
				try {
					fileType.dateFormat = new SimpleDateFormat( type.get( "date_format" ) );
				} catch (Exception e) {
					log.error( "Incorrect date_format in type " + fileType.id );
					continue;
				}
			}
			this.typeList.add( fileType );
		}
		
		log.info( "Loaded " + this.typeList.size() + " file types." );
		
		return true;
	}
	
	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		
		try {
			RegisterManager registerManager = new RegisterManager( con );
			
			StringBuilder errors = new StringBuilder( 100 );
			
			for( File file : loadFromDir.listFiles() ){
				if( file.isDirectory() ){
					continue;
				}
				String name = file.getName();
				
				log.info( "Found file " + name );
				
				FileType fileType = null;
				Matcher m = null;
				
				// After the loop, m still holds the winning type's matcher, and the date step
				// reads its groups. For example, with name_pattern pay_(\d+)_(\d+) and
				// position_date 2, the file pay_7_3.txt gives group 2, which is 3, to dateFormat.
				for( FileType type : typeList ){
					m = type.namePattern.matcher( name );
					if( m.find() ){
						fileType = type;
						break;
					}
				}
				
				if( fileType != null ){
					// найден тип для фала
					RegisterLoadData data = new RegisterLoadData();
					// The modification time stays as the date if parsing fails; the failure is
					// reported, but the file is still loaded.
					data.date = new Date( file.lastModified() );
					if( fileType.datePosition > 0 ){
						try {
							data.date = fileType.dateFormat.parse( m.group( fileType.datePosition ) );
						} catch (Exception e) {
							errors.append( "Ошибка извлечения даты из мени файла " + name + "\n" );
						}
					}
					data.title = name;
					
					// The whole file is read into memory before it is handed to the load pattern.
					FileInputStream fis = new FileInputStream( file );
					data.file = Utils.readByBlock( fis );
					fis.close();

					// The load pattern reports its problems through data.errorCount and
					// data.loadLog, which are read right after this call.
					Register register = fileType.loadPattern.loadRegister( con, data );
					
					if( data.errorCount > 0 ){
						// при загрузке были ошибки
						errors.append( "\nФайл " + name + " обработан с ошибками:\n" );
						errors.append( data.loadLog );
					}
					
					// перенести файл в выходную папку
					if( !file.renameTo( new File( processedToDir.getAbsolutePath() + "/" + file.getName() ) ) ){
						errors.append( "Не удалось перенести файл " + name + ", реестр загружен, но не проведён\n" );
						log.error( "Can't move file " + name + " to '" + processedToDir.getAbsolutePath() + "'" );
						continue;
					}
					
					// сохранить данные
					
					registerManager.processRegister( 0, register );
				} else {
					// A file that matches no type is left in place and reported in the error mail.
					errors.append( "Не найден тип для файла " + name + "\n" );
					log.error( "Not found type for file " + name );
				}
			}
			
			// Mail is sent only when at least one error or warning was collected.
			if( Utils.notBlankString( errors.toString() ) ){
				MailMsg email = new MailMsg( setup );
				email.sendMessage( reportMail, "Ошибки загрузки реестров платежей", errors.toString() );
			}
			
		} catch (Exception e) {
			// An exception stops handling of the remaining files and is only logged; the finally
			// block still returns the connection.
			log.error( e.getMessage(), e );
		} finally {
			ServerUtils.closeConnection( con );
		}
	}
}
