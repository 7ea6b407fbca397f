/*
 * Edits one cluster database entry: title, URL, user, password and comment. When the ID is missing
 * or "0", setData clears the form; otherwise it loads the entry with a ClusterDBGet request.
 * updateData checks the required fields and sends a ClusterDBUpdate request. The button panel
 * drives both methods: reset reloads, ok saves and cancel hides the panel. DBManager reloads its
 * list through a component listener whenever this panel is hidden, which happens after cancel or a
 * successful save.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class DBEditor
	extends BGPanel
{
    private JTextField dbTitle = new JTextField();
    private JTextField dbUrl = new JTextField();
    private JTextField dbUser = new JTextField();
    private JPasswordField dbPassword = new JPasswordField();
    private JTextField dbComment = new JTextField();

    public DBEditor()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        JPanel infoPanel = new JPanel();
        BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();

        setLayout(new GridBagLayout());
        infoPanel.setLayout(new GridBagLayout());

        infoPanel.setBorder(new BGTitleBorder(" Информация о базе данных "));
        // Every field gets the same 330 by 24 size and 30 columns so the two field columns line
        // up.
        dbTitle.setMinimumSize(new Dimension(330, 24));
        dbTitle.setPreferredSize(new Dimension(330, 24));
        dbTitle.setColumns(30);
        dbUrl.setMinimumSize(new Dimension(330, 24));
        dbUrl.setPreferredSize(new Dimension(330, 24));
        dbUrl.setColumns(30);
        dbUser.setMinimumSize(new Dimension(330, 24));
        dbUser.setPreferredSize(new Dimension(330, 24));
        dbUser.setColumns(30);
        dbPassword.setMinimumSize(new Dimension(330, 24));
        dbPassword.setPreferredSize(new Dimension(330, 24));
        dbPassword.setColumns(30);
        dbComment.setMinimumSize(new Dimension(330, 24));
        dbComment.setPreferredSize(new Dimension(330, 24));
        dbComment.setColumns(30);

        // All the buttons share this one listener. okCancelPerformed tells them apart by their
        // action command.
        okCancelPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okCancelPerformed(e);
            }
        });

        add(infoPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
																GridBagConstraints.HORIZONTAL,
																new Insets(0, 0, 0, 0), 0, 0));

        // Labels sit in grid columns 0 and 2, with their fields in columns 1 and 3. The
        // description row has only the left pair.
        infoPanel.add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
																	GridBagConstraints.NONE,
																	new Insets(0, 5, 5, 0), 0, 0));
        infoPanel.add(new JLabel("УРЛ:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
																	GridBagConstraints.NONE,
																	new Insets(0, 5, 5, 0), 0, 0));
        infoPanel.add(new JLabel("Описание:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
																	GridBagConstraints.NONE,
																	new Insets(0, 5, 0, 0), 0, 0));
        infoPanel.add(new JLabel("Имя:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
																	GridBagConstraints.NONE,
																	new Insets(0, 5, 0, 0), 0, 0));
        infoPanel.add(new JLabel("Пароль:"), new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
																	GridBagConstraints.NONE,
																	new Insets(0, 5, 0, 0), 0, 0));
        infoPanel.add(dbTitle, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
																	GridBagConstraints.BOTH,
																	new Insets(0, 5, 5, 5), 0, 0));
        infoPanel.add(dbUrl, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
																	GridBagConstraints.BOTH,
																	new Insets(0, 5, 5, 5), 0, 0));
        infoPanel.add(dbComment, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
																	GridBagConstraints.BOTH,
																	new Insets(0, 5, 5, 5), 0, 0));
        infoPanel.add(dbUser, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
																	GridBagConstraints.BOTH,
																	new Insets(0, 5, 5, 5), 0, 0));
        infoPanel.add(dbPassword, new GridBagConstraints(3, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
																	GridBagConstraints.BOTH,
																	new Insets(0, 5, 5, 5), 0, 0));


        // Grid row 1 holds nothing, so GridBagLayout gives it no height and the buttons sit
        // directly under the info panel.
        add(okCancelPanel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    }

    private void okCancelPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        // reset reloads the form from the server and discards any edits. Unrecognised commands
        // match no branch and do nothing.
        if("reset".equals(actionCommand))
			setData();
        else if("ok".equals(actionCommand))
            updateData();
        else if("cancel".equals(actionCommand))
            setVisible(false);
        else if("help".equals(actionCommand))
        	openHelp(getClass().getName());
    }

	@Override
	public void setData()
	{
        // The inherited init flag makes init() run only on the first call to setData.
        if(!init)
        {
            init = true;
            init();
        }
        // A null or "0" ID means a new entry, so the form is blanked and no request is made.
        if(id == null || id.equals("0"))
        {
			dbTitle.setText("");
			dbUrl.setText("");
			dbUser.setText("");
			dbPassword.setText("");
			dbComment.setText("");
            return;
        }
    	Request request = new Request();
    	request.setModule(module);
    	request.setAction("ClusterDBGet");
    	request.setAttribute("id", id);
    	Document doc = TransferManager.getDocument(request);
    	if(ClientUtils.checkStatus(this, doc))
        {
			// Missing attributes fall back to empty strings, so an absent value clears the field
			// instead of leaving old text in it.
			Element db = XMLUtils.getElement(doc, "db");
			dbTitle.setText(XMLUtils.getAttributeValue(db, "title", ""));
			dbUrl.setText(XMLUtils.getAttributeValue(db, "url", ""));
			dbUser.setText(XMLUtils.getAttributeValue(db, "user", ""));
			// The stored password is not loaded. The field gets a fixed placeholder instead, and
			// updateData compares against that placeholder.
			dbPassword.setText("passwordpassword");
			dbComment.setText(XMLUtils.getAttributeValue(db, "comment", ""));
        }
    }

    private void init()
    {
    }

    private void updateData()
    {
		// Title and URL are required after trimming. The first blank one shows an error and stops
		// the save. User, password and comment may be empty.
		if(dbTitle.getText().trim().length() < 1)
        {
            JOptionPane.showMessageDialog(this, "Поле \"Название\" не должно быть пустым", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
		if(dbUrl.getText().trim().length() < 1)
        {
            JOptionPane.showMessageDialog(this, "Поле \"Адрес\" не должно быть пустым", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("ClusterDBUpdate");
        // The id is sent as held, so a new entry is sent with "0".
        request.setAttribute("id", id);
        request.setAttribute("title", dbTitle.getText().trim());
        request.setAttribute("url", dbUrl.getText().trim());
        request.setAttribute("user", dbUser.getText().trim());
        request.setAttribute("comment", dbComment.getText().trim());
        // The password is sent only when it differs from the placeholder. An untouched loaded
        // password is therefore left out. A new entry with an empty field sends an empty pswd, and
        // text equal to the placeholder is never sent.
        if(!"passwordpassword".equals(new String(dbPassword.getPassword())))
        	request.setAttribute("pswd", new String(dbPassword.getPassword()));
        // The panel hides only on success, which makes DBManager reload its list. Otherwise the
        // form stays open with the typed values.
        if(ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
        	setVisible(false);
    }

	/**
	 * Only forwards to the inherited init. DBManager calls it with its own frame, module and mid.
	 */
	public void init(JFrame frame, String module, int mid)
	{
	    super.init(frame, module, mid);
	}
}
