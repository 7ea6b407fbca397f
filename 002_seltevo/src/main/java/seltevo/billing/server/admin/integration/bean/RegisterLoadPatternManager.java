/*
 * Builds load patterns from Setup keys numbered from 1 under the payment or charge prefix, one
 * pattern per number, and stops at the first number with no title key. Each pattern reads its type
 * list, sum positions, optional regex, comment, id and date positions, contract search conditions,
 * encoding, sum replacements and DBF options. A pattern with missing or bad settings is logged and
 * left out while the scan goes on. Both lookup methods rebuild the whole list on every call.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.contract.bean.find.SearchContract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class RegisterLoadPatternManager
{
	private static final Logger log = Logger.getLogger( "server");
	
	private Setup setup;
	
	public RegisterLoadPatternManager( Setup setup)
	{
		this.setup = setup;
	}
	
	/** 
	 * Возвращает список настроек загрузки регистров,
	 * информацию в которых находит по ключам вида: payment.load.pattern.XXX.YYY (или charge.load.pattern.XXX.YYY), начиная с номера 1
	 *
	 * @return коллекцию загрузчиков с информацией о шаблоне
	 */
	public List<RegisterLoadPattern> getLoadPatterns( int regType)
	{
		List<RegisterLoadPattern> result = new ArrayList<RegisterLoadPattern>();
		
		// Register.CHARGE_REGISTER selects the charge prefix; any other type reads payment keys.
		String prefix = regType == Register.CHARGE_REGISTER ? "charge.load.pattern." : "payment.load.pattern."; 
		
		int id = 0; String title;
		// ++id starts at 1, and the first missing title ends the scan: with keys 1, 2 and 4 only 1
		// and 2 are loaded.
		while( (title = setup.get(prefix + (++id), null)) != null)
		{
			if( id <= 0)
				continue;
			
			try {
				// A missing type list or position_sum key makes split throw; the catch below skips
				// this pattern.
				String[] balanceItemTypes = setup.get( prefix + id + (regType == Register.CHARGE_REGISTER ? ".charge_type" : ".payment_type") , null).split( ",");

				int type = setup.getInt( prefix + id + ".type" , RegisterLoadPattern.TYPE_TXT); 

				RegisterLoadPattern registerPattern = new RegisterLoadPattern( setup, id, title, type, balanceItemTypes, regType);

				// Reads the same key as the title.
				String patternTitle = setup.get( prefix + id, null);
				registerPattern.setPatternTitle( patternTitle);
				
				String patternStr = setup.get( prefix + id + ".regexp", null);

				if(Utils.notBlankString(patternStr))
					registerPattern.setPattern( Pattern.compile( patternStr));

				String[] summas = setup.get( prefix + id + ".position_sum", null).split( ",");

				registerPattern.setSummaPos( summas);
				
				String positionComment = setup.get( prefix + id + ".position_comment", null);
				if( Utils.parseInt( positionComment) > 0)
					registerPattern.setCommentPos( Utils.parseInt( positionComment));

				String idPos = setup.get( prefix + id + ".position_id", null);
				
				if( Utils.parseInt(idPos) > 0)
					registerPattern.setIdPos( Utils.parseInt(idPos));
				
				int positionDate = setup.getInt( prefix + id + ".position_date", 0);
				
				// With a date position set, a missing or invalid date_format throws, and the
				// pattern is skipped.
				if(positionDate > 0){
					registerPattern.setDatePos( positionDate);
					
					try{
						registerPattern.setDateFormat( new SimpleDateFormat( setup.get( prefix + id + ".date_format", null)));
					}
					catch(Exception ex)
					{
						throw new BaseException( "Date format parse error");
					}
				}
				
				Map<String, String> searchParams = setup.getHashValuesWithPrefix( prefix + id + ".search.");

				SearchContracts searches = new SearchContracts( searchParams);
				
				// At least one search condition must have a nonzero position, or the pattern is
				// rejected.
				boolean none = true;
				for( SearchContract s : searches.searchContracts)
				{
					if( s.pos != 0) {
						none = false; break;
					}
				}
				if( none)
					throw new Exception( " one of search position must be defined ");
				
				registerPattern.setSearchContracts( searches);
				
				String encoding = setup.get(  prefix + id + ".encoding", "Cp1251");
				registerPattern.setEncoding(encoding);
				
				String replace = setup.get( prefix + id + ".summa.replace", null);
				if(Utils.notBlankString(replace))
					registerPattern.setSummaReplace( replace);
				
				// encoding.clear defaults to 1, which turns clearing on; 0 turns it off.
				boolean zeroEncoding = setup.getInt( prefix + id + ".encoding.clear" , 1) > 0;
				registerPattern.setZeroEncoding( zeroEncoding);
				
				int libType = setup.getInt( prefix + id + ".lib.type" , RegisterLoadPattern.LIB_TYPE_JAVADBF);
				registerPattern.setLibraryType( libType);
				
				result.add( registerPattern);
			}
			catch(Exception ex)
			{
				log.error( " error loading " + (regType == Register.CHARGE_REGISTER ? "Charge" : "Payment") + " Load Pattern " + ex.getMessage());
			}
		}
		
		return result;
	}
	
	public Map<Integer, RegisterLoadPattern> getLoadPatternMap() {
		Map<Integer, RegisterLoadPattern> result = new HashMap<Integer, RegisterLoadPattern>(); 
		// Reads patterns for register type 0 and keys them by their configured number.
		for( RegisterLoadPattern item : getLoadPatterns( 0)) {
			result.put(item.getID(), item);
		}
		return result;
	}
	
	public RegisterLoadPattern getLoadPatternByID( int id, int regType) {
		RegisterLoadPattern result = null;
		
		// Returns null when no pattern has the given number.
		for( RegisterLoadPattern item : getLoadPatterns( regType)) {
			if(item.getID() == id) { result = item; break; }
		}
		
		return result;
	}
}
