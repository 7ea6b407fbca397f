/*
 * A Swing tab panel that sends SQL typed by the user to the server as "SQLEditor" requests, shows
 * the returned XML result in a table and lets the user page through it. The query text is copied
 * into currentSql when it is executed, and paging, saving to a file and mailing all resend that
 * copy rather than whatever is in the editor now, so a query must be executed before these actions
 * have anything to work on. Each server reply is a DOM Document that passes
 * ClientUtils.checkStatus before setDocument rebuilds the table columns from its "head" element,
 * fills the rows and updates the paging panel and record count. Template and database lists are
 * fetched during construction and kept in combo boxes, and template save, load and delete are
 * separate requests.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelHistory;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTableColumn;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;

/**
 * Окно редактирования и выполнения SQL - запросов
 *
 */
public class SQLEditor extends BGTabPanel {

	/**
	 * SQL text of the last execute call, kept even if that request fails; page, save and mail
	 * resend it, and save and mail refuse to act while it is still null.
	 */
	private String currentSql = null;

	/**
	 * Editor for the query; Ctrl+Enter runs it the same way as the Execute button.
	 */
	private JTextArea text    = new JTextArea();
	private BGSQLTable table  = new BGSQLTable();

	/**
	 * Read-only field showing the record count taken from the "head" element of the last accepted
	 * reply; set to "0" at startup.
	 */
	private IntTextField size                     = new IntTextField();
	/**
	 * File chosen by the user as the target of save().
	 */
	private BGSelectFilePanel selectFile          = new BGSelectFilePanel(this, true);
	/**
	 * Holds the page index and size sent with execute and page; its "to…" property changes trigger
	 * page().
	 */
	private BGControlPanelPages pagePanel         = new BGControlPanelPages();
	private BGComboBox sqlTemplate                = new BGComboBox();
	private JButton sqlLoadButton                 = new JButton("Загрузить");
	private JButton sqlSaveButton                 = new JButton("Сохранить под именем");
	private JButton sqlDelButton                  = new JButton("Удалить");
	private BGTextField sqlTemplateTitle          = new BGTextField();
	private JCheckBox sqlAllVisible               = new JCheckBox();
	/**
	 * History of queries whose execute request passed the status check; choosing an entry copies
	 * it back into the editor.
	 */
	private BGControlPanelHistory controlPanelHistory = new BGControlPanelHistory();

	private BGTextField textMail = new BGTextField();
	/**
	 * Database list; the id of the selected entry is sent as the "base" attribute with every
	 * query, file save and mail request.
	 */
	private BGComboBox baseList  = new BGComboBox();

	/**
	 * Any exception from initialize is only printed, so the panel can appear partly built without
	 * the user being told.
	 */
	public SQLEditor(JFrame frame)
	{
		super("sqlEditor", "SQLEditor");
		module = "admin";
		parentFrame = frame;

		try
		{
			initialize();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		pagePanel.setKey(this.getClass().getName());
	}
	/**
	 * Builds the layout, wires the listeners and then makes two server requests, for the template
	 * list and the database list, so constructing the panel contacts the server.
	 */
	private void initialize() throws Exception
	{
		//SQLEditor самая верхняя панель с текстовым полем для ввода SQL запросов
		JPanel sqlPanel = new JPanel(new GridBagLayout());
		sqlPanel.setBorder(new BGTitleBorder(" SQL "));
		sqlPanel.setMinimumSize(new Dimension(0,200));
		sqlPanel.setPreferredSize(new Dimension(0,250));
		size.setEditable(false);


		JPanel templatePanel = new JPanel(new GridBagLayout());
		templatePanel.add(controlPanelHistory, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));
		templatePanel.add(new JLabel("База: "), new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));
		templatePanel.add(baseList, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));

		templatePanel.add(new JLabel("Шаблоны"), new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));
		templatePanel.add(sqlTemplate, new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));
		templatePanel.add(sqlLoadButton, new GridBagConstraints(5, 0, 1, 1, 0., 1.
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));
		templatePanel.add(sqlDelButton, new GridBagConstraints(6, 0, 1, 1, 0., 1.
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));

		sqlPanel.add(templatePanel, new GridBagConstraints(0, 1, 1, 1, 1., 0.
				,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(5,5,0,5),0,0));

		// Resets pagePanel with init() before execute, as the Execute button does, so a fresh
		// query is not sent with the page position left over from paging the previous one.
		text.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					pagePanel.init();
					execute();
				}
			}
		});

		text.setMargin(new Insets(3,3,3,3));

		sqlPanel.add(new JScrollPane(text),
				new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,0,5), 0, 0));

		JPanel butPanel = new JPanel(new GridBagLayout());

		butPanel.setMinimumSize(new Dimension(0,40));
		butPanel.setPreferredSize(new Dimension(0,40));

		BGButton button = new BGButton();
		button.setText("Выполнить");
		button.setActionCommand("execute");
		button.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// The command was set to "execute" just above, so this check passes for every
				// click of this button.
				if(e.getActionCommand().equals("execute"))
				{
					pagePanel.init();
					execute();
				}
			}
		});
		// панель сохранения и загрузки шаблона
		sqlSaveButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				saveSQLTemplate();
			}
		});
		sqlLoadButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				loadSQLTemplate();
			}
		});
		sqlDelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				deleteSQLTemplate();
			}
		});

		butPanel.add(button,
				new GridBagConstraints(0,0,1,1,0.,0.,
						GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
		butPanel.add(sqlSaveButton,
				new GridBagConstraints(1, 0, 1, 1, 0., 1.
						,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
		butPanel.add(sqlTemplateTitle,
				new GridBagConstraints(2, 0, 1, 1, 1., 1.
						,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
		butPanel.add(new JLabel("Видим для всех"),
				new GridBagConstraints(3, 0, 1, 1, 0., 1.
						,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
		butPanel.add(sqlAllVisible,
				new GridBagConstraints(4, 0, 1, 1, 0., 1.
						,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));

		// Glue with weight 1 takes the spare width so the record count and paging controls sit at
		// the right end of the button row.
		butPanel.add(Box.createHorizontalGlue(),
				new GridBagConstraints(5,0,1,1,1.,1.,
						GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
		size.setMinimumSize(new Dimension(50,26));
		size.setPreferredSize(new Dimension(50,26));

		butPanel.add(size,
				new GridBagConstraints(6,0,1,1,0.,0.,
						GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
		butPanel.add(pagePanel,
				new GridBagConstraints(7,0,1,1,0.,0.,
						GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));

		sqlPanel.add(butPanel,
				new GridBagConstraints(0,3,1,1,1.,0.,
						GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		setLayout(new GridBagLayout());
		// The SQL panel spans both grid columns with zero vertical weight, so extra height goes to
		// the result table added in row 1.
		add(sqlPanel, new GridBagConstraints(0, 0, 2, 1, 1., 0.f
				,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));

		//ResultSet таблица результатов SQL запроса
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(new BGTitleBorder(" ResultSet "));
		add(scrollPane,
				new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
						,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
		
		//панель сохранения в файл
		JPanel panelSaveFile = new JPanel(new GridBagLayout());
		panelSaveFile.setBorder(new BGTitleBorder(" Сохранить в файл "));
		BGButton saveButton = new BGButton("Сохранить");
		panelSaveFile.add(selectFile,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
						,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5, 5, 5, 5), 0, 0));
		panelSaveFile.add(saveButton,
				new GridBagConstraints(1, 0, 1, 1, 0f, 0f
						,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5, 5, 5), 0, 0));
		// Weights 0.66 and 0.33 split the bottom row's width roughly two to one between the file
		// panel and the mail panel.
		add(panelSaveFile,
				new GridBagConstraints(0, 2, 1, 1, 0.66, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		saveButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				try {
					save();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(SQLEditor.this, e1.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
			}
		});
		
		JPanel panelSendMail = new JPanel(new GridBagLayout());
		panelSendMail.setBorder(new BGTitleBorder(" Отправить на e-mail "));
		BGButton mailButton = new BGButton("Отправить");
		panelSendMail.add(textMail,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
						,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5, 5, 5, 5), 0, 0));

		panelSendMail.add(mailButton,
				new GridBagConstraints(1, 0, 1, 1, 0f, 0f
						,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5, 5, 5), 0, 0));
		add(panelSendMail,
				new GridBagConstraints(1, 2, 1, 1, 0.33, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		mailButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				mail();
			}
		});

		pagePanel.init();
		size.setText("0");
		// Only property names beginning with "to" trigger page(), which reruns currentSql with the
		// page index now held by the panel; other property changes are ignored.
		pagePanel.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e) {
				String propertyName = e.getPropertyName();
				if(propertyName != null && propertyName.startsWith("to"))
					page();
			}
		});

		listSQLTemplate();
		loadBaselist();
		controlPanelHistory.setActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// Replaces the editor text with the chosen history entry but does not run it.
				SQLEditor.this.text.setText(controlPanelHistory.getCurrentItem());
			}
		});
	}
	/**
	 * Установка документа, полученного от сервера
	 * @param doc
	 */
	public void setDocument(Document doc)
	{
		// Status is checked here as well, so a caller does not have to check before passing a
		// reply in; on failure the table, paging and count keep their old values.
		if(ClientUtils.checkStatus(this, doc))
		{
			table.updateData(doc);

			Element headElement = XMLUtils.getElement(doc, "head");
			pagePanel.setPageInfo(headElement);
			// Record count comes from the head element through Page.getRecordCount, not from the
			// number of rows shown on the current page.
			size.setText(String.valueOf(Page.getRecordCount(headElement)));
		}
	}
	/**
	 * Выполнение sql запроса
	 */
	public void execute()
	{
		// Sends the editor text with the panel's current page index and size, and stores it in
		// currentSql before the request so that paging reuses exactly this text.
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditor");
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		currentSql = text.getText();
		request.setAttribute("sql", currentSql);
		request.setAttribute("base",ClientUtils.getIDFromComboBox(baseList));

		Document doc = TransferManager.getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
		{
			setDocument(doc);
			// History is updated only after the status check passes, so queries the server rejects
			// are not recorded.
			controlPanelHistory.addToHistory(currentSql);
		}
	}
	/**
	 * Переход на страницу
	 */
	public void page()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditor");
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());

		request.setAttribute("sql", currentSql);
		request.setAttribute("base",ClientUtils.getIDFromComboBox(baseList));

		Document doc = TransferManager.getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
		{
			setDocument(doc);
		}
	}

 	/**
	 * Сохранение результатов sql - запроса
 	 * @throws IOException
	 */
	public void save() throws IOException
	{
		// Three checks run in order: something was executed, it is a select or show query, and a
		// file was chosen; each failure shows its own message and nothing is requested.
		if(currentSql != null)
		{
			String sql = currentSql.toLowerCase().trim();

			// The prefix test works on lower-cased, trimmed text, so "  SHOW tables" passes while
			// a query starting with any other word is refused.
			if(sql.startsWith("select") || sql.startsWith("show"))
			{
				File outFile = selectFile.getSelectedFile();

				if(outFile != null)
				{
					Request request = new Request();
					request.setModule(module);
					request.setAction("SQLEditor");
					// Page index and size are both sent as 0 instead of the panel's values, so
					// this request is not tied to the page on screen.
					request.setPageIndex(0);
					request.setPageSize(0);

					request.setAttribute("sql", currentSql);
					request.setAttribute("base",ClientUtils.getIDFromComboBox(baseList));

					Document doc = TransferManager.getDocument(request);
					int size = 0;
					if(ClientUtils.checkStatus(this, doc))
					{
						// Output is written in the Cp1251 charset, with fields separated by
						// semicolons and lines ended by CRLF.
						PrintWriter out = new PrintWriter(outFile, "Cp1251");

						List<String> headers = new ArrayList<String>();

						// The element children of head give both the header line (their "title"
						// attributes) and the ordered attribute names used to read every row.
						NodeList nodeList = XMLUtils.getNode(doc, "head").getChildNodes();
						// This local size counts every child node of head, text nodes included,
						// and hides the field of the same name; it later bounds the separators in
						// each row.
						size = nodeList.getLength();
						for(int i = 0; i < size; i++)
						{
							Node node = nodeList.item(i);
							if(node.getNodeType() == Node.ELEMENT_NODE)
							{
								headers.add(node.getNodeName());
								out.write(((Element)node).getAttribute("title"));

								// A semicolon is written whenever any sibling node follows, so
								// only the last child of head gets no separator after it.
								if(node.getNextSibling() != null)
									out.write(";");
							}
						}

						if(nodeList.getLength() > 0)
							out.write("\r\n\r\n");

						// Walks the root's children to the "table" element and then that element's
						// children to "data", whose child elements are the result rows.
						Node node = doc.getDocumentElement().getFirstChild();
						while(node!=null && !"table".equals(node.getNodeName()))
							node = node.getNextSibling();
						node = node.getFirstChild();
						while(node!=null && !"data".equals(node.getNodeName()))
							node = node.getNextSibling();

						nodeList = node.getChildNodes();

						for(int i=0; i < nodeList.getLength(); i++)
						{
							node = nodeList.item(i);

							if(node.getNodeType() == Node.ELEMENT_NODE)
							{
								Element elem = (Element)node;
								// For each row the header names are read as attributes in order,
								// with a semicolon written while the running count k stays below
								// size; with three columns and no text nodes, size is 3 and the
								// line comes out as v1;v2;v3.
								int k=0;
								for(String name : headers){

									out.write(elem.getAttribute(name));
									if(++k < size)
										out.write(";");
								}
							}
							// A line break follows every row node that has a next sibling, so the
							// file has no CRLF after its last row.
							if(node.getNextSibling() != null)
								out.write("\r\n");
						}
						out.close();
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this, "Выберите файл!","Сообщение", JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Можно сохранить только select и show* запросы!","Сообщение", JOptionPane.WARNING_MESSAGE);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Нечего сохранять!","Сообщение", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs both an executed query and a non-blank address, and has the server mail the full
	 * result to the "maildest" attribute; on success the address field is cleared.
	 */
	private void mail()
	{
		if(currentSql != null && Utils.notBlankString(textMail.getText()))
		{
			String sql = currentSql.toLowerCase().trim();

			if(sql.startsWith("select") || sql.startsWith("show"))
			{
				Request request = new Request();
				request.setModule(module);
				request.setAction("SQLEditor");
				request.setPageIndex(0);
				request.setPageSize(0);

				request.setAttribute("maildest", textMail.getText());
				request.setAttribute("sql", currentSql);
				request.setAttribute("base",ClientUtils.getIDFromComboBox(baseList));

				Document doc = TransferManager.getDocument(request);
				if(ClientUtils.checkStatus(this, doc))
				{
					JOptionPane.showMessageDialog(this, "Письмо было отправлено","Сообщение", JOptionPane.INFORMATION_MESSAGE);
					textMail.setText("");
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Можно отправить только результаты select и show* запросов!","Сообщение", JOptionPane.WARNING_MESSAGE);
			}
		}
		else
			JOptionPane.showMessageDialog(this, "Нечего отправлять или не введён адрес!","Сообщение", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Таблица результата выполнения SQL-запроса
	 *
	 */
	public class BGSQLTable extends BGTable
	{
		/**
		 * Result table whose columns are rebuilt from each reply instead of being fixed in
		 * advance.
		 */
		public BGSQLTable()
		{
			setNewTableModel();
		}
		/**
		 * Replaces the column list with one column per element child of head, named by the element
		 * name and titled by its "title" attribute, then resizes the model to that count and
		 * applies each column's title and widths.
		 */
		private void parseColumns(Node head)
		{
			columns.clear();

			NodeList nodes = head.getChildNodes();

			for(int i=0; i<nodes.getLength(); i++)
			{
				Node node = nodes.item(i);

				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element col = (Element) node;
					String name = col.getNodeName();

					// Each column gets the same three width values of -1, which are passed through
					// unchanged to setColumnProperties below.
					int[] widths = {-1,-1,-1};

					BGTableColumn column = BGTableColumn.getInstance(name, col.getAttribute("title"), widths, false, null);

					columns.add(column);
				}
			}

			tableModel.setColumnCount(columns.size());

			for(int i=0; i<columns.size(); i++)
			{
				BGTableColumn tc = columns.get(i);
				setColumnProperties(i, tc.getTitle(), tc.getColumnWidth(0),
						tc.getColumnWidth(1), tc.getColumnWidth(2));
			}
			resizeAndRepaint();
		}
		/**
		 * Обновление результата запроса
		 */
		public Element updateData(Document doc)
		{
			// Columns are rebuilt from this reply's head before the base class loads rows, so the
			// model's columns match the current result set and not the previous one.
			parseColumns(XMLUtils.getNode(doc, "head"));
			Element tablElement = super.updateData(doc);

			// Column widths are recalculated after the rows are in, on every update.
			columnWidthsByTableWidth();

			return tablElement;
		}
	}

	/**
	 * Asks the server for the template list and rebuilds the template combo box from its "list"
	 * element; it is called again after each save or delete.
	 */
	private void listSQLTemplate()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditorTemplateList");

		Document doc = TransferManager.getDocument(request);

		if(ClientUtils.checkStatus(this, doc))
		{
			ClientUtils.buildComboBox(sqlTemplate, XMLUtils.getElement(doc, "list"),"");
		}
	}

	/**
	 * Stores the editor's current text, not currentSql, under the given title, with the "all" flag
	 * taken from the "visible to everyone" checkbox.
	 */
	private void saveSQLTemplate()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditorTemplateSave");
		// The request object is built before this check but is sent only when a title is present.
		if(Utils.isEmptyString(sqlTemplateTitle.getText()))
		{
			JOptionPane.showMessageDialog(this, "Выберите название!","Сообщение", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			request.setAttribute("title", sqlTemplateTitle.getText());
			request.setAttribute("text", text.getText());
			request.setAttribute("all", sqlAllVisible.isSelected());

			Document doc = TransferManager.getDocument(request);

			if(ClientUtils.checkStatus(this, doc))
			{
				JOptionPane.showMessageDialog(this, "Шаблон сохранен!","Сообщение", JOptionPane.INFORMATION_MESSAGE);
				// After a successful save the template list is refreshed and the title field is
				// cleared.
				listSQLTemplate();
				sqlTemplateTitle.setText("");
			}
		}
	}
	/**
	 * Runs only after the user confirms; the id comes from the selected combo item's object, and
	 * the list is reloaded whether or not the delete reply passed the status check.
	 */
	private void deleteSQLTemplate()
	{
		if(JOptionPane.showConfirmDialog(this, "Удалить шаблон?","Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			Request request = new Request();
			request.setModule(module);
			request.setAction("SQLEditorTemplateDel");
			request.setAttribute("id", (String) ((ComboBoxItem) sqlTemplate.getSelectedItem()).getObject());

			Document doc = TransferManager.getDocument(request);

			if(ClientUtils.checkStatus(this, doc))
				JOptionPane.showMessageDialog(this, "Шаблон удален!","Сообщение", JOptionPane.INFORMATION_MESSAGE);

			listSQLTemplate();
		}
	}
	/**
	 * Copies the chosen template's "text" attribute into the editor without running it or changing
	 * currentSql.
	 */
	private void loadSQLTemplate()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditorTemplateLoad");
		request.setAttribute("id", (String) ((ComboBoxItem) sqlTemplate.getSelectedItem()).getObject());

		Document doc = TransferManager.getDocument(request);

		if(ClientUtils.checkStatus(this, doc))
		{
			Element template = XMLUtils.getElement(doc, "template");
			text.setText(template.getAttribute("text"));
		}
	}

	/**
	 * Fills the database combo box whose selected id is sent as "base" with each query, file save
	 * and mail request.
	 */
	private void loadBaselist()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("SQLEditorBaseList");

		Document doc = TransferManager.getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
		{
			ClientUtils.buildComboBox(baseList, XMLUtils.getElement(doc, "list"),"");
		}
	}
}
