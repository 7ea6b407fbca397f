/*
 * Executes the SQL text from the "sql" parameter on the main connection or on a pooled slave or
 * trash connection, and reports the result into rootNode. A SELECT gets SQL_CALC_FOUND_ROWS and,
 * when it has no limit of its own, the page limit, so the total row count can be read back for
 * paging. A result set becomes a head/data table, or a CSV attachment mailed to maildest. A
 * statement without a result set reports its update count, and an SQLException becomes an Error
 * row.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;

public class ActionSQLEditor extends ActionBase
{
	@SuppressWarnings("unused")
    @Override
    public void doAction() throws SQLException, BGException
	{
		Connection baseCon = con;		
		try
		{
			Page page = getPage();

			String clientSqlQuery = getParameter("sql");
			// An empty sql parameter returns without adding any elements.
			if (isEmptyString(clientSqlQuery)) return;
			clientSqlQuery = clientSqlQuery.trim();
			
			// The lower-cased copy is used only to detect SELECT, while the original text is what
			// gets executed.
			String sqlQuery = clientSqlQuery.trim().toLowerCase();
			
			String base = getParameter("base"); 
			// The base format is "kind@name". For example, "slave@2" takes slave connection "2"
			// from the pool. Null or "main" keeps con.
			if (base != null && !base.equals("main"))
			{
				String[] ss = base.split("@");
				if (ss.length<2) throw new BGIllegalArgumentException();
				
				if (ss[0].equals("slave"))
				{
					baseCon = setup.getSlaveConnectionFromPool(ss[1]);
				} 
				else if (ss[0].equals("trash"))
				{
					baseCon = setup.getTrashConnectionFromPool(ss[1]);
				} 
				else throw new BGIllegalArgumentException();
			}
			
			Element table  = createElement(rootNode, "table");
			Element head = createElement(table, "head");
			Element data = createElement(table, "data");
			
			boolean pages = false;
			Statement statement = null;

			try 
			{
				// к результатам select добавляется постраничная выборка и поддержка limit и вычисления общего количества
				if (sqlQuery.startsWith("select")) {
					// 1. в выборку добавляется строка SQL_CALC_FOUND_ROWS для mysql, после выполнения выборки можно определить полное количество строк, а не данные с учетом limit
					clientSqlQuery = clientSqlQuery.replaceFirst("(?i)select", "SELECT SQL_CALC_FOUND_ROWS ");
					
					// попытка определить — если limit не задан в строке запроса, то в конце к существующему запросу добавляется строка limit с начальной и конечно строкой (если pageSize > 0)
					Pattern patternLimit = Pattern.compile("(?i)limit((,)?\\s*\\d+\\s*){1,2}");
					Matcher m = patternLimit.matcher(clientSqlQuery);
					// If the query already has a limit, pages stays false and paging later
					// collapses to one page. A page size of 0 or less adds no limit but still
					// counts as paged.
					if (!m.find()) {
						pages = true;
						if ( page.getPageSize() > 0 ) clientSqlQuery += page.getLimit();
					}
				}
				
				statement = baseCon.createStatement();
				boolean res = statement.execute(clientSqlQuery);
				
				if (sqlQuery.startsWith("select")) {
					int records = 0;
					try {
						// The found-rows count must be read on the same connection right after
						// execution. If that read fails, the record count is set to 50000.
						records = ServerUtils.foundRows(baseCon);
					} catch (SQLException e) {
						records = 50000;
					}
					page.setRecordCount(records);						
				}

				int count = 0;
				if (res) {					
					String maildest = getParameter("maildest");
					// When no maildest is given, the rows go into the response. Otherwise they are
					// sent as a CSV by mail.
					if (isBlankString(maildest))
					{

					ResultSet rs = statement.getResultSet();
					ResultSetMetaData meta = rs.getMetaData();
					int columnCount = meta.getColumnCount();
					
					String[] columns = new String[columnCount];
					
					for (int i=0;i<columnCount;i++) 
					{	
						// Head and row attributes use generated keys row0, row1 and so on, and the
						// real column names are kept in the head titles.
						columns[i] = "row"+i;
						Element element = createElement(head,columns[i]);
						element.setAttribute("title", meta.getColumnName(i+1));
					}
					head.setAttribute("column_count", String.valueOf(columnCount));
					
					while (rs.next()) {
						count++;
						Element row = createElement(data,"row");
						
						for (int i=0;i<columnCount;i++) {
							byte[] bytes = rs.getBytes(i+1);
							String value="";
							try{
							 // Values are decoded as windows-1251 bytes. For a SQL NULL, getBytes
							 // gives null, the String constructor throws, and the fallback to
							 // getString is used.
							 value = new String(bytes, "windows-1251");
							} catch (Exception ex)
							{ value = rs.getString(i+1);}   
							
							row.setAttribute(columns[i], value);
						}
					}		
					rs.close();
				}	
				else 
				{
					try {										
						ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);	
						// The CSV charset comes from setup key charset, with windows-1251 as the
						// default.
						String charset = setup.get("charset","windows-1251");
						
			            ResultSet rs = statement.getResultSet();
						ResultSetMetaData meta = rs.getMetaData();
						int columnCount = meta.getColumnCount();
						
						for (int i=0;i<columnCount;i++) 
						{
							baos.write(meta.getColumnName(i+1).getBytes(charset));
							if (i<columnCount-1)
								baos.write(";".getBytes(charset));
						}
						// The header is followed by a blank line, and each row ends with CRLF.
						// Fields are separated by ";" and NULLs are written as empty fields.
						baos.write("\r\n\r\n".getBytes(charset));
					
						while (rs.next())
						{
							for (int i=0;i<columnCount;i++) {
								if (rs.getString(i+1)!=null)
								baos.write(rs.getString(i+1).getBytes(charset));
								if (i<columnCount-1)
									baos.write(";".getBytes(charset));
							}
							baos.write("\r\n".getBytes(charset));
						}
						rs.close();
						
						Multipart m = new MimeMultipart();
						MimeBodyPart content = new MimeBodyPart();	
						// The mail body holds the executed query, including any added limit. The
						// CSV travels as the second part.
						content.setText(clientSqlQuery,charset);
						m.addBodyPart(content);
						MimeBodyPart attach = new MimeBodyPart();
						m.addBodyPart(attach);
						
						DataSource ds = new DataSource()
						{							
							@Override
							public String getContentType()
									{
										return "text/plain";
									}
							
							@Override
							public InputStream getInputStream()
									throws IOException
									{
										// Each read returns a fresh stream over the buffered
										// bytes, so the attachment can be read more than once.
										return new ByteArrayInputStream(baos.toByteArray());
									}
							
							@Override
							public String getName()
							{
								return null;
							}
							
							@Override
							public OutputStream getOutputStream()
									throws IOException
									{
										return null;
									}
							
						};
						
						attach.setDataHandler(new DataHandler(ds));
						// The file name uses the current time in milliseconds.
						attach.setFileName("sql"+System.currentTimeMillis()+".csv");
						MailMsg msg = new MailMsg(setup);
						msg.sendMessage(maildest, "query result",m);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						// Any failure while building or sending the mail becomes a BGException, so
						// no table is returned.
						throw new BGException("ошибка отправки");
					}
					
				}
				} else {
					// Statements without a result set give one Updated column and one row holding
					// the update count.
					createElement(head,"Updated");
					Element row = createElement(data,"row");
					row.setAttribute("Updated", String.valueOf(statement.getUpdateCount()));
				}
				statement.close();
				
				// pagination если limit пришел от клиента, то просто выставляются единичные значения pageCount и pageIndex
				// иначе по ранее сформированной строке limit и полученному кол-ву строк 

				if (!pages) {
					// Queries that carry their own limit are shown as a single page. Otherwise the
					// page keeps the limit it built and the record count it read.
					page.setPageCount(1);
					page.setPageIndex(1);
				}
				
				setPageAttribute(head, page);
			}
			catch (SQLException ex) {
				// SQL errors are shown to the client as an Error row and are not thrown.
				createElement(head,"Error");
				Element row = createElement(data,"row");
				row.setAttribute("Error", ex.getMessage());
			}
			finally {
				if (statement != null) statement.close();
			}
			
			ServerUtils.prepareElementToSerialize(rootNode);
		}
		finally
		{
			// Only a connection taken from the slave or trash pool is closed here. The main con is
			// left open.
			if (baseCon != con)
				ServerUtils.closeConnection(baseCon);
		}
	}
}
