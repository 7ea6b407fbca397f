/*
 * Lets a user manage the voice tariff module's maps and open one map's zones. The panel is a
 * CardLayout with two cards: "table" holds the map list and a hidden inline title form, and "zone"
 * holds a ServiceConfigZone. Double-clicking a row passes that row's ID and title to the zone
 * panel and switches to it. newItem, editItem and deleteItem act on maps only while the zone panel
 * is hidden; otherwise they delegate to it. Map changes go to the server as tariff.voice requests
 * (Map, MapGet, MapUpdate, MapDelete), and the list reloads whenever the edit form is hidden.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ServiceConfigZoneMap extends ServiceConfigTabbedPanel
{
	private BGTable table = new BGTable();
	private JPanel edit = new JPanel(new GridBagLayout());
	
	private BGTextField title = new BGTextField();
	
	/**
	 * ID of the map being edited or deleted. 0 means the form is creating a new map, and -1 comes
	 * from a row ID that could not be parsed.
	 */
	private int currentID = 0;
	
	private CardLayout cardLayout = new CardLayout();
	private ServiceConfigZone zone = new ServiceConfigZone();

	public ServiceConfigZoneMap()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The header is set after jbInit, so it still runs if building the layout throws, because
		// that exception is only printed.
		table.setHeader(rb_name, moduleDoc, "zone_map");
	}

	private void jbInit()
	{
		setLayout(cardLayout);
		
		JPanel tablePanel = new JPanel(new GridBagLayout());
		tablePanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		edit.setBorder(new BGTitleBorder(" Редактирование "));

		edit.add(new JLabel("Название"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		edit.add(title, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		edit.add(okCancel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		
		edit.setVisible(false);
		tablePanel.add(edit, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		okCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopEdit(e.getActionCommand().equals("ok"));
			}
		});
		
		// Hiding the edit form, after a successful save or a cancel, reloads the map list through
		// setData, so stopEdit needs no reload of its own.
		edit.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});

		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button double click opens a map. The zone panel receives the row ID
				// first and is shown and loaded only when that ID is not blank.
				if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				{
					zone.setID(ClientUtils.getRowID(ServiceConfigZoneMap.this, table, "Выберите строку!"));
					if(Utils.notBlankString(zone.getID()))
					{
						zone.setTitle(ClientUtils.getRowID(table, "title"));
						// The card is shown before zone.setData runs. From then on this panel's
						// own setData skips the map list, because zone.isVisible() is true.
						cardLayout.show(ServiceConfigZoneMap.this, "zone");
						zone.setData();
					}
				}
			}
		});
		
		add(tablePanel, "table");
		add(zone, "zone");
		cardLayout.show(this, "table");
	}
	
	public void startEdit()
	{
		// A positive ID loads the existing title with MapGet; any other value clears the field for
		// a new map. The form is shown either way, even when the status check fails.
		if(currentID > 0)
		{
			Request req = new Request();
			req.setModule("tariff.voice");
			req.setModuleID(mid);
			req.setAction("MapGet");
			req.setAttribute("id", currentID);
			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc))
			{
				Element rule = XMLUtils.getElement(doc, "map");
				title.setText(rule.getAttribute("title"));
			}
		}
		else
		{
			title.setText("");
		}
		edit.setVisible(true);
	}
	
	public void stopEdit(boolean save)
	{
		// On OK the title is sent with MapUpdate using currentID as it is, which is 0 for a new
		// map. The form stays open if the status check fails, so the typed title is kept. Cancel
		// only hides the form.
		if(save)
		{
			Request req = new Request();
			req.setModule("tariff.voice");
			req.setModuleID(mid);
			req.setAction("MapUpdate");
			req.setAttribute("id", currentID);
			req.setAttribute("title", title.getText());
			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc))
			{
				edit.setVisible(false);
			}
		}
		else
		{
			edit.setVisible(false);
		}
	}
	
	public void deleteItem()
	{
		if(zone.isVisible())
		{
			zone.deleteItem();
		}
		else
		{
			// A missing or unparseable row ID becomes -1 and nothing happens. Deletion also needs
			// Yes in the confirmation dialog, and a successful delete reloads the list.
			currentID = Utils.parseInt(ClientUtils.getRowID(this, table, "Выберите строку!"), -1);
			if(currentID > 0)
			{
				if(JOptionPane.showConfirmDialog(this, "Удалить карту?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					Request req = new Request();
					req.setModule("tariff.voice");
					req.setModuleID(mid);
					req.setAction("MapDelete");
					req.setAttribute("id", currentID);
					Document doc = getDocument(req);
					if(ClientUtils.checkStatus(this, doc))
					{
						setData();
					}
				}
			}
		}
	}

	public void newItem()
	{
		if(zone.isVisible())
		{
			zone.newItem();
		}
		else
		{
			// Resetting currentID to 0 makes startEdit clear the title and stopEdit send id 0.
			currentID = 0;
			startEdit();
		}
	}

	public void editItem()
	{
		if(zone.isVisible())
		{
			zone.editItem();
		}
		else
		{
			currentID = Utils.parseInt(ClientUtils.getRowID(this, table, "Выберите строку!"), -1);
			if(currentID > 0)
			{
				startEdit();
			}
		}
	}
	
	/**
	 * Skipped while the zone card is showing. Otherwise the map list is fetched with the Map
	 * action and the table is refilled from the response's table node.
	 */
	public void setData()
	{
		if(!zone.isVisible())
		{
			Request request = new Request();
			request.setModule("tariff.voice");
			request.setModuleID(mid);
			request.setAction("Map");
			Document doc = getDocument(request);
			if(ClientUtils.checkStatus(this, doc))
			{
				table.updateData(XMLUtils.getNode(doc, "table"));
			}
		}
	}
	
	/**
	 * The zone panel is initialised with the same frame, module and module ID as this panel.
	 */
	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		zone.init(frame, module, mid);
	}
}
