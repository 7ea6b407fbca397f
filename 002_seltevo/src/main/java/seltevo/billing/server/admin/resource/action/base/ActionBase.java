/*
 * Provides shared helpers for the resource admin actions. One writes a category tree as nested XML
 * items, one expands comma-separated numbers and numeric ranges into a flat list, and one streams
 * JAXB-marshalled objects straight to the response as a data/table/data document.
 */
package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.bean.ResourceCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public abstract class ActionBase extends seltevo.billing.server.admin.action.base.ActionBase
{ 
	/**
	 * Each category becomes an "item" element under parent, and its children become nested items
	 * under it, to any depth.
	 */
	protected  void addSubcategories(ResourceCategory<?> category, Element parent)
	{		
		Element categoryNode = createElement(parent,"item");			    
		categoryNode.setAttribute("id",String.valueOf(category.getId()));		  		
		categoryNode.setAttribute("title",category.getTitle());
		categoryNode.setAttribute("comment",category.getComment());
				
		List<?> subCategories = category.getSubCategories();
		// A null child list ends the recursion. An empty list also produces no children, through
		// the loop below.
		if(subCategories == null)
			return;
		
		for(int index = 0; index < subCategories.size(); index++)
			addSubcategories((ResourceCategory<?>)subCategories.get(index), categoryNode);
	}
	
	/**
	 * Accepts input such as "100-102, 555" and returns ["100","101","102","555"], keeping single
	 * numbers as written and expanding each range into every value between its bounds.
	 */
	protected List<String> parseNumberResources(String numbers) throws BGException {
		
		List<String> result = new ArrayList<String>();				
		
		// The regex absorbs spaces around commas, so "1 , 2" yields the tokens "1" and "2".
		String[] tokens = numbers.split("\\s*\\,\\s*");
		for(String token : tokens) {
			
			String[] range = token.split("\\s*\\-\\s*");		
			// одиночный номер
			if(range.length == 1) {

				// A negative result, including the -1 fallback passed here, rejects the token.
				long rightLong = Utils.parseLong(range[0], -1);
				
				if (rightLong < 0)
					throw new BGException("Некорректный номер " + range[0]);
				
				result.add(range[0]);
				continue;
			}
						
			// проверяет диапазон
			else if(range.length == 2) {

				// Both bounds must have the same number of characters, so "99-100" is rejected
				// even though it is numerically valid.
				if (range[0].length() != range[1].length())
					throw new BGException("Длина начального номера диапазона " + token + " не равна длине конечного номера");				
										
				// Zero is the fallback here, so a bound that is not a number, or is zero, is
				// reported as invalid.
				long rangeStart = Utils.parseLong(range[0], 0);				
				long rangeEnd = Utils.parseLong(range[1], 0);
					
				if(rangeStart == 0) 
					throw new BGException("Некорректное начало диапазона: " + range[0]);
					
				if(rangeEnd == 0) 
					throw new BGException("Некорректное окончание диапазона: " + range[1]);
									
				if(rangeStart > rangeEnd)
					throw new BGException("Начальный номер диапазона " + token + " превышает конечный");
			
				// The limit is applied to the difference, so "1000-11000" still passes and yields
				// 10001 numbers.
				if(rangeEnd - rangeStart > 10000)
					throw new BGException("Размер диапазона " + token + " более 10000 номеров, проверьте границы");
			
				// Expanded numbers are rebuilt with String.valueOf, so they carry no leading
				// zeros.
				for(long number = rangeStart; number <= rangeEnd; number++)
					result.add(String.valueOf(number));
			}
			else	
				throw new BGException("Некорректный диапазон " + token);
		}   	
				
		return result;
	}
	
	/**
	 * The response is written directly, so the caller must not also write a DOM result for the
	 * same request.
	 */
	public void marshallAsTable(Class<?> clazz, Iterable< ? extends Object> iter)
	{

		try
		{				
			JAXBContext context = JAXBContext.newInstance(clazz);
			Marshaller m = context.createMarshaller();

			// JAXB_FRAGMENT stops the marshaller from writing its own XML declaration for each
			// object, since the writer has already started the document.
			m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

			XMLOutputFactory factory = XMLOutputFactory.newInstance();						
			XMLStreamWriter w = factory.createXMLStreamWriter(response.getOutputStream());
			
			// The three nested start elements are closed by the three writeEndElement calls below,
			// in reverse order.
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("data");
			w.writeStartElement("table");
			w.writeStartElement("data");

			for (Object o : iter)
				m.marshal(o, w);

			w.writeEndElement(); 
			w.writeEndElement();
			w.writeEndElement();

			w.writeEndDocument();

			w.flush();
		}
		catch (XMLStreamException e)
		{
			// Each checked exception is wrapped in a RuntimeException, so the failure propagates
			// unchecked.
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{

			throw new RuntimeException(e);
		}
		catch (JAXBException e)
		{

			throw new RuntimeException(e);
		}
	}
}
