package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import com.Ostermiller.util.Base64;

import java.awt.Component;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;

/**
 * Static helpers that send a Request through the active database connection. Each one returns null
 * when there is no active connection or when the call throws.
 */
public class TransferManager extends CommonTransferManager
{
	public static Document getDocument(Request request)
	{
		return getDocument(request, ShellFrame.getFrame());
	}

	// запросы выполняются последовательно, по одному
	private static Object mutex = new Object();

	/**
	 * Every request method here takes the mutex, so one request runs at a time. getBytes,
	 * getInputStream and getDataSource show the reply's error or message only after letting the
	 * mutex go, so a dialog shown from a worker thread never holds up the event thread's requests.
	 */
	public static Document getDocument(Request request, Component parentComponent)
	{
		synchronized(mutex)
		{
			Document doc = null;
			
			DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
			TransferData TD = dbInfo != null ? dbInfo.getTransferData() : null;
			
			if(TD != null)
			{
				try
				{
					String randomBytes = null;
					
					// Each request carries a fresh 24-character random value, and the reply is
					// checked against it by checkAnswer.
					randomBytes = Utils.randomAlphanumeric(24);
					request.setAttribute(Utils.swapWords("GBiBllniSgceert"), randomBytes);
					
					TD.postData(request);
					doc = TD.getDocument();
					
					if(doc == null)
					{
						// A missing reply becomes an exception. It is reported below and the
						// method returns null.
						throw new RuntimeException("Ошибка соединения с сервером");
					}
					
					// A failed check shows a dialog but still returns the document to the caller.
					if(!checkAnswer(doc, randomBytes))
					{
						if(parentComponent != null)
						{
							JOptionPane.showMessageDialog(
									parentComponent,
									Utils.swapWords("шОбиака тврозициаии"),
									Utils.swapWords("шОбиак"),
									JOptionPane.ERROR_MESSAGE
									);
						}
					}
				}
				catch(Exception ex)
				{
					// With a null parent no dialog is shown; the error is only printed.
					if(parentComponent != null)
					{
						JOptionPane.showMessageDialog(parentComponent, ex.getLocalizedMessage(), "Сообщение", JOptionPane.ERROR_MESSAGE);
					}
					ex.printStackTrace();
				}
			}
			
			return doc;
		}
	}
	
	public static byte[] getBytes(Request request)
	{
		byte[] result = null;
		
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		TransferData TD = dbInfo != null ? dbInfo.getTransferData() : null;
		
		if(TD != null)
		{
			try
			{
				// Shows any server error or message. The result is ignored, so the bytes are
				// returned anyway.
				result = transfer(TD, () -> {
					TD.postData(request);
					return TD.getBytes();
				});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static InputStream getInputStream(Request request)
	{
		InputStream result = null;
		
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		TransferData TD = dbInfo != null ? dbInfo.getTransferData() : null;
		
		if(TD != null)
		{
			try
			{
				result = transfer(TD, () -> TD.getInputStream(request));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static TransferData.HTTPDataSource getDataSource(Request request)
	{
		TransferData.HTTPDataSource result = null;
		
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		TransferData TD = dbInfo != null ? dbInfo.getTransferData() : null;
		
		if(TD != null)
		{
			try
			{
				result = transfer(TD, () -> TD.getDataSource(request));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Runs one transfer of TD under the mutex, then shows the reply's error or message (checkValue)
	 * once the mutex is let go.
	 */
	private static <T> T transfer(TransferData TD, Callable<T> call)
		throws Exception
	{
		T result;
		String error, message;
		synchronized(mutex)
		{
			result = call.call();
			error = TD.getError();
			message = TD.getMessage();
		}
		checkValue(error, message);
		return result;
	}
	
	public static String getString(Request request)
	{
		String str = null;

		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		TransferData TD = dbInfo != null ? dbInfo.getTransferData() : null;

		if(TD != null)
		{ 
			try
			{
				synchronized(mutex)
				{
					TD.postData(request);
					str = TD.getString();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return str;
	}
	
	/**
	 * Returns false only when a reply carries an error; a message alone, or nothing, returns
	 * true. The error wins over the message. Both are Base64-decoded as Cp1251, and the raw text
	 * is shown if decoding fails. Dialogs appear only when the shell frame exists.
	 */
	public static boolean checkValue(String error, String message)
	{
		boolean result = false;
		
		if(!Utils.isEmptyString(error))
		{
			Component component = ShellFrame.getFrame();
			if(component != null)
			{
				try
				{
					error = Base64.decodeToString(error, "Cp1251");
				}
				catch(Exception ex)
				{
				}
				JOptionPane.showMessageDialog(
						component,
						error,
						"Сообщение",
						JOptionPane.ERROR_MESSAGE
						);
			}
		}
		else if(!Utils.isBlankString(message))
		{
			Component component = ShellFrame.getFrame();
			if(component != null)
			{
				try
				{
					message = Base64.decodeToString(message, "Cp1251");
				}
				catch(Exception ex)
				{
				}
				JOptionPane.showMessageDialog(
						component,
						message,
						"Сообщение",
						JOptionPane.INFORMATION_MESSAGE
						);
			}
			result = true;
		}
		else
		{
			result = true;
		}
		
		return result;
	}
}
