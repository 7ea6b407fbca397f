/*
 * Pages through one contract's web logon log, showing the successful logons or the failed ones
 * according to logType, with a period filter and a page control. setData builds a
 * "WebContractLogonLog" request from the period, the page index and size, and the log type.
 * setDocument fills the table and passes the returned table element to the page control.
 * setLogType must run first, because it also sets the table header and setData sends nothing while
 * logType is null. setFirstData does the first load and attaches the paging listener.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractSubPanel_WebStatLog extends ContractSubPanel
{	
	public static final String LOG_TYPE_OK = "ok";
	public static final String LOG_TYPE_ERROR = "error";

	/**
	 * This becomes true once a request has been sent and its reply handled.
	 */
	private boolean firstSetData = false;
	
	private String logType = null;

	private BGTable table = new BGTable();

	private BGControlPanelPeriodNoB periodControl = new BGControlPanelPeriodNoB();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	public ContractSubPanel_WebStatLog()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	private void jbInit() throws Exception
	{
		JPanel filterPanel = new JPanel(new GridBagLayout());
		BGButton okButton = new BGButton("Обновить");

		filterPanel.setBorder(new BGTitleBorder("Фильтр"));
		filterPanel.add(periodControl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		filterPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		filterPanel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		setLayout(new GridBagLayout());
		add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 5), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setData(true);
			}
		});
		table.addMouseListener(new MouseAdapter()
		{

			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					viewItem();
				}
			}
		});
	}
	
	public void setLogType( String logType )
	{
		// Any other value, null included, clears logType, which leaves the panel inert and its
		// header unchanged.
		if( logType != null && LOG_TYPE_OK.equals( logType ) )
		{
			this.logType = logType;
			table.setHeader(rb_name, moduleDoc, "logon.ok" );
		}
		else if( logType != null && LOG_TYPE_ERROR.equals( logType ) )
		{
			this.logType = logType;
			table.setHeader(rb_name, moduleDoc, "logon.error" );
		}
		else
			this.logType = null;
	}
	
	
	private void viewItem()
	{
	}
	
	public void setFirstData()
	{
		// Once a load has happened, later calls do nothing, so tab switches do not reload the log
		// or add more listeners.
		if( ! firstSetData )
		{
			setData(true);
			pagePanel.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Only events whose property names start with "to" reload the log, keeping the
					// current page rather than resetting it.
					if (evt.getPropertyName().startsWith("to"))
					{
						setData();
					}
				}
			});
		}
	}
	
	public void setData(boolean resetPageIndex)
	{
		// The Refresh button passes true, which re-initialises the page control before querying.
		if (resetPageIndex)
		{
			pagePanel.init();
		}
		setData();
	}
	
	public void setData()
	{
		if( logType != null )
		{
			Request request = new Request();
			request.setModule(module);
			request.setAction("WebContractLogonLog");
			request.setContractID(cid);
			request.setPeriod(periodControl.getDateString1(), periodControl.getDateString2());
			request.setPageIndex(pagePanel.getPageIndex());
			request.setPageSize(pagePanel.getPageSize());
			request.setAttribute("logType", logType );
			setDocument(getDocument(request));
			// This flag is set even if the reply's status check failed, so setFirstData will not
			// try again.
			firstSetData = true;	
		}
		
	}
	
    public void setDocument(Document doc)
    {
        if(ClientUtils.checkStatus(this, doc))
        {
            Element tableElement = table.updateData(doc);
            // The page control takes its paging information from the element that updateData
            // returns.
            pagePanel.setPageInfo(tableElement);
        }
    }
	
    public void setParentComponent(ContractEditor editor)
    {
    	super.setParentComponent(editor);
    	// The key is the class name, so the success and error log panels share the same
    	// page-control key.
    	pagePanel.setKey(ContractSubPanel_WebStatLog.class.getName());
    }	

}
