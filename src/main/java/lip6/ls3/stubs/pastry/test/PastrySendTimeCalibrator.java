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
 * Pastry send time calibrator.
 * 
 */
public final class PastrySendTimeCalibrator {

	/**
	 * The local node and the bootstrap address share this port, so all participating hosts must
	 * listen on it.
	 */
	private static final int port = 7777;
	public static final int protocol = DistPastryNodeFactory.PROTOCOL_SOCKET;

	/** reference to Pastry factory */
	private PastryNodeFactory nodeFactory;

	/** reference to bootstrap address */
	private NodeHandle bootstrapHandle;

	/** the vector of pastry applications */
	private Vector<PastryApplication> applClients;

	/**
	 * Constructor
	 */
	public PastrySendTimeCalibrator() {
		// Node ids come from IPNodeIdFactory, using the same port as the socket protocol.
		this.nodeFactory = DistPastryNodeFactory.getFactory(
				new IPNodeIdFactory(port), protocol, port);
		this.applClients = new Vector<PastryApplication>();
	}

	/**
	 * This methods gets the local bootstrap node address.
	 * 
	 * @param bootstrapHost
	 *            the bootstrap node address.
	 * @return the local node handle.
	 */
	protected NodeHandle getBootstrap(String bootstrapHost) {
		// Cached after the first call, so later arguments have no effect and main's repeated calls
		// reuse the startup handle.
		if (bootstrapHandle != null) {
			return bootstrapHandle;
		}

		InetSocketAddress addr = null;

		if (bootstrapHost != null) {
			addr = new InetSocketAddress(bootstrapHost, port);
		} else {
			// Without a host, the local host name is used. If it cannot be resolved, addr stays
			// null and is handed to the factory anyway.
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
	 * Creates a new node with a test application client on it.
	 * 
	 * @param bootstrapHost
	 *            address of bootstrap node
	 * @return PastryNode
	 */
	public PastryNode makePastryNode(String bootstrapHost) {
		// construct new node
		PastryNode node = nodeFactory.newNode(getBootstrap(bootstrapHost));

		// construct a new test application client on the pastry node
		PastryApplication appl = new PastryApplication(node);
		// Clients are kept in creation order, so getClient(0) is the first node built.
		applClients.addElement(appl);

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
				// isReady is rechecked after each wait because wakeups can occur without a state
				// change. Failures are logged and waiting continues.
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
	public PastryApplication getClient(int nodeNum) {
		return applClients.elementAt(nodeNum);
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
		// Only 0, 4 or 5 arguments are accepted. With none, the process only joins and echoes
		// messages.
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

		PastrySendTimeCalibrator calibrator = new PastrySendTimeCalibrator();

		if (size == 5) {
			bootaddr = args[4];
		}

		PastryNode node = calibrator.makePastryNode(bootaddr);

		waitUntilReady(node);

		if (size != 0) {

			// Sizes go from min to max inclusive in steps of incr, for example 10 10 30 gives 10,
			// 20 and 30, one completed round each.
			for (int i = min; i <= max; i += incr) {
				PastryApplication client = calibrator.getClient(0);
				// Targets the bootstrap node's id, so the message travels between this node and
				// the bootstrap.
				client.sendMessage(calibrator.getBootstrap(bootaddr).getNodeId(), times, i);
				client.waitCompleted();
			}
		}
	}
}
