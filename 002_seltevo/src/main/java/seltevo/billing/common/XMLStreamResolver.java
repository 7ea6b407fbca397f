package seltevo.billing.common;

import java.awt.Component;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Handles one element of a streamed XML response. The reader stands on the element's start tag;
 * the resolver reads what it needs (usually the attributes) and may read on up to the element's
 * end tag. Throwing BaseException stops reading the stream.
 */
public abstract class XMLStreamResolver
{
	public abstract void resolveElement(XMLStreamReader reader)
		throws BaseException;

	/**
	 * Binds a resolver to an absolute element path such as "/data/table/data/row".
	 */
	public static class XMLStreamResolverParam
	{
		private final String path;
		private final XMLStreamResolver resolver;

		public XMLStreamResolverParam(String path, XMLStreamResolver resolver)
		{
			this.path = path;
			this.resolver = resolver;
		}

		/**
		 * Called when the document starts, before any element is resolved.
		 */
		protected void startDocument()
		{
		}
	}

	/**
	 * Reads a response of the form &lt;data status="..."&gt;...&lt;/data&gt; as a stream, passing each
	 * element found at a parameter's path to that parameter's resolver.
	 */
	public static class XMLStreamResolverReader
	{
		private static final Logger log = Logger.getLogger(XMLStreamResolverReader.class);

		/**
		 * Processes the stream and checks the status of the root data element, as
		 * ClientUtils.checkStatus does for a DOM: an "error" status with a text shows the text in an
		 * error dialog and gives false; a "message" status with a text shows it as information.
		 * A null component suppresses the dialogs. A resolver's BaseException stops reading and
		 * keeps what was resolved so far.
		 */
		public static boolean processAndCheckStatus(InputStream input, Component component, XMLStreamResolverParam... params)
		{
			String status = "ok";
			StringBuilder message = new StringBuilder();

			StringBuilder path = new StringBuilder();
			try
			{
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// external entities are not resolved
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader reader = factory.createXMLStreamReader(input);

				for (XMLStreamResolverParam param : params)
				{
					param.startDocument();
				}

				int depth = 0;
				while (reader.hasNext())
				{
					int event = reader.next();
					if (event == XMLStreamConstants.START_ELEMENT)
					{
						String name = reader.getLocalName();
						depth++;
						path.append('/').append(name);
						if (depth == 1 && "data".equals(name))
						{
							String value = reader.getAttributeValue(null, "status");
							if (value != null)
							{
								status = value;
							}
						}

						String current = path.toString();
						for (XMLStreamResolverParam param : params)
						{
							if (param.path.equals(current))
							{
								param.resolver.resolveElement(reader);
								break;
							}
						}
						// the resolver may have read the element up to its end tag
						if (reader.getEventType() == XMLStreamConstants.END_ELEMENT)
						{
							depth--;
							path.setLength(path.length() - name.length() - 1);
						}
					}
					else if (event == XMLStreamConstants.END_ELEMENT)
					{
						depth--;
						path.setLength(path.lastIndexOf("/"));
					}
					else if (depth == 1 && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA))
					{
						// text directly inside the root is the status message
						message.append(reader.getText());
					}
				}
				reader.close();
			}
			catch (BaseException e)
			{
				log.debug("stream processing stopped: " + e.getMessage());
			}
			catch (XMLStreamException e)
			{
				log.error(e.getMessage(), e);
				status = "error";
				message.append(e.getMessage());
			}

			String text = message.toString().trim();
			if ("error".equals(status) && text.length() > 0)
			{
				if (component != null)
				{
					JOptionPane.showMessageDialog(component, text, "Сообщение", JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
			if ("message".equals(status) && text.length() > 0 && component != null)
			{
				JOptionPane.showMessageDialog(component, text, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
			}
			return true;
		}
	}
}
