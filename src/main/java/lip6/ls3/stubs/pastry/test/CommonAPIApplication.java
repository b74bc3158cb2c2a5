package lip6.ls3.stubs.pastry.test;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.RouteMessage;

/**
 * Implements a simple application on top of the CommonAPI.
 *
 */
final class CommonAPIApplication implements Application {

	/**
	 * Obtained by registering this application with the node; all routing and the local handle go
	 * through it.
	 */
	private Endpoint endpoint;
	private NodeHandle local;
	private int total;
	private long start;
	private volatile boolean completed;

	/**
	 * Upcall to the application invoked at an intermediate node on the route of
	 * the message.
	 * 
	 * @param message
	 *            the message.
	 * @return true if the message must be forwarded, false otherwise.
	 */
	public boolean forward(RouteMessage message) {
		// we forward all messages
		return true;
	}

	/**
	 * Upcall to the application invoked when the message has been delivered to
	 * its destination.
	 * 
	 * @param id
	 *            the destination of the message.
	 * @param message
	 *            the message.
	 */
	public void deliver(Id id, Message message) {
		// route back the message
		sendBackMessage(message);
	}

	/**
	 * Upcall to the application invoked when a node joins or leaves.
	 * 
	 * @param handle
	 *            the node handle.
	 * @param joined
	 *            true if the node joined, false if the node left.
	 */
	public void update(NodeHandle handle, boolean joined) {
		// ignore
	}

	/**
	 * Registers the application into the endpoint.
	 * 
	 * @param node
	 *            the local node.
	 */
	public CommonAPIApplication(Node node) {
		endpoint = node.registerApplication(this, "TestApplication");
		local = endpoint.getLocalNodeHandle();
	}

	/**
	 * Sends an initial message.
	 * 
	 * @param id
	 *            the destination of the message.
	 * @param total
	 *            the number of times to go back and forth.
	 * @param size
	 *            the size of the body of the message.
	 */
	public void sendInitialMessage(Id id, int total, int size) {
		// An odd count gets one more leg, so that the last leg ends back at this node.
		total += total % 2;
		this.total = total;
		// Reset before each round so that waitCompleted blocks until this round's final leg
		// arrives.
		this.completed = false;

		System.out.println("[Calibrator] - sending " + total
				+ " messages of size " + size + " to " + id);

		CommonAPIMessage message = new CommonAPIMessage(local, id, total, size);

		// route the message
		start = System.currentTimeMillis();
		// A null hint lets the overlay route by the key alone.
		endpoint.route(id, message, null);
	}

	/**
	 * Sends back the message.
	 * 
	 * @param message
	 *            the message.
	 */
	public void sendBackMessage(Message message) {
		if ((message == null) || (!(message instanceof CommonAPIMessage))) {
			System.err.println("Unknown message received");
			return;
		}

		CommonAPIMessage pm = (CommonAPIMessage) message;
		
		// The size is read from the received payload, so the report shows what actually travelled.
		int bytes = pm.getBody().length;

		NodeHandle source = pm.getSource();
		int times = pm.getTimes();

		long stop = System.currentTimeMillis();
		// times counts the legs left, including this one. With total 4 the legs carry 4, 3, 2 and
		// 1, and the last one arrives back at the sender, whose start is the one used.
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
			// Source and destination are swapped so that the next receiver routes back to this
			// node.
			pm.setSource(local);
			pm.setDestination(source.getId());
			// Passing the source handle as the hint points the first hop directly at it.
			endpoint.route(source.getId(), pm, source);
		}
	}

	/**
	 * Waits until the completed flag is set.
	 */
	public void waitCompleted() {
		// Polls every 500 ms. Any interruption is ignored and the wait continues.
		while (completed == false) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}
}
