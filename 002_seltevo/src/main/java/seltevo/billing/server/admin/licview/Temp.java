package seltevo.billing.server.admin.licview;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.gnursa.RSA;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * One shared instance, created when the class loads. All licence data is parsed once in the
 * constructor, so later setup changes are not seen by that instance.
 */
public class Temp
{
	private final static Temp temp_ = new Temp();
	private boolean _keysOK = true;
	private String _firmName; 
	private String _licenseNumber;
	private String _licenseVersion;
	
	private Set<String> _modulesLicenseNumbers = new HashSet<String>();
	private Map<String, ModuleFL> _modulesLicenses = new HashMap<String, ModuleFL>();
	private Map<String, Integer> _modulesContractCount = new HashMap<String, Integer>();
	
	public static Temp getTemp()
	{
		return temp_;
	}
	
	public Temp()
	{
		Preferences setup;
		
		if(Temp.class.getResource(Utils.swapWords("d/ta/ail.crpporeitse")) != null)
		{
			setup = new DefaultSetup(Utils.swapWords("adatl.ci"));
		}
		else
		{
			setup = Setup.getSetup();
		}
		// PKCS#8-encoded RSA private key as space-separated hex bytes
		String rsaPrvKeyNew = "<RSA_PRIVATE_KEY_HEX>";

		String licence = null;
		try
		{
			PKCS8EncodedKeySpec ksKeySpecPKCS8= new PKCS8EncodedKeySpec(Utils.hexStringToBytes(rsaPrvKeyNew));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKey privateKey = (RSAPrivateKey) kf.generatePrivate(ksKeySpecPKCS8);
			
			licence = setup.get("lic.kernel", null);
			if(licence != null)
			{
				// Each licence value is hex text of an RSA-encrypted integer. It is decrypted with
				// the key above and read as Cp1251 text.
				BigInteger decryptedLic = RSA.decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(licence)));
	         licence = new String(decryptedLic.toByteArray(), "Cp1251");
	         
	         if(licence.startsWith("bgbilling_kernel"))
	         {
	         	// Underscore-separated tokens: two are skipped, then the licence number, version
	         	// and firm name are read. A missing token throws and clears _keysOK.
	         	StringTokenizer st = new StringTokenizer(licence, "_");
	         	st.nextToken();//skip
	         	st.nextToken();//skip
	         	_licenseNumber = st.nextToken();
	         	_licenseVersion = st.nextToken();
	         	_firmName = st.nextToken();
	         }
			
	         Map<String, String> pairs = setup.getHashValuesWithPrefix("licence");
	         for(String licenceID : pairs.values())
	         {
	        	 decryptedLic = RSA.decrypt(privateKey, new BigInteger(Utils.hexStringToBytes(licenceID)));
			         licenceID = new String(decryptedLic.toByteArray(), "Cp1251");
	        	 
	        	 // Expected shape is bgbilling_module_<number>_<kernel number>_<module
	        	 // name>_<contract count>_<dd.MM.yyyy>.
	        	 if(licenceID != null && licenceID.startsWith("bgbilling"))
	        	 {
	        		 StringTokenizer st = new StringTokenizer(licenceID, "_");
	        		 st.nextToken();//skip
	        		 if(st.nextToken().equals("module"))
	        		 {
	        			 String licenceNum = st.nextToken();
	        			 // A module licence number counts once across all setup keys. It is
	        			 // recorded even when its kernel number does not match.
	        			 if(!_modulesLicenseNumbers.contains(licenceNum))
	        			 {
	        				 _modulesLicenseNumbers.add(licenceNum);
	        				 String kernelLicenseNumber = st.nextToken();
	        				 // With no kernel licence, _licenseNumber is null and this throws,
	        				 // which clears _keysOK.
	        				 if(_licenseNumber.equals(kernelLicenseNumber))
	        				 {
	        					 String moduleName = st.nextToken();
		        				 String contractCount = st.nextToken();
		        				 Calendar toDate = TimeUtils.parseCalendar(st.nextToken(), "dd.MM.yyyy");
		        				 ModuleFL moduleLic = _modulesLicenses.get(moduleName);
		        				 if(moduleLic == null)
		        				 {
		        					 moduleLic = new ModuleFL();
		        					 _modulesLicenses.put(moduleName, moduleLic);
		        				 }
		        				 // A module may hold several licences. A contract count that does
		        				 // not parse becomes 0.
		        				 moduleLic.addLicense(new FL(toDate, Utils.parseInt(contractCount, 0)));
	        				 }
		
	        			 }
	        		 }
	        	 }
	         }
	         
			}
		}
		catch(Exception ex)
		{
			_keysOK = false;
		}
		
		// Valid only with a kernel number, version exactly "3.5" and no exception during parsing.
		_keysOK = _licenseNumber != null && _licenseVersion != null && _licenseVersion.equals("3.5") && _keysOK;
	}
	
	public String getFirmTitle()
	{
		return _firmName;
	}
	
	private int countContractsForModule(Connection con, String moduleName, boolean refresh) throws SQLException
	{
		int result = 0;
		// Without refresh this returns the count cached by the last refresh, or 0 if there is
		// none.
		if(refresh)
		{
			StringBuffer query =new StringBuffer( Utils.swapWords("ESELTCC UOTNc(di )RFMOc nortca_tomudel")+" ");
			query.append( (Utils.swapWords("ELTFJ IO NomudelO  Nomudeli. d =octnartcm_dolu.eimd"))+" ");
			query.append( (Utils.swapWords("ELTFJ IO NoctnartcO  Noctnartci. d =octnartcm_dolu.eicd"))+" ");
			query.append( (Utils.swapWords("HWRE Eomudeln.ma e =?"))+" ");
			query.append( (Utils.swapWords("na dc(nortca.tadet 1sin lu lroc nortca.tadet 1<  =on(w ))"))+" ");
			query.append( (Utils.swapWords("na dc(nortca.tadet 2sin lu lroc nortca.tadet 2=>n wo)() "))+" ");

			// The one parameter is the module name. The first column of the first row is cached
			// per module.
			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setString(1, moduleName);
	
			ResultSet rs = ps.executeQuery();
	
			if(rs.next())
			{
				_modulesContractCount.put(moduleName, rs.getInt(1));
			}
			ps.close();
		}
		Integer resultInteger = _modulesContractCount.get(moduleName);
		if(resultInteger != null)
			result = resultInteger;
		
		return result;
	}

	public List<String> getMName()
	{
		List<String> l = new ArrayList<String>();
		l.addAll(_modulesLicenses.keySet());
		Collections.sort(l,new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		return l;
	}
	
	public int getMMaxContract(String moduleName){
		ModuleFL lic = _modulesLicenses.get(moduleName);
		// Unknown modules report 0.
		if(lic != null)
			return lic.getCompetentContractCount();
		return 0;
	}

	public int getMCurrContract(String moduleName)
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		int contractCount = 0;
		try
		{
			// SQL errors yield 0. The pooled connection is returned in every case.
			contractCount = countContractsForModule(con, moduleName, true);
		}
		catch(SQLException e)
		{
			return contractCount;  	
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		return contractCount;
	}

	public Calendar getMDateAvail(String moduleName){
		ModuleFL lic = _modulesLicenses.get(moduleName);
		// Unknown modules report the current moment.
		if(lic == null)
			return Calendar.getInstance();
		return lic.getAvailDate();
	}
	
	
}
