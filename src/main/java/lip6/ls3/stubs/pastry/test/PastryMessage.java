package lip6.ls3.stubs.pastry.test;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 * Pastry Message exchanged by the send time calibrator.
 * 
 */
final class PastryMessage extends Message {

	private NodeId source;
	private int times;
	private byte[] body;

	/**
	 * Constructor
	 * 
	 * @param dest
	 *            destination address
	 * @param s
	 *            source id
	 * @param t
	 *            the number of times to go back and forth
	 * @param size
	 *            the size of the body
	 */
	public PastryMessage(Address dest, NodeId s, int t, int size) {
		// dest selects the receiving application. The node to route to is given separately to
		// routeMsg.
		super(dest);
		times = t;
		source = s;
		// size must be non-negative, and 0 leaves an empty body.
		body = new byte[size];

		updateBody();
	}

	/**
	 * @return data
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * The NodeId is returned as an Id, the type that routeMsg takes as its target.
	 */
	public Id getSource() {
		return source;
	}

	/**
	 * Gets the number of times to go back and forth.
	 * 
	 * @return the number of times.
	 */
	public int getTimes() {
		return times;
	}

	/**
	 * Sets the source of the message.
	 * 
	 * @param source
	 *            the source.
	 */
	public void setSource(NodeId source) {
		this.source = source;
	}

	/**
	 * Sets the number of times to go back and forth.
	 * 
	 * @param times
	 *            the number of times.
	 */
	public void setTimes(int times) {
		this.times = times;
	}

	/**
	 * Updates the content of the body of the message.
	 */
	public void updateBody() {
		for (int i = 0; i < body.length; i++) {
			if (i == 0) {
				// Every byte equals the low 8 bits of the clock at construction time.
				body[i] = (byte) (System.currentTimeMillis());
			} else {
				body[i] = body[i-1];
			}
		}
	}
}
