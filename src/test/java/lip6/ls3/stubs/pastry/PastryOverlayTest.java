/*
 * build() parses the options, creates NODES nodes from ids drawn by randomId, and schedules on
 * each node a RunEvent that registers the probe application and routes a Probe to a random key. It
 * then runs the engine and joins its threads. The probe's deliver records each key with the id of
 * the node where it arrived. The ordinary tests only read ids, leaf sets, routing tables and those
 * deliveries, and compare them with a brute-force search over all the ids. The last test takes a
 * node down, which changes what the others read.
 */
package lip6.ls3.stubs.pastry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.RunEvent;
import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.RouteMessage;
import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.standard.StandardRouter;

/**
 * An overlay of simulated nodes, built in the background of this test JVM and kept by leaf-set
 * maintenance every 5 s for 30 s: once all are ready, each routes a message to a random key, and
 * the tests check where they arrived and what the nodes know.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PastryOverlayTest {

	static final int NODES = 40;
	static final List<LS3PastryNode> nodes = new ArrayList<LS3PastryNode>();
	/**
	 * This map is synchronized because deliver runs on engine threads. It is keyed by target, so
	 * two equal random keys would leave fewer than NODES entries at 369.
	 */
	static final Map<Id, Id> deliveredAt = Collections.synchronizedMap(new HashMap<Id, Id>());
	/**
	 * This field is assigned in build before the factory's id supplier or any probe draws from it.
	 */
	static LS3Random random;

	static class Probe implements Message {
		public int getPriority() {
			return 1;
		}
	}

	static Id randomId() {
		byte[] bytes = new byte[Id.BYTES];
		random.nextBytes(bytes);
		return NodeId.buildNodeId(bytes);
	}

	@BeforeAll
	static void build() throws Exception {
		LS3PastryConfiguration.getInstance().parseArgs(
				new String[] { "-topol", "Sphere", "-delay", "100", "-seed", "13", "-leafm", "5", "-stop", "30" }, 1);
		random = new LS3Random();
		LS3PastryNodeFactory factory = LS3PastryNodeFactory.getInstance(
				() -> (NodeId) randomId(), NODES);
		Application probe = new Application() {
			public boolean forward(RouteMessage message) {
				return true;
			}

			public void deliver(rice.p2p.commonapi.Id key, Message message) {
				// This records the id of the node running at delivery time, which is where the
				// probe stopped.
				deliveredAt.put((Id) key, PastryLS3Node.currentLS3Node().getPastryNode().getNodeId());
			}

			public void update(NodeHandle handle, boolean joined) {
			}
		};
		Engine engine = Engine.getInstance();
		for (int i = 0; i < NODES; i++)
			nodes.add((LS3PastryNode) factory.newNode(null));
		// once every node is ready, each sends a probe to a random key
		for (LS3PastryNode node : nodes)
			engine.schedule(new RunEvent(node.getLS3Node(), 1000000000L, () -> {
				Endpoint endpoint = node.registerApplication(probe, "probe");
				endpoint.route(randomId(), new Probe(), null);
			}), factory.getInitializationPhase() + 1);
		engine.execute(true);
		// Each engine thread is given up to 60 s, well past the 30 s -stop limit.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("LS3 engine thread"))
				thread.join(60000);
	}

	/**
	 * This checks every node with a strict comparison, so on equal distances the node met first in
	 * the list wins.
	 */
	private static Id closestNode(Id key) {
		Id closest = null;
		for (LS3PastryNode node : nodes)
			if (closest == null || node.getNodeId().distance(key).compareTo(closest.distance(key)) < 0)
				closest = node.getNodeId();
		return closest;
	}

	@Test
	void routedMessagesReachTheNumericallyClosestNode() {
		for (LS3PastryNode node : nodes)
			assertTrue(node.isReady());
		assertEquals(NODES, deliveredAt.size());
		for (Map.Entry<Id, Id> delivery : deliveredAt.entrySet())
			assertEquals(closestNode(delivery.getKey()), delivery.getValue(), "key " + delivery.getKey());
	}

	@Test
	void leafSetsHoldTheClosestNodesOnEachSide() {
		for (LS3PastryNode node : nodes) {
			Id local = node.getNodeId();
			List<Id> others = new ArrayList<Id>();
			for (LS3PastryNode other : nodes)
				if (other != node)
					others.add(other.getNodeId());
			LeafSet leafSet = node.getLeafSet();
			// Half the leaf set lies on each side. For a size of 8, get(1) to get(4) must be the
			// four nearest ids clockwise and get(-1) to get(-4) the four nearest the other way.
			// get(5) must be null.
			int side = leafSet.size() / 2;
			others.sort(Comparator.comparing(local::clockwise));
			for (int i = 1; i <= side; i++)
				assertEquals(others.get(i - 1), leafSet.get(i).getNodeId(), leafSet.toString());
			// This sorts by the clockwise distance from each id to the local id, which orders them
			// counter-clockwise from the local node.
			others.sort(Comparator.comparing(id -> id.clockwise(local)));
			for (int i = 1; i <= side; i++)
				assertEquals(others.get(i - 1), leafSet.get(-i).getNodeId(), leafSet.toString());
			assertEquals(null, leafSet.get(side + 1));
		}
	}

	@Test
	void routingTableEntriesShareTheirRowPrefix() {
		for (LS3PastryNode node : nodes) {
			RoutingTable table = node.getRoutingTable();
			int entries = 0;
			for (int row = 0; row < table.numRows(); row++)
				for (int column = 0; column < table.numColumns(); column++) {
					RouteSet set = table.getRouteSet(row, column);
					// The null check skips empty cells, and entries counts every handle found.
					for (int i = 0; set != null && i < set.size(); i++, entries++) {
						Id id = set.get(i).getNodeId();
						// An entry in row r shares exactly r leading digits with the local id, and
						// its digit at position r is its column. For example, row 0, column 5
						// holds ids whose first digit is 5 and differs from the local id's first
						// digit.
						assertEquals(row, node.getNodeId().sharedPrefix(id));
						assertEquals(column, id.getDigit(row));
					}
				}
			assertTrue(entries > 0, table.toString());
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void deadNodesLeaveLeafSetsAndRoutingTablesAndAreRoutedAround() {
		// last, as it changes the overlay; the node last built is the one the adapter takes as
		// current outside the engine
		LS3PastryNode dead = nodes.get(NODES - 1);
		LS3NodeHandle handle = dead.getLocalHandle();
		Id id = dead.getNodeId();
		// No engine run comes between setDown and the checks, so the removal from every leaf set
		// and routing table must already be done when setDown returns.
		dead.setDown();
		assertFalse(handle.isAlive());
		for (LS3PastryNode node : nodes) {
			if (node == dead)
				continue;
			assertFalse(node.getLeafSet().members().contains(handle), node.getLeafSet().toString());
			assertFalse(node.getRoutingTable().handles().contains(handle));
			// The next hop is computed from each live node's own state toward the dead node's id
			// and must be some other node.
			rice.pastry.NodeHandle next = StandardRouter.nextHop(node.getLocalHandle(),
					node.getRoutingTable(), node.getLeafSet(), id);
			assertNotEquals(id, next.getNodeId());
		}
	}
}
