package ru.seltevo.common;

import java.beans.Introspector;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers: parsing, serialization, XPath selection, attribute access and JAXB binding.
 */
public class XMLUtils
{
	private static final Logger log = Logger.getLogger(XMLUtils.class);

	// XPath objects are not thread-safe, so each thread gets its own.
	private static final ThreadLocal<XPath> xpath = new ThreadLocal<XPath>()
	{
		@Override
		protected XPath initialValue()
		{
			return XPathFactory.newInstance().newXPath();
		}
	};

	private static DocumentBuilder newDocumentBuilder(boolean namespaceAware)
		throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// errors are reported by the exception alone, not printed by the parser
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	public static Document newDocument()
	{
		try
		{
			return newDocumentBuilder(false).newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the source; returns null when it is not well-formed XML or cannot be read.
	 */
	public static Document parseDocument(InputSource source, boolean namespaceAware)
	{
		try
		{
			return newDocumentBuilder(namespaceAware).parse(source);
		}
		catch (Exception e)
		{
			log.warn("XML parse error: " + e.getMessage());
			return null;
		}
	}

	public static Document parseDocument(InputStream is)
	{
		return parseDocument(new InputSource(is), true);
	}

	public static Document parseDoc(InputStream is)
	{
		return parseDocument(is);
	}

	/**
	 * Parses XML text; null text or bad XML gives null.
	 */
	public static Document parseDoc(String xml)
	{
		if (xml == null)
		{
			return null;
		}
		return parseDocument(new InputSource(new StringReader(xml)), true);
	}

	/**
	 * Creates a child element with the given name at the end of parent.
	 */
	public static Element newElement(Element parent, String name)
	{
		Element result = parent.getOwnerDocument().createElement(name);
		parent.appendChild(result);
		return result;
	}

	/**
	 * Appends text to the element.
	 */
	public static void createTextNode(Element parent, String text)
	{
		parent.appendChild(parent.getOwnerDocument().createTextNode(text));
	}

	// ----------------------------------------------------------------- serialization

	private static void transform(Node node, Writer writer, String encoding, boolean indent)
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		// only a whole document gets the <?xml ...?> declaration
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
		if (indent)
		{
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		transformer.transform(new DOMSource(node), new StreamResult(writer));
	}

	/**
	 * Writes the node (a document or an element) as indented XML.
	 */
	public static void serialize(Node node, Writer writer)
	{
		try
		{
			transform(node, writer, "UTF-8", true);
		}
		catch (TransformerException e)
		{
			throw new IllegalStateException("XML serialization failed", e);
		}
	}

	/**
	 * Serializes the document with the given encoding in its XML declaration.
	 */
	public static StringWriter serializeXML(Document doc, String encoding)
	{
		StringWriter result = new StringWriter();
		try
		{
			transform(doc, result, encoding, true);
		}
		catch (TransformerException e)
		{
			throw new IllegalStateException("XML serialization failed", e);
		}
		return result;
	}

	/**
	 * Transforms the document with the stylesheet at xslPath (a file path or a URL) and writes
	 * the result to writer, declaring the given encoding.
	 */
	public static void xmlToHtml(Document doc, String xslPath, Writer writer, String encoding)
	{
		File file = new File(xslPath);
		Source xsl = file.isFile() ? new StreamSource(file) : new StreamSource(xslPath);
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
		}
		catch (TransformerException e)
		{
			throw new IllegalStateException("XSLT transformation with " + xslPath + " failed", e);
		}
	}

	// ----------------------------------------------------------------- XPath

	private static Object evaluate(Node node, String expression, QName type)
	{
		try
		{
			return xpath.get().evaluate(expression, node, type);
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("XPath error: " + expression, e);
		}
	}

	/**
	 * First node matched by the XPath expression, or null.
	 */
	public static Node selectNode(Node node, String expression)
	{
		return (Node)evaluate(node, expression, XPathConstants.NODE);
	}

	/**
	 * First element matched by the XPath expression, or null.
	 */
	public static Element selectElement(Node node, String expression)
	{
		for (Element e : selectElements(node, expression))
		{
			return e;
		}
		return null;
	}

	public static NodeList selectNodes(Node node, String expression)
	{
		return (NodeList)evaluate(node, expression, XPathConstants.NODESET);
	}

	/**
	 * Elements matched by the XPath expression, in document order; other node kinds are skipped.
	 */
	public static Iterable<Element> selectElements(Node node, String expression)
	{
		return elements(selectNodes(node, expression));
	}

	/**
	 * Evaluates the expression with the document element as context node.
	 */
	public static NodeList selectNodesFromDocElement(Document doc, String expression)
	{
		return selectNodes(doc.getDocumentElement(), expression);
	}

	/**
	 * Text of the first node matched by the expression, or null when nothing matches.
	 */
	public static String selectText(Node node, String expression)
	{
		return selectText(node, expression, null);
	}

	/**
	 * Text of the first node matched by the expression, or defaultValue when nothing matches.
	 */
	public static String selectText(Node node, String expression, String defaultValue)
	{
		Node result = selectNode(node, expression);
		return result != null ? result.getTextContent() : defaultValue;
	}

	// ----------------------------------------------------------------- lookup by name

	/**
	 * Element nodes of the list, skipping text, comments and the like.
	 */
	public static Iterable<Element> elements(NodeList list)
	{
		List<Element> result = new ArrayList<Element>(list.getLength());
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				result.add((Element)node);
			}
		}
		return result;
	}

	/**
	 * First element with this tag name anywhere in the document, or null.
	 */
	public static Node getNode(Document doc, String name)
	{
		return doc.getElementsByTagName(name).item(0);
	}

	/**
	 * First element with this tag name below the node (a document or an element), or null.
	 */
	public static Element getElement(Node node, String name)
	{
		NodeList list = node instanceof Document ? ((Document)node).getElementsByTagName(name)
			: ((Element)node).getElementsByTagName(name);
		return (Element)list.item(0);
	}

	/**
	 * First direct child element with this name, or null.
	 */
	public static Element findElement(Element parent, String name)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
			{
				return (Element)node;
			}
		}
		return null;
	}

	// ----------------------------------------------------------------- attributes

	/**
	 * Attribute value, or null when the element has no such attribute.
	 */
	public static String getAttribute(Element element, String name)
	{
		return getAttribute(element, name, null);
	}

	/**
	 * Attribute value, or defaultValue when the element has no such attribute.
	 */
	public static String getAttribute(Element element, String name, String defaultValue)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	/**
	 * Attribute value of any node; nodes without attributes (text and the like) give defaultValue.
	 */
	public static String getAttributeValue(Node node, String name, String defaultValue)
	{
		NamedNodeMap attributes = node.getAttributes();
		Node attr = attributes != null ? attributes.getNamedItem(name) : null;
		return attr != null ? attr.getNodeValue() : defaultValue;
	}

	/**
	 * Attribute value as int; a missing or non-numeric value gives defaultValue.
	 */
	public static int getAttributeIntValue(Node node, String name, int defaultValue)
	{
		String value = getAttributeValue(node, name, null);
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	// ----------------------------------------------------------------- JAXB

	/**
	 * Writes the bean as a child of parent. A class without @XmlRootElement is written as an
	 * element named after the class with a lower-case first letter, e.g. Revision as "revision".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void marshal(Object bean, Node parent)
	{
		Class clazz = bean.getClass();
		try
		{
			Object value = bean;
			if (!clazz.isAnnotationPresent(XmlRootElement.class))
			{
				value = new JAXBElement(new QName(Introspector.decapitalize(clazz.getSimpleName())), clazz, bean);
			}
			JAXBContext.newInstance(clazz).createMarshaller().marshal(value, parent);
		}
		catch (JAXBException e)
		{
			throw new IllegalStateException("Can't marshal " + clazz.getName(), e);
		}
	}

	/**
	 * Reads the node at the XPath expression as a bean of the given class; null when nothing
	 * matches.
	 */
	public static <T> T unmarshal(Node node, String expression, Class<T> clazz)
	{
		Node source = selectNode(node, expression);
		if (source == null)
		{
			return null;
		}
		try
		{
			return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(source, clazz).getValue();
		}
		catch (JAXBException e)
		{
			throw new IllegalStateException("Can't unmarshal " + clazz.getName(), e);
		}
	}

	// ----------------------------------------------------------------- streaming

	/**
	 * Streaming reader that hands out the start elements found at a given path, without building
	 * a DOM. The path is absolute, e.g. "/data/table/data/row", or "//row" to match the name at
	 * any depth.
	 */
	public static class BGXMLEventReader
	{
		private final XMLEventReader reader;
		// names of the currently open elements, outermost first
		private final List<String> path = new ArrayList<String>();

		public BGXMLEventReader(XMLEventReader reader)
		{
			this.reader = reader;
		}

		private boolean matches(String expression)
		{
			if (expression.startsWith("//"))
			{
				return path.get(path.size() - 1).equals(expression.substring(2));
			}
			StringBuilder current = new StringBuilder();
			for (String name : path)
			{
				current.append('/').append(name);
			}
			return current.toString().equals(expression);
		}

		/**
		 * Start elements at the path, read on from the current position; the stream is read only
		 * once, so the iterable can be walked once.
		 */
		public Iterable<StartElement> iterable(final String expression)
		{
			return new Iterable<StartElement>()
			{
				@Override
				public Iterator<StartElement> iterator()
				{
					return new Iterator<StartElement>()
					{
						private StartElement next;

						@Override
						public boolean hasNext()
						{
							try
							{
								while (next == null && reader.hasNext())
								{
									XMLEvent event = reader.nextEvent();
									if (event.isStartElement())
									{
										StartElement start = event.asStartElement();
										path.add(start.getName().getLocalPart());
										if (matches(expression))
										{
											next = start;
										}
									}
									else if (event.isEndElement())
									{
										path.remove(path.size() - 1);
									}
								}
							}
							catch (XMLStreamException e)
							{
								throw new IllegalStateException("XML stream error", e);
							}
							return next != null;
						}

						@Override
						public StartElement next()
						{
							if (!hasNext())
							{
								throw new NoSuchElementException();
							}
							StartElement result = next;
							next = null;
							return result;
						}

						@Override
						public void remove()
						{
							throw new UnsupportedOperationException();
						}
					};
				}
			};
		}
	}
}
