package lip6.ls3.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * the generic <code>Message</code> exchanged by nodes.
 * <p>
 * Nodes exchange instances of this class or of a subclass to represent their
 * messages. To be exchanged, message objects must also define their size on the
 * wire in bytes in order to be correctly accounted for. A message built without
 * a size has a size of 0.
 * 
 */
public class Message implements Serializable {

	/**
	 * the top priority value.
	 */
	static byte HIGHEST_PRIORITY = 0;

	/**
	 * the lowest priority value.
	 */
	static byte LOWEST_PRIORITY = 25;

	/**
	 * the default priority for messages.
	 */
	static byte DEFAULT_PRIORITY = HIGHEST_PRIORITY;

	/**
	 * the buffer used to serialize objects when computing their size.
	 */
	private static ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

	/**
	 * the size of the message on the wire in bytes.
	 */
	private int size;

	/**
	 * the priority of the message; a lower value means a higher priority.
	 */
	private byte priority;

	/**
	 * the header of the message, if any.
	 */
	private Header header;

	/**
	 * builds a message whose size is 0 and whose priority is the default value.
	 */
	public Message() {
		// The size is 0, there is no header, and the priority is DEFAULT_PRIORITY, which is the
		// highest.
		this(0, DEFAULT_PRIORITY, null);
	}

	/**
	 * builds a message with a defined size and default priority.
	 * 
	 * @param size the size of the message on the wire in bytes
	 */
	public Message(int size) {
		this(size, DEFAULT_PRIORITY, null);
	}

	/**
	 * builds a message with a defined size and priority.
	 * 
	 * @param size the size of the message on the wire in bytes
	 * @param priority the message priority
	 */
	public Message(int size, byte priority) {
		this(size, priority, null);
	}

	/**
	 * builds a message with a defined size and header.
	 * 
	 * @param size the size of the message on the wire in bytes
	 * @param header the message header if any
	 */
	public Message(int size, Header header) {
		this(size, DEFAULT_PRIORITY, header);
	}

	/**
	 * builds a message with a defined size, priority and header.
	 * 
	 * @param size the size of the message on the wire in bytes
	 * @param pri the message priority
	 * @param header the message header if any
	 * @exception RuntimeException if the priority is out of range
	 */
	public Message(int size, byte pri, Header header) {
		// Priorities run from 0 to 25 inclusive; anything outside throws. The size is stored
		// unchecked.
		if (pri < HIGHEST_PRIORITY || pri > LOWEST_PRIORITY)
			throw new RuntimeException(
					"illegal message priority value: " + pri);
		this.size = size;
		this.priority = pri;
		this.header = header;
	}

	/**
	 * returns a string describing the type of the message.
	 * 
	 * @return the type of the message
	 */
	public String getType() {
		return "generic message";
	}

	/**
	 * changes the size of the message on the wire.
	 * 
	 * @param size the size of the message on the wire in bytes
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * returns the size of the message on the wire.
	 * 
	 * @return the size of the message on the wire in bytes
	 */
	public int getSize() {
		return size;
	}

	/**
	 * changes the priority of the message.
	 * 
	 * @param pri the priority of the message
	 * @exception RuntimeException if the priority is out of range
	 */
	public void setPriority(byte pri) {
		// This is the same range check as in the constructor, so a priority outside 0 to 25 is
		// never stored.
		if (pri < HIGHEST_PRIORITY || pri > LOWEST_PRIORITY)
			throw new RuntimeException(
					"illegal message priority value: " + pri);
		this.priority = pri;
	}

	/**
	 * returns the priority of this message.
	 * <p>
	 * A lower value means a higher priority: 0 is the highest priority, 25 the
	 * lowest, and <code>DEFAULT_PRIORITY</code> is the highest priority.
	 * 
	 * @return the priority of the message
	 */
	public byte getPriority() {
		return priority;
	}

	/**
	 * changes the header of the message.
	 * 
	 * @param header the message header if any
	 */
	public void setHeader(Header header) {
		this.header = header;
	}

	/**
	 * returns the header of this message.
	 * 
	 * @return the message header or null
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * returns a string describing this message.
	 * 
	 * @return a string descibing this message
	 */
	public String toString() {
		// Unsized messages leave the byte count out of their description.
		if (size == 0)
			return "Message[" + header + "]";
		return "Message[" + header + ", " + size + " B]";
	}

	/**
	 * computes the size of a serializable object instance.
	 * 
	 * @param object the object whose data size to compute in bytes
	 * @return the size of serialzed data in bytes
	 */
	public static int computeSize(Object object) {
		// byteArray is one shared static buffer. The class lock keeps concurrent callers from
		// mixing their bytes.
		synchronized (Message.class) {
			try {
				// The reset makes the count cover only this object.
				byteArray.reset();
				// The count includes the stream header and class descriptors, not just the field
				// data.
				ObjectOutputStream oos = new ObjectOutputStream(byteArray);
				oos.writeObject(object);
				// Closing flushes buffered bytes, so size() sees the whole stream.
				oos.close();
				return byteArray.size();
			} catch (IOException e) {
				// A serialization failure, such as a non-serializable field, is rethrown
				// unchecked.
				throw new RuntimeException(object + ": serialization error - " + e);
			}
		}
	}

}
