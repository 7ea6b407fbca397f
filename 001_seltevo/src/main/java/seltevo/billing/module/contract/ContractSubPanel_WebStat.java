/*
 * Shows a contract's web-access state: the request counter and whether it is blocked, the
 * request-limit mode, the outcome of the last logon, and tabs holding the success and error logon
 * logs. Every server call uses the "WebRequestLimit" action for contract cid. setData only reads
 * the state, reset sends one change, and both hand the reply to setDocument, which redraws all the
 * controls. The reset, unlock and setLimit buttons share one listener, which passes the button's
 * action command to reset. setParentComponent must run with the editor before the log tabs can
 * load.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_WebStat extends ContractSubPanel
{
	private JLabel label= new JLabel();
	private JLabel lastLogonLabel = new JLabel();
	
	/**
	 * Holds the personal limit and is editable only while limitPersonal is selected.
	 */
	private IntTextField limitField = new IntTextField();

	private JRadioButton limitDefault = new JRadioButton("Общий");
	private JRadioButton limitOff = new JRadioButton("Отключен");
	private JRadioButton limitPersonal = new JRadioButton("Персональный:");
	
	/**
	 * Kept as a field because setDocument shows or hides it depending on the last logon.
	 */
	private BGButton unlockButton = null;

	private ButtonGroup group = new ButtonGroup();

	private JTabbedPane tabbedPane = new JTabbedPane();
	
	private ContractSubPanel_WebStatLog logonOkPanel = new ContractSubPanel_WebStatLog();
	private ContractSubPanel_WebStatLog logonErrorPanel = new ContractSubPanel_WebStatLog();

	public ContractSubPanel_WebStat()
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
		// One listener serves three buttons; reset tells them apart by their action commands
		// "reset", "unlock" and "setLimit".
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				reset( e.getActionCommand() );
			}
		};

		JPanel state = new JPanel(new GridBagLayout());
		label.setFont(new Font("Dialog", Font.BOLD, 18));

		BGButton counterResetButton = new BGButton("Сброс", "reset", actionListener);

		state.setBorder(new BGTitleBorder(" Счетчик обращений "));
		state.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		state.add(counterResetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel lastLogon = new JPanel(new GridBagLayout());
		
		unlockButton = new BGButton("Разблокировать", "unlock", actionListener);
		
		lastLogon.setBorder(new BGTitleBorder("Последний вход"));
		lastLogon.add(lastLogonLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		lastLogon.add(unlockButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel limit = new JPanel(new GridBagLayout());

		BGButton setLimitButton = new BGButton("Применить", "setLimit", actionListener);

		group.add(limitDefault);
		group.add(limitOff);
		group.add(limitPersonal);

		// The minimum is 1 because setDocument reads a limit of 0 as off and a negative limit as
		// the common default.
		limitField.setMinValue( 1 );
		limitField.setEnabled(false);

		limitPersonal.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// A ChangeListener also fires on arm and press changes; rereading the selection
				// each time keeps the field in step with it.
				limitField.setEnabled(limitPersonal.getModel().isSelected());
			}
		});

		limit.setBorder(new BGTitleBorder(" Лимит обращений "));
		limit.add(limitDefault, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 0), 0, 0));
		limit.add(limitOff, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
		limit.add(limitPersonal, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
		limit.add(limitField, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
		limit.add(setLimitButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		
		// Setting the log type also picks each table's header, and a log panel sends no request
		// until it has a type.
		logonOkPanel.setLogType( ContractSubPanel_WebStatLog.LOG_TYPE_OK );
		logonErrorPanel.setLogType( ContractSubPanel_WebStatLog.LOG_TYPE_ERROR );
		
		tabbedPane.add( logonOkPanel, "Входы" );
		tabbedPane.add( logonErrorPanel, "Ошибки" );
		
		setLayout(new GridBagLayout());
		add(lastLogon, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));		
		add(state, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(limit, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));				
		add(tabbedPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

    public void setParentComponent(ContractEditor editor)
	{
		super.init(editor);

		// Only the success log loads now; the error log waits until its tab is first chosen, and
		// setFirstData loads each log just once.
		logonOkPanel.setParentComponent(editor);
		logonErrorPanel.setParentComponent(editor);
		logonOkPanel.setFirstData();
		
		// The first tab is selected before the listener is added, so this selection does not
		// trigger a load.
		tabbedPane.setSelectedIndex(0);
		tabbedPane.addChangeListener( new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				int index = tabbedPane.getSelectedIndex();
                if (index  == 0 )
					logonOkPanel.setFirstData();
				else
				{
					logonErrorPanel.setFirstData();
				}
			}
		});
	}
    
    public void reset( String actionCommand )
    {
		Request request = new Request();
		request.setModule(module);
		request.setAction("WebRequestLimit");
		request.setContractID(cid);
		// The chosen radio button maps to a mode: common 1, off 2, personal 3; the personal mode
		// also sends the field text as the limit.
		if( "setLimit".equals( actionCommand ) )
		{
			if (limitDefault.getModel().isSelected())
				request.setAttribute("mode", "1");
			else if (limitOff.getModel().isSelected())
				request.setAttribute("mode", "2");
			else
			{
				request.setAttribute("mode", "3");
				request.setAttribute("limit", limitField.getText());
			}
		}
		else
		{
			// For "reset" and "unlock" the command name itself becomes the attribute, for example
			// reset=1.
			request.setAttribute(actionCommand, "1" );
		}

		// The reply is drawn the same way as a setData reply, so the controls update without a
		// second request.
		setDocument(getDocument(request));
    }

	public void setData()
	{
        Request request = new Request();
        request.setModule( module );
        request.setAction( "WebRequestLimit" );
        request.setContractID(cid);
        setDocument(getDocument(request));
	}

	public void setDocument(Document doc)
	{
		// If the status check fails, nothing on the panel is changed.
		if (ClientUtils.checkStatus(this, doc))
		{
			Element limitNode = XMLUtils.selectElement(doc, "//web_limit");

			// The fallback here is -1, which the branch below treats as the common default.
			int limit = Utils.parseInt(limitNode.getAttribute("limit"), -1);
			int configLimit = Utils.parseInt(limitNode.getAttribute("configLimit"));
			int status = Utils.parseInt(limitNode.getAttribute("status"));
			int count = Utils.parseInt(limitNode.getAttribute("count"), 0);

			// The sign of the limit picks the mode. For example, -1 selects common, 0 selects off,
			// and 50 selects personal and puts "50" in the field.
			if (limit < 0)
			{
				limitDefault.setSelected(true);
				limitField.setEnabled(false);
			}
			else if (limit == 0)
			{
				limitOff.setSelected(true);
				limitField.setEnabled(false);
			}
			else
			{
				limitPersonal.setSelected(true);
				limitField.setEnabled(true);
				limitField.setText(String.valueOf(limit));
			}
			
			
			// A common limit of 0 is shown as off; otherwise the value is shown, for example 100
			// gives "Общий  (100)".
			if (configLimit == 0)
				limitDefault.setText("Общий (Отключен)");
			else
				limitDefault.setText("Общий  (" + configLimit + ")");

			// A status of 0 shows the bare count padded with spaces, and any other status adds the
			// blocked marker, for example "7 [заблок.]".
			if (status == 0)
				label.setText("     " + String.valueOf(count) + "     ");
			else
				label.setText( String.valueOf(count) + " [заблок.]");

			StringBuilder builder = new StringBuilder();
			
			Element lastLogon = XMLUtils.selectElement(doc, "//lastLogon");
			
			// With no lastLogon element the label shows a no-data message and the unlock button is
			// hidden.
			if( lastLogon == null )
			{
				builder.append( "Нет данных" );
				unlockButton.setVisible( false );
			}	
			else
			{
				String ip = lastLogon.getAttribute( "ip" );
				String datetime = lastLogon.getAttribute( "datetime" );
				// A counter of 0 means the last logon succeeded, and a positive counter is the
				// number of failures in a row, which shows the unlock button. A negative counter,
				// including the -1 fallback, leaves the text empty and leaves the button as it
				// was.
				int counter = Utils.parseInt( lastLogon.getAttribute( "counter" ), -1 );
				if( counter == 0 )
				{
					builder.append( "Статус: OK " );
					builder.append( "в " ).append( datetime );
					builder.append( " с " ).append( ip );
					unlockButton.setVisible( false );
				}
				else if( counter > 0 )
				{
					builder.append( "Статус: ОШИБКА (" ).append( counter ).append( "раз подряд) " );
					builder.append( "последняя в " ).append( datetime );
					builder.append( " с " ).append( ip );
					unlockButton.setVisible( true );
				}				
			}				
			lastLogonLabel.setText( builder.toString() );						
		}
	}
}
