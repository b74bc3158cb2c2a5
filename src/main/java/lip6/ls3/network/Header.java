package lip6.ls3.network;

import java.io.Serializable;

/**
 * the message header.
 * <p>
 * Instances of this class are typically used as part of the contents of any
 * message exchanged by nodes and point to network generated information such as
 * the identity of the emitter.
 * 
 */
public class Header implements Serializable {

	/**
	 * the emitter of the message.
	 */
	private Node emitter;

	/**
	 * the emitter's sequence number of the message.
	 */
	private long sequence;

	/**
	 * builds a header whose field are set to undefined values.
	 */
	public Header() {
	}

	/**
	 * builds a header with a defined emitter.
	 * 
	 * @param emitter the node that emitted the message
	 */
	public Header(Node emitter) {
		// The sequence keeps its default of 0.
		this.emitter = emitter;
	}

	/**
	 * builds a header with a defined emitter and sequence.
	 * 
	 * @param emitter the node that emitted the message
	 * @param sequence the sequence number associated to the emitter
	 */
	public Header(Node emitter, long sequence) {
		this.emitter = emitter;
		// The sequence is stored as given and never checked against earlier values.
		this.sequence = sequence;
	}

	/**
	 * copies a header.
	 * 
	 * @param header the header to copy
	 */
	public Header(Header header) {
		// The copy shares the same Node reference with the source header.
		this.emitter = header.emitter;
		this.sequence = header.sequence;
	}

	/**
	 * changes the emitter of the message.
	 * 
	 * @param emitter the emitting node
	 */
	public void setEmitter(Node emitter) {
		this.emitter = emitter;
	}

	/**
	 * changes the sequence number of the message.
	 * 
	 * @param sequence the sequence number
	 */
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	/**
	 * returns the emitter of the message.
	 * 
	 * @return an emitting node
	 */
	public Node getEmitter() {
		return emitter;
	}

	/**
	 * returns the sequence number of the header.
	 * 
	 * @return a sequence number for the header's emitter
	 */
	public long getSequence() {
		return sequence;
	}

	/**
	 * returns a string describing this header.
	 *
	 * @return a string describing this header
	 */
	public String toString() {
		// A header built with no arguments prints as "null:0".
		return emitter + ":" + sequence;
	}

}
