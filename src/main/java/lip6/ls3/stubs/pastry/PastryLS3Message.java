/*
 * Wraps a Pastry message as an LS3 network message between a sender handle and a receiver node,
 * with optional size and the Pastry priority. Before delivery it decides whether to deep-copy the
 * message through a Java serialization round trip. configuration.serializedMessages picks the
 * policy: ALL copies every message, CRITICAL copies only what the tables, the PAST direction rules
 * and the per-address descriptors do not mark as safe to share, and other values copy nothing. In
 * CRITICAL mode the decision is stored in the Pastry message itself through reflected status
 * methods. getType derives a short label from the message text and caches it.
 */
package lip6.ls3.stubs.pastry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Pattern;

import lip6.ls3.kernel.History;

import rice.p2p.past.messaging.ContinuationMessage;
import rice.pastry.commonapi.PastryEndpointMessage;
import rice.pastry.messaging.Address;
import rice.pastry.routing.RouteMessage;

public final class PastryLS3Message
  extends lip6.ls3.network.Message {

  // Tag values

  static final int NONE = 0;
  /**
   * Values of configuration.serializedMessages; NONE, or any other unmatched value, disables
   * copying.
   */
  static final int CRITICAL = 1;
  static final int ALL = 2;

  // Pastry messages

  private static final String[] pastryNotCriticalMessages = { "rice.pastry.join.JoinRequest"
							      , "rice.pastry.leafset.RequestLeafSet"
							      , "rice.pastry.routing.RequestRouteRow"
							      , "lip6.ls3.stubs.pastry.LS3PingMessage"
  };
  /**
   * Filled from the class names above when the class loads; a name that cannot be loaded is simply
   * absent, and lookups match the exact class only.
   */
  private static final HashMap<Class, Boolean> pastryNotCriticalTable = new HashMap<Class, Boolean>();

  // Past messages

  static private final int REQUEST=0;
  static private final int REPLY=1;
  /**
   * Direction in which a listed PAST message may be shared: REQUEST only when it is a request,
   * REPLY only when it is a response, BOTH in either case.
   */
  static private final int BOTH=3;
 
  static private final PastMessageDescriptor[] pastNotCriticalMessages = 
    { new PastMessageDescriptor("rice.p2p.past.messaging.LookupHandlesMessage", BOTH)
      ,new PastMessageDescriptor("rice.p2p.past.messaging.FastLookupHandlesMessage", BOTH)
      ,new PastMessageDescriptor("rice.p2p.past.messaging.FetchHandleMessage", BOTH)
      ,new PastMessageDescriptor("rice.p2p.past.messaging.FetchMessage", REQUEST)
      ,new PastMessageDescriptor("rice.p2p.past.messaging.InsertMessage", REPLY)
    };
  private static final HashMap<Class, Integer> pastNotCriticalTable = new HashMap<Class, Integer>();

  // application message descriptors

  private static final HashMap<Address, MessageDescriptor> messageDescriptors = new HashMap<Address,MessageDescriptor>();

  /**
   * Splits at the first space, '(' or '['.
   */
  private final static Pattern DELIMITERS = Pattern.compile( " |\\(|\\[");

  private final static History history = History.getInstance("PastryLS3Message");
  private final static LS3PastryConfiguration configuration = LS3PastryConfiguration.getInstance();
  
  // instance data ////////////////////////////////////////////////////////////////////////////////

  private String messageType;
  
  private LS3NodeHandle messageSender;
  private LS3PastryNode messageReceiver;
  private rice.pastry.messaging.Message pastryMessage;

  /**
   * The -1 values mark "not found"; in CRITICAL mode they are replaced by the byte constants read
   * from the Pastry Message class.
   */
  private static byte UNCHECKED = -1, CHECKED = -1, SERIALIZED = -1;

  static {
    // Under CRITICAL, failing to find the status methods or constants ends the process while this
    // class loads.
    initSerializationStatusMethods();
    buildPastryMessageTable();
    buildPastMessageTable();
  }
  
  PastryLS3Message( LS3NodeHandle sender, LS3PastryNode receiver, rice.pastry.messaging.Message pastryMessage) {
    this.messageSender = sender;
    this.messageReceiver = receiver;
    this.pastryMessage = pastryMessage;
    if ( configuration.computeMessageSize)
      setSize( computeSize(pastryMessage));
    // Priority is narrowed to a byte for the network layer.
    setPriority( (byte)this.pastryMessage.getPriority());
    if ( requiresCloning( pastryMessage)) {
      SerializedObject object = new SerializedObject( pastryMessage);
      // Ping messages still go through serialization, so they must be serializable, but the
      // original object is delivered.
      if ( pastryMessage instanceof LS3PingMessage)
	// no copy
	this.pastryMessage = pastryMessage;
      else
	this.pastryMessage = (rice.pastry.messaging.Message)object.getObject();
    }
  }

  LS3NodeHandle getMessageSender() {
    return messageSender;
  }

  LS3PastryNode getMessageReceiver() {
    return messageReceiver;
  }

  rice.pastry.messaging.Message getPastryMessage() {
    return pastryMessage;
  }

  /**
   * Example: a message text "[ [PEM [LookupMessage(...) request" skips the 8-character prefix,
   * splits to "LookupMessage" and yields "LookupMessage+request"; the result is cached in
   * messageType.
   */
  public String getType() {
    if ( messageType != null)
      return messageType;
    String message = pastryMessage.toString();
    if ( message.substring(0,8).equals( "[ [PEM ["))
      // skip it
      messageType = DELIMITERS.split( message.substring( 8), 2)[0];
    else if ( message.substring(0,2).equals( "[ "))
      // skip it
      messageType = DELIMITERS.split( message.substring( 2), 2)[0];
    else
      messageType = DELIMITERS.split( message, 2)[0];
    // look for request or reply
    if ( message.indexOf( "request") != -1)
      messageType += "+request";
    else if ( message.indexOf( "reply") != -1)
      messageType += "-reply";
    return messageType;
  }

  public String toString() {
    return pastryMessage + "(" + getSize() + " B)";
  }

  // static methods ///////////////////////////////////////////////////////////////////////////////

  public static void addMessageDescriptor( Address address, MessageDescriptor descriptor) {
    // A later descriptor for the same address replaces the earlier one.
    messageDescriptors.put( address, descriptor);
  }

  // private methods //////////////////////////////////////////////////////////////////////////////

  // tells whether the message must be copied through serialization before delivery

  static private boolean requiresCloning( rice.pastry.messaging.Message message) {				       
    if ( configuration.serializedMessages == ALL)
      return true;
    if ( configuration.serializedMessages == CRITICAL) {
      // Only a message still UNCHECKED is examined; once its status is CHECKED or SERIALIZED,
      // later calls return false and it is not copied again.
      if ( getSerializationStatus( message) != UNCHECKED)
	return false;
      // Listed Pastry control messages are shared as they are.
      if ( pastryNotCriticalTable.get( message.getClass()) != null) {
	setSerializationStatus( message, CHECKED);
	return false;
      }
      // For a routed message, only its payload decides; a payload that is not an endpoint message
      // is shared.
      if ( message instanceof RouteMessage) {
	RouteMessage routeMessage = (RouteMessage)message;
	rice.pastry.messaging.Message payload = routeMessage.unwrap();
	if ( ! ( payload instanceof PastryEndpointMessage)) {
	  setSerializationStatus( message, CHECKED);
	  return false;
	}
	PastryEndpointMessage endpointMessage = (PastryEndpointMessage)payload;
	rice.p2p.commonapi.Message pastMessage = endpointMessage.getMessage();
	Address address = endpointMessage.getDestination();
	// PAST messages follow the class and direction table in pastRequiresCloning.
	if ( pastMessage instanceof ContinuationMessage) {
	  if ( ! pastRequiresCloning((ContinuationMessage)pastMessage)) {	
	    setSerializationStatus( message, CHECKED);
	    return false;
	  }
	  else {
	    setSerializationStatus( message, SERIALIZED);
	    return true;
	  }
	}
	else {
	  MessageDescriptor descriptor = messageDescriptors.get( address);
	  // Other application messages are copied unless a descriptor registered for their destination
	  // address answers false.
	  if ( descriptor == null || descriptor.requiresCloning( pastMessage)) {
	    setSerializationStatus( message, SERIALIZED);
	    return true;
	  }
	  setSerializationStatus( message, CHECKED);
	  return false;
	}
      }
      // Any other message type is copied.
      setSerializationStatus( message, SERIALIZED);
      return true;
    }
    return false;
  }

  /**
   * Copy unless the class is listed and its direction allows sharing: a FetchMessage (REQUEST) is
   * shared as a request but copied as a response, and an InsertMessage (REPLY) the other way
   * round.
   */
  private final static boolean pastRequiresCloning( ContinuationMessage message) {
    Integer value;
    return 
      ( value = pastNotCriticalTable.get(message.getClass()) ) == null ||
      ( value.intValue() !=  BOTH &&
	( ( value.intValue() ==  REPLY && ! message.isResponse() ) ||
	  ( value.intValue() ==  REQUEST && message.isResponse() )));
  }

  private static Method getSerializationStatus, setSerializationStatus;
  
  /**
   * Holds the serialized bytes so getObject can rebuild an independent deep copy.
   */
  private static class SerializedObject {

    private byte[] representation;
    
    SerializedObject( Object object) {      
      try {
	ByteArrayOutputStream byte_output = new ByteArrayOutputStream();
	ObjectOutputStream output = new ObjectOutputStream( byte_output);  
	output.writeObject( object);
	output.close();
	representation = byte_output.toByteArray();
      }
      catch( Exception e) {
	// Any write failure is rethrown unchecked, naming the object.
	throw new RuntimeException( object + " not serializable: " + e);
      }
    }
    
    /**
     * Each call deserializes a new object from the same bytes.
     */
    public Object getObject() {
      try {
	ByteArrayInputStream byte_input = new ByteArrayInputStream( representation);
	ObjectInputStream input = new ObjectInputStream( byte_input);  
	return input.readObject();
      }
      catch( Exception e) {
	throw new RuntimeException( "could not deserialize object: " + e);
      }
    }
    
    public byte[] getBytes() {
      return representation;
    }

    public int getSize() {
      return representation.length;
    }
  }

  private static void initSerializationStatusMethods() {
    if ( configuration.serializedMessages != CRITICAL)
      return;
    try {
      Class messageClass = Class.forName( "rice.pastry.messaging.Message");
      // Methods are found by name among those the Pastry Message class itself declares.
      for ( Method method : messageClass.getDeclaredMethods()) {
	if ( method.getName().equals( "getSerializationStatus"))
	  getSerializationStatus = method;
	else if ( method.getName().equals( "setSerializationStatus"))
	  setSerializationStatus = method;
      }
      if ( getSerializationStatus == null || setSerializationStatus == null)
      	throw new NoSuchMethodException( "get/setSerializationStatus");
      // The constants are public static fields, so the object passed to getByte is ignored.
      for ( Field status : messageClass.getFields()) {
	if ( status.getName().equals( "UNCHECKED"))
	  UNCHECKED = status.getByte( messageClass);
	else if ( status.getName().equals( "CHECKED"))
	  CHECKED = status.getByte( messageClass);
	else if ( status.getName().equals( "SERIALIZED"))
	  SERIALIZED = status.getByte( messageClass);
      }
      // Any constant still at -1 means it was not found.
      if ( CHECKED == -1 || UNCHECKED == -1 || SERIALIZED == -1)
	throw new NoSuchFieldException( "UNCHECKED/CHECKED/SERIALIZED");
    }
    catch( Exception e) {
      System.err.println( "PastryLS3Message: rice.pastry.messaging.Message: " + e);
      // A missing status method or constant ends the process, since CRITICAL mode cannot work
      // without them.
      System.exit(1);
    }
  }

  private static byte getSerializationStatus( rice.pastry.messaging.Message message) {
    try {
      // Any reflection failure ends the process.
      return ((Byte)getSerializationStatus.invoke( message)).byteValue();
    }
    catch( Exception e) {
      System.err.println( "PastryLS3Message: getSerializationStatus(): " + e);
      System.exit(1);
      // never reached
      return 0;
    }
  }

  private static void setSerializationStatus( rice.pastry.messaging.Message message, byte value) {
    try {
      // The reflected setter receives the byte boxed.
      setSerializationStatus.invoke( message, new Byte( value));
    }
    catch( Exception e) {
      System.err.println( "PastryLS3Message: setSerializationStatus(): " + e);
      System.exit(1);
    }
  }

  private static void buildPastryMessageTable() {
    // Unloadable names are skipped quietly, so those messages are treated as critical.
    for ( String message : pastryNotCriticalMessages) {
      try {
	Class m = Class.forName( message);
	pastryNotCriticalTable.put( m, true);
      }
      catch( Exception e) {
	// ignore
      }
    }
  }

  private static void buildPastMessageTable() {
    // Unloadable PAST class names are skipped, leaving those messages always copied.
    for ( PastMessageDescriptor descriptor : pastNotCriticalMessages) {
      try {
	Class m = Class.forName( descriptor.message);
	pastNotCriticalTable.put( m, descriptor.type);
      }
      catch( Exception e) {
	// ignore
      }
    }
  }

  /**
   * Pairs a PAST message class name with its sharing direction: REQUEST, REPLY or BOTH.
   */
  private static class PastMessageDescriptor {
    
    private String message;
    private int type;
    
    PastMessageDescriptor( String message, int type) {
      this.message = message;
      this.type = type;
    }
  }
}
