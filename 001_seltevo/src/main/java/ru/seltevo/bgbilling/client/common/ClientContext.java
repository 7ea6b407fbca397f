/*
 * Holds the module name, mid, cid, object id and layout document that a client window works with,
 * and turns them into server calls. A per-thread stack of contexts lets nested code find the
 * current one through push, pop and get. newRequest builds old-style requests that are sent
 * through TransferManager. The reply is then read either as a whole DOM document
 * (getResponseResult) or by streaming into a JAXB type (getResponse), with the status shown in
 * dialogs. getPort builds web service proxies: it derives the endpoint from the interface's
 * package and the active DB info, and attaches a SOAP handler that adds credentials and shows
 * server messages; getDirectory and processException build on these.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.common.BGException;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.Initable;
import seltevo.billing.module.common.Request;

import com.sun.xml.ws.model.RuntimeModeler;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.jws.WebService;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.MTOM;
import javax.xml.ws.soap.MTOMFeature;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.api.client.ClientDirectoryFactory;
import ru.seltevo.bgbilling.kernel.directory.api.common.AbstractWSDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Result;

/**
 * Клиентский контекст записи из БД сервера.
 * Позволяет получать ссылки на web-servises.
 */
public class ClientContext implements Cloneable
{
  /**
   * Стек контекстов, наследуемый дочерними потоками.
   */
  static final InheritableThreadLocal<Deque<ClientContext>> nestedContext = new InheritableThreadLocal<Deque<ClientContext>>() {
    // Each thread that first touches the stack gets its own empty deque. A thread started later
    // inherits a copy of its parent's deque, so contexts pushed in the child are not seen by the parent.
    protected Deque<ClientContext> initialValue() {
    	return new LinkedList<ClientContext>();
    };

    protected Deque<ClientContext> childValue( Deque<ClientContext> parentValue ) {
    	return new LinkedList<ClientContext>( parentValue );
    };
  };

  /**
   * Метод добавляет контекст в стек текущего потока.
   */
  public static void push( ClientContext context )
  {
    // offer appends at the tail, and pop and get work on the tail as well, so the top of the stack
    // is the context pushed last. Each push needs a matching pop on the same thread, or the entry
    // stays on that thread's deque.
    nestedContext.get().offer( context );
  }
  
  /**
   * Метод убирает последний контекст
   */
  public static void pop()
  {
	  // Removes the tail entry; on an empty stack pollLast returns null and nothing else happens.
	  nestedContext.get().pollLast();
  }
  
  public static ClientContext get()
  {
	  // Returns the context this thread pushed most recently, or null when none is pushed.
	  return nestedContext.get().peekLast();
  }
  
  protected String module = null;

  /** Идентификатор модуля. */
  protected final int mid;

  /** Идентификатор лицевого счёта. */
  protected final int cid;

  /** имя resource bundle. */
  protected String rb_name = null;

  /** XML-документ разметки. */
  protected Document moduleDoc = null;

  /** Набор инициализируемых компонентов. */
  protected HashSet<Initable> initable = null;
  
  /**
   * Set only by the first constructor and copied by clone; the other constructors leave it at 0.
   */
  private int objectId;
  
  /**
   * Конструктор ClientContext.
   * @param module Модуль системы.
   * @param mid Идентификатор модуля.
   * @param cid Идентификатор записи.
   * @param objectId id объекта
   * @param rb_name имя resource bundle.
   */
  public ClientContext( String module, int mid, int cid, int objectId, String rb_name )
  {
    this.module = module;
    this.mid = mid;
    this.cid = cid;
    this.rb_name = rb_name;
    // The layout document is looked up in the shared ClientSetup store by the resource bundle
    // name, so it is null when nothing is stored under that name.
    moduleDoc = ( Document )ClientSetup.getInstance().getObject( rb_name );
    this.objectId = objectId;
  }

  /**
   * Конструктор ClientContext.
   * @param module Модуль системы.
   * @param mid Идентификатор модуля.
   * @param cid Идентификатор записи.
   * @param rb_name имя resource bundle.
   * @param moduleDoc разметка
   */
  public ClientContext( String module, int mid, int cid, String rb_name, Document moduleDoc ) 
  {
	    this.module = module;
	    this.mid = mid;
	    this.cid = cid;
	    this.rb_name = rb_name;
	    // Takes the given document as it is, without going to the shared store; clone relies on
	    // this to share the same document.
	    this.moduleDoc = moduleDoc;
  }

  /**
   * Конструктор ClientContext.
   * @param module Модуль системы.
   * @param mid Идентификатор модуля.
   * @param cid Идентификатор записи.
   * @param rb_name имя resource bundle.
   */
  public ClientContext( String module, int mid, int cid, String rb_name )
  {
    this.module = module;
    this.mid = mid;
    this.cid = cid;
    this.rb_name = rb_name;
    moduleDoc = ( Document )ClientSetup.getInstance().getObject( rb_name );
    if( moduleDoc == null ) {
      if( moduleDoc != null ) {
        ClientSetup.getInstance().putObject( rb_name, moduleDoc );
      }
    }
  }

  /**
   * Метод возвращает имя модуля.
   * @return module
   */
  public String getModule()
  {
    return module;
  }

  /**
   * Метод возвращает идентификатор модуля.
   * @return mid
   */
  public int getModuleId()
  {
    return mid;
  }

  /**
   * Метод возвращает идентификатор лицевого счёта.
   * @return cid
   */
  public int getContractId()
  {
    return cid;
  }
  
  /**
   * Метод возвращает имя resource bundle.
   * @return rb_name
   */
  public String getResourceBundleName()
  {
    return rb_name;
  }
  
  /**
   * Метод возвращает XML-дерево описателя формы.
   * @return moduleDoc
   */
  public Document getModuleDoc()
  {
    return moduleDoc;
  }

  @Override
  public ClientContext clone()
  {
    // Goes through the constructor that takes the document as it is, so the copy shares moduleDoc
    // with this context instead of looking it up again. objectId is set afterwards because that
    // constructor has no parameter for it.
    ClientContext result = new ClientContext( module, mid, cid, rb_name, moduleDoc );
    result.objectId = objectId;
    return result;
  }
  
  /**
   * Создание нового запроса.
   */
  public Request newRequest( String action, String operation )
  {
    // Every request carries this context's module and mid. The contract id is added only when cid
    // is positive, so a context with cid 0 sends requests without one.
    Request req = new Request();
    req.setModule( module );
    req.setModuleID( mid );
    req.setAction( action );
    
    if( operation != null ) {
      // A null operation leaves the attribute absent rather than setting it to null.
      req.setAttribute( "operation", operation );
    }
    
    if( cid > 0 ) {
      req.setContractID( cid );
    }
    return req;
  }
  
  /**
   * Создание нового запроса.
   */
  public Request newRequest( String action )
  {
    return newRequest( action, null );
  }

  public Document getDocument( Request req )
  {
    // No parent component is passed to the transfer layer.
    return TransferManager.getDocument( req, (Component)null );
  }
  
  public InputStream getInputStream( Request req )
  {
    return TransferManager.getInputStream( req );
  }

  public <K> Result<K> getResponseResult( Request req, Class<K> clazz )
  {
    try
    {
      Document doc = TransferManager.getDocument( req, (Component)null );
      // A document that fails the status check yields null, and nothing is unmarshalled.
      if( !ClientUtils.checkStatus( doc ) ) {
        return null;
      }
      // извлекаем данные
      try {
        // Picks the result element in the common namespace directly under data; a response without
        // it gives null.
        Element node = XMLUtils.selectElement( doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']" );
        if( node == null ) {
          return null;
        }
        // The JAXB context knows both the payload class and Result, so the generic content of
        // Result can be bound to clazz.
        return (Result<K>)JAXBContext.newInstance( clazz, Result.class ).createUnmarshaller().
          unmarshal( new DOMSource( node ), Result.class ).getValue();
      }
      catch( JAXBException e ) {
        e.printStackTrace();
        return null;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      // Any other failure, such as one from the transfer, is also shown to the user, while the
      // JAXB failure above is only printed.
      JOptionPane.showMessageDialog( null, e.getMessage(), "Сообщение", JOptionPane.ERROR_MESSAGE );
      return null;
    }
  }
  
  /**
   * Finds the XML local name expected for clazz. It takes the explicit XmlRootElement name, else
   * the explicit XmlType name, else the simple class name with its first letter lowered; for
   * example, class ContractInfo gives contractInfo. The value ##default means the annotation gave
   * no name.
   */
  private String getName( Class<?> clazz ) {
    String name = null;
    XmlRootElement e = clazz.getAnnotation( XmlRootElement.class );
    if( e != null && !"##default".equals( e.name() ) ) {
      name = e.name();
    }
    if( name == null ) {
      XmlType t = clazz.getAnnotation( XmlType.class );
      if( t != null && !"##default".equals( t.name() ) ) {
        name = t.name();
      }
    }
    if( name == null ) {
      name = clazz.getSimpleName();
      name = name.substring( 0, 1 ).toLowerCase() + name.substring( 1 );
    }
    
    return name;
  }
  
  /**
   * Получение ответа на запрос в требуемом формате.
   * В случае ошибки показывается диалоговое окно с текстом сообщения.
   */
  public <K> K getResponse( Request req, Class<K> clazz )
  {
    try
    {
      // Starts as error, so a root without a status attribute, or a root that is not data, ends in
      // an error dialog.
      String status = "error";
      StringBuilder message = new StringBuilder();

      XMLInputFactory f = XMLInputFactory.newInstance();
      // External entities are switched off for this parser.
      f.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
      XMLEventReader r = f.createXMLEventReader( TransferManager.getInputStream( req ) );
      
      // The filter accepts every event and only echoes the first 30 to standard error, printing an
      // ellipsis after the thirtieth. It does not change what the reader yields.
      r = f.createFilteredReader( r, new EventFilter()
      {
        private int count = 30;
        
        @Override
        public boolean accept( XMLEvent event )
        {
          if( count > 0 && !event.isEndDocument() ) {
            --count;
            System.err.print( event );
            if( count == 0 ) {
              System.err.println( "..." );
            }
          }
          return true;
        }
      });
      
      // Consumes the start-document event so that nextTag lands on the root element.
      XMLEvent e = r.nextEvent();

      // should be 'data'
      e = r.nextTag();
      StartElement data = e.asStartElement();
      if( "data".equals( data.getName().getLocalPart() ) ) {
        Attribute attr = data.getAttributeByName( new QName( "status" ) );
        if( attr != null ) {
          status = attr.getValue();
        }
      }
      
      String name = getName( clazz );
      
      // skip other elements
      e = r.peek();
      // Moves forward until the next event is the start of an element with that local name,
      // collecting any text passed on the way into message. peek leaves the matching start tag for
      // the unmarshaller. If no such element exists, the loop ends once peek returns null past the
      // end of the stream.
      while( e != null && !( e.isStartElement() && name.equals( e.asStartElement().getName().getLocalPart() ) ) ) {
        e = r.nextEvent();
        if( e.isCharacters() ) {
          message.append( e.asCharacters().getData() );
        }
        
        e = r.peek();
      }

      Unmarshaller unmarshaller = JAXBContext.newInstance( clazz ).createUnmarshaller();
      
      K result;
      
      // hasNext is false only when the search above ran off the end; the result is then null, but
      // the collected text is still reported.
      if( r.hasNext() ) {
        // Unmarshalling from the reader consumes just the matched element and leaves the reader
        // after its end tag.
        result = unmarshaller.unmarshal( r, clazz ).getValue();
        
        // read tail
        e = r.nextEvent();
        while( !e.isEndDocument() ) {
          if( e.isCharacters() ) {
            message.append( e.asCharacters().getData() );
          }
          e = r.nextEvent();
        }
      }
      else {
        result = null;
      }
      
      // The status dialog comes before the return, whether or not the element was found.
      status( status, message.toString(), null );

      return result;
    }
    catch( Exception e )
    {
      // Any parse or transfer failure is only printed and yields null, with no dialog.
      e.printStackTrace();
      
      return null;
    }
  }
  
  /**
   * Only the error and message statuses produce a dialog, with the error or the information icon;
   * any other status value shows nothing. A null parent falls back to the root frame.
   */
  protected void status( String status, String message, Component parentComponent )
  {
    if( status.equals( "error" ) ) {
      if( parentComponent == null ) {
        parentComponent = JOptionPane.getRootFrame();
      }
      JOptionPane.showMessageDialog( parentComponent, message, "Сообщение", JOptionPane.ERROR_MESSAGE );
    }
    else if( status.equals( "message" ) )
    {
      if( parentComponent == null ) {
        parentComponent = JOptionPane.getRootFrame();
      }
      
      JOptionPane.showMessageDialog( parentComponent, message, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
    }
  }
  
  public <T> T getPort( Class<T> iface )
  {
    // Uses this context's own mid.
    return getPort( iface, null, mid );
  }
  
  /**
   * Получение прокси к веб сервису.
   * @param <T>
   * @param iface класс-интерфейс веб сервиса
   * @param mid идентификатор модуля
   */
  public <T> T getPort( Class<T> iface, int mid )
  {
    return getPort( iface, null, mid );
  }
  
  /**
   * Получение прокси к сервису.
   */
  @SuppressWarnings( "unchecked" )
  private <T> T getPort( Class<T> iface, String serviceName, int mid )
  {
    // The namespace and service name come from the interface's WebService annotation, with
    // defaults when they are empty. The default namespace is derived from the package name by the
    // JAX-WS runtime modeler, and the default service name is the interface's simple name.
    WebService ws = iface.getAnnotation( WebService.class );
    if( ws == null ) {
      throw new IllegalArgumentException( "WebService annotation not found!" );
    }
    
    String n = ws.targetNamespace();
    if( n == null || "".equals( n) ) {
      n = RuntimeModeler.getNamespace( iface.getPackage().getName() );
    }
    
    String s = ws.serviceName();
    if( s == null || "".equals( s ) ) {
      s = iface.getSimpleName();
    }

    // The server URL comes from the DB info that is active at call time, and the endpoint is
    // stored as a fixed string. A port made earlier keeps its earlier address.
    DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
    
    String name = iface.getSimpleName();
    
    // A leading WS is stripped for the endpoint path, so WSFoo becomes Foo.
    if( name.startsWith( "WS" ) ) {
      name = name.substring( 2 );
    }
    
    try {
      String module;
      
      String ifaceName = iface.getName();
      // The module path is the package between the prefix and the simple name, minus a trailing
      // ".common"; 21 and 15 are the prefix lengths. Example:
      // ru.seltevo.bgbilling.modules.x.common.WSFoo gives "modules.x".
      if( ifaceName.startsWith( "ru.seltevo.bgbilling." ) ) {
        module = ifaceName.substring( 21, ifaceName.length() - iface.getSimpleName().length() - 1 );
        if( module.endsWith( ".common") ) {
          module = module.substring( 0, module.length() - 7 );
        }
      }
      else if( ifaceName.startsWith( "ru.seltevo.oss." ) ) {
        module = ifaceName.substring( 15, ifaceName.length() - iface.getSimpleName().length() - 1 );
        if( module.endsWith( ".common") ) {
          module = module.substring( 0, module.length() - 7 );
        }
      }
      else {
        // unprocessed, guess module name by client context
        module = this.module;
      }

      // Example: server URL U, module modules.x, mid 3 and interface WSFoo give U/modules.x/3/Foo.
      // When mid is 0 or below, the mid segment is left out.
      final String endpointAddress = dbInfo.getDBServerURL() + "/" + module + "/" + ( mid > 0 ? mid + "/" : "" ) + name;
      
      // The service is described by the WSDL at the endpoint address with ?wsdl appended,
      // qualified by the namespace and service name found above.
      final Service webService = Service.create(
          new URL( endpointAddress + "?wsdl" ),
          new QName( n, s ) );
      
      // Each port of this service gets a new handler chain that holds one authentication handler
      // bound to this service.
      webService.setHandlerResolver( new HandlerResolver() {
        @Override
        public List<Handler> getHandlerChain( PortInfo portInfo )
        {
          List<Handler> result = new ArrayList<Handler>();
          result.add( new ServiceAuthenticationSOAPHandler( webService ) );
          return result;
        }
      } );

      MTOMFeature mtomFeature = null;
      MTOM mtom = iface.getAnnotation( MTOM.class );
      if(mtom != null)
      {
          // When the interface has an MTOM annotation, its enabled flag and threshold are passed
          // on to the port.
          mtomFeature = new MTOMFeature( mtom.enabled(), mtom.threshold() );
      }

      T port;
      if( mtomFeature != null )
      {
          port = webService.getPort( iface, mtomFeature );
      }
      else
      {
          port = webService.getPort( iface );
      }
      ((BindingProvider)port).getRequestContext().put( BindingProvider.SESSION_MAINTAIN_PROPERTY, true );
      
      ( ( BindingProvider )port ).getRequestContext().put(
          BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress );
      
      // Before returning, the request context is set to keep the HTTP session across calls and to
      // post to the computed endpoint instead of the address in the WSDL.
      return port;
    }
    catch( MalformedURLException e )
    {
      // A malformed URL is printed and gives null, so callers receive null instead of an
      // exception.
      e.printStackTrace();
      return null;
    }      
  }
  
  /**
   * Show error dialog when exception occurred.
   */
  public void processException( Throwable e )
  {
    // Exceptions from asynchronous tasks are first unwrapped to their cause.
    if( e instanceof ExecutionException ) {
      e = e.getCause();
    }
    
    String message = null;
    // For a SOAP fault, the message comes from its cause, then from the fault's toString, then
    // from the cause's class name; each is used only when the one before it is empty.
    if( e instanceof SOAPFaultException ) {
      message = e.getCause().getLocalizedMessage();
      if( Utils.isEmptyString( message ) ) {
        message = e.toString();
        if( Utils.isEmptyString( message ) ) {
          message = e.getCause().getClass().getName();
        }
      }
    }
    else if( e instanceof BGException ) {
      message = e.getLocalizedMessage();
    }
    else if( e instanceof WebServiceException ) {
      // A web service error gets a dialog only when it wraps an IOException; other exception types
      // are just printed.
      if( e.getCause() instanceof IOException ) {
        message = e.getLocalizedMessage(); 
      }
    }
    
    if( message != null ) {
      final String message0 = message;
      // The dialog is queued on the Swing event thread, so this method can be called from worker
      // threads.
      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run()
        {
          JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), message0, "Ошибка", JOptionPane.ERROR_MESSAGE );
        }
      });
    }
    
    // The stack trace is printed in every case, with or without a dialog.
    e.printStackTrace();
  }
  
  /**
   * Добавляет в исходящие сообщения заголовок авторизации и показывает
   * сообщения сервера из входящих ответов.
   */
  class ServiceAuthenticationSOAPHandler implements SOAPHandler<SOAPMessageContext>
  {
    /**
     * Used only to print its WSDL location when an outbound message is logged.
     */
    private final Service service;
    ServiceAuthenticationSOAPHandler( Service service )
    {
      this.service = service;
    }

    @Override
    public Set<QName> getHeaders() {
      // No header names are declared as understood.
      return null;
    }

    @Override
    public void close( MessageContext context ) {
    }

    @Override
    public boolean handleFault( SOAPMessageContext context ) {
      // Faults pass on unchanged.
      return true;
    }

    @Override
    public boolean handleMessage( SOAPMessageContext context )
    {
      try {
        // Outbound messages are logged and given the auth header; inbound ones are logged and
        // their server messages are shown.
        boolean outbound = ( Boolean )context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY );

        if( outbound ) {
          System.err.println( service.getWSDLDocumentLocation() + " -> " + context.get( MessageContext.WSDL_SERVICE ) );
          
          context.getMessage().writeTo( System.err );
          
          System.err.println();
          
          // Credentials are read from the DB info that is active when the message is sent.
          DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
          
          SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
          SOAPHeader sh = se.getHeader();
          if( sh == null ) {
            sh = se.addHeader();
          }
          
          SOAPFactory soapFactory = SOAPFactory.newInstance();
          // The auth element carries the login and password as the user and pswd attributes. It is
          // added to the existing SOAP header, or to a new one when the envelope has none.
          SOAPElement auth = soapFactory.createElement( "auth", "", "http://ws.base.kernel.bgbilling.seltevo.ru/" );
          auth.setAttribute( "user", dbInfo.getDbServerLogin() );
          auth.setAttribute( "pswd", dbInfo.getDbServerPassword() );
          sh.addChildElement( auth );
        }
        else {
          context.getMessage().writeTo( System.err );
          System.err.println();
          System.err.println();
          
          // Values of the error and message HTTP response headers are each shown in their own
          // dialog, errors first.
          Map<?, ?> map = (Map<?, ?>)context.get( MessageContext.HTTP_RESPONSE_HEADERS );
          Object message = map.get( "bgbilling-error" );
          if( message != null ) {
            for( Object m : (List<?>)message ) {
              JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), String.valueOf(m), "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
          }
          message = map.get( "bgbilling-message" );
          if( message != null ) {
            for( Object m : (List<?>)message ) {
              JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), String.valueOf(m), "Сообщение", JOptionPane.INFORMATION_MESSAGE);
            }
          }
          
          SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
          SOAPHeader sh = se.getHeader();
          if( sh == null ) {
            // A response without a SOAP header has nothing more to show.
            return true;
          }
          
          NodeList nodes = sh.getChildNodes();
          int size = nodes.getLength();
          
          for( int i = 0; i < size; ++i ) {
            Node node = nodes.item( i );
            if( node.getNodeType() == Node.ELEMENT_NODE ) {
              // Each element child of the header named message is shown in an information dialog;
              // other children are ignored.
              if( "message".equals( node.getNodeName() ) ) {
                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), String.valueOf( node.getTextContent() ), "Сообщение", JOptionPane.INFORMATION_MESSAGE );
              }
            }
          }
        }
        
      }
      catch( SOAPException e ) {
        // Failures while logging or editing a message are printed, and the message still goes on
        // because true is returned.
        e.printStackTrace();
      }
      catch( IOException e ) {
        e.printStackTrace();
      }
      
      return true;
    }
  }

  /**
   * Получение каталога.
   * @param <K>
   * @param clazz класс записи
   * @param ws класс веб сервиса
   * @param mid идентификатор модуля
   */
  public <K extends IdTitle> Directory<K> getDirectory( Class<K> clazz, Class<? extends AbstractWSDirectory<K>> ws, int mid )
  {
    try {
      // The last argument is passed as 0L. A BGException from the factory goes to
      // processException, which shows it, and null is returned.
      return ClientDirectoryFactory.newDirectory( this, clazz, ws, mid, 0L );
    }
    catch( BGException e ) {
      processException( e );
      return null;
    }
  }

  /**
   * Получение каталога.
   * @param <K>
   * @param clazz класс записи
   * @param ws класс веб сервиса
   */
  public <K extends IdTitle> Directory<K> getDirectory( Class<K> clazz, Class<? extends AbstractWSDirectory<K>> ws )
  {
    // Uses this context's own mid.
    return getDirectory( clazz, ws, mid );
  }

  public int getObjectId()
  {
    return objectId;
  }
}
