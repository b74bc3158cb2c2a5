package lip6.ls3.stubs.pastry.test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.standard.IPNodeIdFactory;

/**
 * Pastry send time calibrator on top of the CommonAPI.
 * 
 */
public final class CommonAPISendTimeCalibrator {

	/**
	 * The same port serves both the local node and the bootstrap address, so every participating
	 * host must use it.
	 */
	private static final int port = 7777;
	public static final int protocol = DistPastryNodeFactory.PROTOCOL_SOCKET;

	/** reference to Pastry factory */
	private PastryNodeFactory nodeFactory;

	/** reference to bootstrap address */
	private NodeHandle bootstrapHandle;

	/** the vector of test applications */
	private Vector<CommonAPIApplication> testApplications;

	/**
	 * Constructor
	 */
	public CommonAPISendTimeCalibrator() {
		this.nodeFactory = DistPastryNodeFactory.getFactory(
				new IPNodeIdFactory(port), protocol, port);
		this.testApplications = new Vector<CommonAPIApplication>();
	}

	/**
	 * This methods gets the local bootstrap node address.
	 * 
	 * @param bootstrapHost
	 *            the bootstrap node address.
	 * @return the local node handle.
	 */
	protected NodeHandle getBootstrap(String bootstrapHost) {
		// The handle is cached after the first call, so later arguments are ignored. main's null
		// in the loop still yields the handle resolved at startup.
		if (bootstrapHandle != null) {
			return bootstrapHandle;
		}

		InetSocketAddress addr = null;

		if (bootstrapHost != null) {
			addr = new InetSocketAddress(bootstrapHost, port);
		} else {
			// A null host means the local host is the bootstrap. If the lookup fails, addr stays
			// null and is still passed to the factory.
			try {
				addr = new InetSocketAddress(InetAddress.getLocalHost()
						.getHostName(), port);
			} catch (UnknownHostException e) {
				System.out.println(e);
			}
		}

		bootstrapHandle = ((DistPastryNodeFactory) nodeFactory).getNodeHandle(addr);
		return bootstrapHandle;
	}

	/**
	 * Creates a new node with a test application on it.
	 * 
	 * @param bootstrapHost
	 *            address of bootstrap node
	 * @return PastryNode
	 */
	public PastryNode makePastryNode(String bootstrapHost) {
		// construct new node
		PastryNode node = nodeFactory.newNode(getBootstrap(bootstrapHost));

		// The application registers itself in its constructor. Vector order follows creation, so
		// index 0 is the first node made.
		CommonAPIApplication appl = new CommonAPIApplication(node);
		testApplications.addElement(appl);
		return node;
	}

	/**
	 * This blocks until the given node is ready.
	 * 
	 * @param node
	 *            a pastry node
	 */
	public static void waitUntilReady(PastryNode node) {
		// wait till node is ready
		synchronized (node) {
			// while there is no leaf set
			while (!node.isReady()) {
				// The loop rechecks isReady because wait can return without a notification. A
				// failed wait is logged and waiting resumes.
				try {
					node.wait();
				} catch (Exception e) {
					System.err.println("wait(): " + e);
				}
			}
		}

		System.out.println("Node " + node.getId() + " is ready");
	}

	/**
	 * Gets the application of a given node.
	 * 
	 * @param nodeNum
	 *            index of the node.
	 * @return the application.
	 */
	public CommonAPIApplication getClient(int nodeNum) {
		return testApplications.elementAt(nodeNum);
	}

	/**
	 * Main of the calibrator
	 * 
	 * @param args
	 *            arguments
	 */
	public static void main(String[] args) {
		String bootaddr = null;

		int size = args.length;
		// Only 0, 4 or 5 arguments are accepted. With none, the node just joins and answers
		// incoming messages.
		if ((size != 0) && (size != 4) && (size != 5)) {
			System.out.println("usage: sperf | sperf min incr max times [boot]");
			System.exit(1);
		}

		int min = 0;
		int incr = 0;
		int max = 0;
		int times = 0;

		if (size >= 4) {
			min = Integer.parseInt(args[0]);
			incr = Integer.parseInt(args[1]);
			max = Integer.parseInt(args[2]);
			times = Integer.parseInt(args[3]);
		}

		CommonAPISendTimeCalibrator calibrator = new CommonAPISendTimeCalibrator();

		if (size == 5) {
			bootaddr = args[4];
		}

		PastryNode node = calibrator.makePastryNode(bootaddr);

		waitUntilReady(node);

		if (size != 0) {

			// Sizes run from min to max inclusive. For example, 0 100 300 gives 0, 100, 200 and
			// 300, and each round finishes before the next starts.
			for (int i = min; i <= max; i += incr) {
				CommonAPIApplication client = calibrator.getClient(0);
				// Messages target the bootstrap node's id, so they bounce between this node and
				// the bootstrap.
				client.sendInitialMessage(calibrator.getBootstrap(null).getNodeId(), times, i);
				client.waitCompleted();
			}
		}
	}
}
