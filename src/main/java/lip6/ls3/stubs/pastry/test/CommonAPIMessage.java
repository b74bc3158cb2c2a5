package lip6.ls3.stubs.pastry.test;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;

/**
 * Implements a message that is exchanged between the benchmark nodes.
 *
 */
final class CommonAPIMessage implements Message {

	private NodeHandle source;
	private Id destination;
	private int times;
	/**
	 * The body only gives the message its size. Its content is one byte repeated.
	 */
	private byte[] body;

	/**
	 * Creates a message.
	 * @param source the source.
	 * @param destination the destination.
	 * @param times the number of times to go back and forth.
	 * @param size the size of the body of the message.
	 */
	public CommonAPIMessage(NodeHandle source, Id destination, int times, int size) {
		this.source = source;
		this.destination = destination;
		this.times = times;
		// size must be non-negative or array creation throws. A size of 0 gives an empty body, and
		// updateBody then does nothing.
		this.body = new byte[size];

		updateBody();
	}

	/**
	 * Gets the priority.
	 * @return the priority.
	 */
	public int getPriority() {
		// The same fixed priority is used for every message of this type.
		return 15;
	}

	/**
	 * Gets the source of the message.
	 * @return the source.
	 */
	public NodeHandle getSource() {
		return source;
	}

	/**
	 * Sets the source of the message.
	 * @param source the source.
	 */
	public void setSource(NodeHandle source) {
		this.source = source;
	}

	/**
	 * Gets the destination of the message.
	 * @return the destination.
	 */
	public Id getDestination() {
		return destination;
	}

	/**
	 * Sets the destination of the message.
	 * @param destination the destination.
	 */
	public void setDestination(Id destination) {
		this.destination = destination;
	}

	/**
	 * Gets the number of times to go back and forth.
	 * @return the number of times.
	 */
	public int getTimes() {
		return times;
	}

	/**
	 * Sets the number of times to go back and forth.
	 * @param times the number of times.
	 */
	public void setTimes(int times) {
		this.times = times;
	}


	/**
	 * Gets the body of the message.
	 * @return the body.
	 */
	public byte[] getBody() {
		// Returns the array itself, so changes made by a caller alter the message.
		return body;
	}

	/**
	 * Updates the content of the body of the message.
	 */
	public void updateBody() {
		for (int i = 0; i < body.length; i++) {
			if (i == 0) {
				// Only the low 8 bits of the clock are kept. With size 3, all three bytes hold
				// that same value.
				body[i] = (byte) (System.currentTimeMillis());
			} else {
				body[i] = body[i-1];
			}
		}
	}
}
