package ru.seltevo.bgbilling.kernel;

import org.w3c.dom.Document;

import ru.seltevo.common.Utils;

/**
 * Base of the client's transfer managers: checks the server's signature of an answer.
 */
public class CommonTransferManager
{
	/**
	 * The server signs an answer to a request carrying a random value with the digest of that
	 * value, Utils.PART and the answer's message text (Executer.doSign). True when the root
	 * attribute holds exactly that digest.
	 */
	public static boolean checkAnswer( Document doc, String random )
	{
		String sign = doc.getDocumentElement().getAttribute( Utils.swapWords( "esrcte" ) );
		String expected = Utils.getDigest( random + Utils.PART + Utils.getMessage( doc ) );
		return expected.equals( sign );
	}
}
