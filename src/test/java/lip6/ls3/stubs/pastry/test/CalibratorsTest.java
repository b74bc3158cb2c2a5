/*
 * Runs each calibrator as a separate process and polls its output file, then builds two socket
 * Pastry nodes inside this JVM and drives PastryApplication and CommonAPIApplication between them.
 * runUntilDone returns whatever output exists once the 30 b line appears or time runs out, and the
 * process is always destroyed and waited for. The socket test joins the second node through the
 * first, waits for it to be ready, and then times out each exchange after 20 s.
 */
package lip6.ls3.stubs.pastry.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lip6.ls3.Program;
import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.standard.IPNodeIdFactory;

/**
 * The send-time calibrators: each as its README command runs it on one host, and two socket nodes
 * of this machine routing the calibrator's messages between them over TCP.
 */
class CalibratorsTest {

	@TempDir
	File dir;

	private String runUntilDone(String calibrator) throws Exception {
		// With these arguments, the output is expected to hold one line for each of 10, 20 and 30
		// b, each ending in / 4.
		Process process = Program.start(dir, Map.of(), "lip6.ls3.stubs.pastry.test." + calibrator,
				"10", "10", "30", "4");
		try {
			String out = "";
			// This polls 300 times at 100 ms, up to 30 s. If the 30 b line never appears the
			// partial output is returned, and the assertions then fail showing it.
			for (int i = 0; i < 300 && !out.contains("[30b]"); i++) {
				Thread.sleep(100);
				out = Program.read(dir, "out");
			}
			return out;
		} finally {
			process.destroy();
			// waitFor ensures this calibrator has ended before the next one starts in the same
			// directory.
			process.waitFor();
		}
	}

	@Test
	void calibratorsPrintAReturnTripPerSize() throws Exception {
		for (String calibrator : new String[] { "PastrySendTimeCalibrator", "CommonAPISendTimeCalibrator" }) {
			String out = runUntilDone(calibrator);
			assertTrue(out.matches("(?s)Node <0x\\w+\\.\\.> is ready\n.*"), out);
			for (int size = 10; size <= 30; size += 10)
				assertTrue(out.matches("(?s).*\\[Calibrator\\] - return trip time \\[" + size + "b\\]: \\d+ms / 4\n.*"),
						out);
			// With two arguments the calibrator prints its usage on standard output and exits with
			// 1.
			Program wrong = Program.run(dir, "lip6.ls3.stubs.pastry.test." + calibrator, "1", "2");
			assertEquals(1, wrong.exit);
			assertTrue(wrong.out.startsWith("usage: "));
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed on return so that a
		// node can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void twoSocketNodesJoinAndRouteMessagesBetweenThem() throws Exception {
		int firstPort = freePort(), secondPort = freePort();
		InetSocketAddress first = new InetSocketAddress(InetAddress.getLocalHost(), firstPort);
		DistPastryNodeFactory firstFactory = DistPastryNodeFactory.getFactory(
				new IPNodeIdFactory(firstPort), DistPastryNodeFactory.PROTOCOL_SOCKET, firstPort);
		// Before the first node exists, nothing answers at its address, so no handle is returned.
		assertNull(firstFactory.getNodeHandle(first));
		PastryNode firstNode = firstFactory.newNode(null);
		PastryApplication firstApplication = new PastryApplication(firstNode);

		DistPastryNodeFactory secondFactory = DistPastryNodeFactory.getFactory(
				new IPNodeIdFactory(secondPort), DistPastryNodeFactory.PROTOCOL_SOCKET, secondPort);
		// The second factory looks up the first node at its address and uses the returned handle
		// as its bootstrap.
		NodeHandle bootstrap = secondFactory.getNodeHandle(first);
		assertNotNull(bootstrap);
		assertEquals(firstNode.getNodeId(), bootstrap.getNodeId());
		PastryNode secondNode = secondFactory.newNode(bootstrap);
		PastryApplication secondApplication = new PastryApplication(secondNode);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> PastrySendTimeCalibrator.waitUntilReady(secondNode));
		assertNotEquals(firstNode.getNodeId(), secondNode.getNodeId());
		// With only two nodes, leaf-set entry 1 of the first node must be the second node.
		assertEquals(secondNode.getNodeId(), firstNode.getLeafSet().get(1).getNodeId());

		// the first leg reaches the first node, which alone answers for its id, the second comes back
		secondApplication.sendMessage(firstNode.getNodeId(), 2, 100);
		assertTimeoutPreemptively(Duration.ofSeconds(20), secondApplication::waitCompleted);
		firstApplication.sendMessage(secondNode.getNodeId(), 4, 100);
		assertTimeoutPreemptively(Duration.ofSeconds(20), firstApplication::waitCompleted);
		// an odd count of legs still ends back at the sender
		secondApplication.sendMessage(firstNode.getNodeId(), 3, 100);
		assertTimeoutPreemptively(Duration.ofSeconds(20), secondApplication::waitCompleted);
		// This instance is built only for its effect on firstNode, and the test keeps no reference
		// to it.
		new CommonAPIApplication(firstNode);
		CommonAPIApplication client = new CommonAPIApplication(secondNode);
		client.sendInitialMessage(firstNode.getNodeId(), 3, 100);
		assertTimeoutPreemptively(Duration.ofSeconds(20), client::waitCompleted);
	}
}
