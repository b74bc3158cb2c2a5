package lip6.ls3.stubs.pastry.test;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.client.PastryAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.routing.SendOptions;
import rice.pastry.security.Credentials;
import rice.pastry.security.PermissiveCredentials;

/**
 * Pastry Application used by the send time calibrator.
 * 
 */
final class PastryApplication extends PastryAppl {

	/** address at which client recieves Messages */
	private static Address address = new ReceiverAddress();

	/** route options */
	private static SendOptions sendOptions = new SendOptions();
	/** does not require authentication */
	private static Credentials credentials = new PermissiveCredentials();
	/**
	 * These fields hold the state of the current round and are shared by sendMessage and
	 * messageForAppl.
	 */
	private int total;
	private long start;
	private volatile boolean completed;

	/** private class used for computing receiver address */
	private static class ReceiverAddress implements Address {
		// all receiver addresses share the same hash code
		public int hashCode() {
			// A constant hash agrees with equals, which treats every ReceiverAddress as the same
			// address.
			return 537205093;
		}

		public boolean equals(Object obj) {
			// Equality by type alone means every instance's address matches, so messages reach
			// this application on any node.
			return (obj instanceof ReceiverAddress);
		}

		public String toString() {
			return "[MessageReceiver]";
		}
	}

	/**
	 * Constructor
	 * 
	 * @param pn
	 *            PastryNode
	 */
	public PastryApplication(PastryNode pn) {
		super(pn);
	}
	
	/**
	 * Returns application address used to distinguish mesages
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * Returns credentials
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * enroute
	 * 
	 * @param msg
	 *            Message
	 * @param target
	 *            Id
	 * @param nextHop
	 *            NodeId
	 * @param opt
	 *            SendOptions
	 */
	public boolean enrouteMessage(Message msg, Id target, NodeId nextHop,
			SendOptions opt) {
		// Returning true lets every message continue along its route unchanged.
		return true;
	}

	/**
	 * Called to notify app that its been added to pastry and its pastry's
	 * turn...
	 */
	public void notifyReady() {
		System.out.println(this + ": node " + getNodeId() + " is ready");
	}

	/**
	 * leaf set changes
	 * 
	 * @param nh
	 *            NodeHandle
	 */
	public void leafSetChange(NodeHandle nh, boolean added) {
	}

	/**
	 * route set changes
	 * 
	 * @param nh
	 *            NodeHandle
	 */
	public void routeSetChange(NodeHandle nh, boolean added) {
	}

	/**
	 * Sends a message.
	 * 
	 * @param id
	 *            destination
	 * @param total
	 *            the number of times to go back and forth.
	 * @param size
	 *            the size of the body of the message.
	 */
	public void sendMessage(Id id, int total, int size) {
		// An odd count gets one more leg, so that the last leg ends back at this node.
		total += total % 2;
		this.total = total;
		// Reset before each round so that waitCompleted waits for this round's final leg.
		completed = false;
		
		System.out.println("[Calibrator] - sending " + total
				+ " messages of size " + size + " to " + id);

		// The message is addressed to the application, and the local node id is the point to
		// return to.
		PastryMessage msg = new PastryMessage(address, getNodeId(), total, size);

		start = System.currentTimeMillis();
		routeMsg(id, msg, credentials, sendOptions);
	}

	/**
	 * Process messages addressed to application.
	 * 
	 * @param message
	 *            Message
	 */
	public void messageForAppl(Message message) {

		if ((message == null) || (!(message instanceof PastryMessage))) {
			System.err.println("Unknown message received");
			return;
		}

		PastryMessage pm = (PastryMessage) message;

		int bytes = pm.getBody().length;

		Id source = pm.getSource();
		int times = pm.getTimes();

		long stop = System.currentTimeMillis();
		// times counts the remaining legs, including this one. With total 2, the receiver sends
		// back 1 and the sender ends the round using its own start.
		if (times == 1) {
			// we are done
			String s = "[Calibrator] - ";
			s += "return trip time ";
			s += "[" + bytes + "b]: ";
			s += (stop - start) + "ms ";
			s += "/ " + total;
			System.out.println(s);
			completed = true;
		} else {
			// we go!
			pm.setTimes(times - 1);
			// This node becomes the point that the next receiver routes back to.
			pm.setSource(getNodeId());

			routeMsg(source, pm, credentials, sendOptions);
		}
	}

	/**
	 * Waits until the completed flag is set.
	 */
	public void waitCompleted() {
		// Polls every 500 ms and ignores interruptions.
		while (completed == false) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}

}
