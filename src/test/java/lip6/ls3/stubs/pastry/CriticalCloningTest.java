/*
 * Wraps Pastry messages in a PastryLS3Message with null arguments and checks whether
 * getPastryMessage hands back the same object or a copy. The helper routed builds a RouteMessage
 * around an endpoint message for a named application instance. A descriptor registered for one
 * instance's address decides, per message, whether that instance's messages are copied.
 */
package lip6.ls3.stubs.pastry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import rice.p2p.commonapi.Message;
import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.commonapi.PastryEndpointMessage;
import rice.pastry.join.JoinRequest;
import rice.pastry.leafset.InitiateLeafSetMaintenance;
import rice.pastry.messaging.Address;
import rice.pastry.routing.RouteMessage;

/**
 * What the critical serialization mode, the default, copies before a message travels.
 */
class CriticalCloningTest {

	/**
	 * The shared flag is the only thing the descriptor at 234 reads.
	 */
	static class Note implements Message {
		final boolean shared;

		Note(boolean shared) {
			this.shared = shared;
		}

		/**
		 * The value 3 lets the test at 243 check that the copy keeps its note's priority.
		 */
		public int getPriority() {
			return 3;
		}
	}

	static final Id key = NodeId.buildNodeId(new byte[] { 1, 2, 3 });

	private static rice.pastry.messaging.Message travel(rice.pastry.messaging.Message message) {
		return new PastryLS3Message(null, null, message).getPastryMessage();
	}

	private static RouteMessage routed(String instance, Message note) {
		Address address = PastryEndpoint.getAddress(instance);
		return new RouteMessage(key, new PastryEndpointMessage(address, note, key), null, null);
	}

	@Test
	void descriptorsDecideForTheMessagesOfTheirEndpoint() {
		// When the descriptor returns true the message is copied and marked SERIALIZED. When it
		// returns false the same object travels and is marked CHECKED.
		PastryLS3Message.addMessageDescriptor(PastryEndpoint.getAddress("described"),
				message -> !((Note) message).shared);
		RouteMessage shared = routed("described", new Note(true));
		assertSame(shared, travel(shared));
		assertEquals(rice.pastry.messaging.Message.CHECKED, shared.getSerializationStatus());

		RouteMessage copied = routed("described", new Note(false));
		rice.pastry.messaging.Message copy = travel(copied);
		assertNotSame(copied, copy);
		assertEquals(3, copy.getPriority());
		assertEquals(rice.pastry.messaging.Message.SERIALIZED, copied.getSerializationStatus());
		// once decided, a message is not judged again
		assertSame(copied, travel(copied));

		// No descriptor is registered for this instance, so it is copied even though the note says
		// shared, which makes copying the default.
		RouteMessage undescribed = routed("other", new Note(true));
		assertNotSame(undescribed, travel(undescribed));
	}

	@Test
	void protocolRequestsAndRoutedProtocolMessagesTravelAsTheyAre() {
		// A JoinRequest and a RouteMessage around InitiateLeafSetMaintenance both travel uncopied,
		// while a bare InitiateLeafSetMaintenance is copied.
		JoinRequest request = new JoinRequest(null);
		assertSame(request, travel(request));
		RouteMessage routed = new RouteMessage(key, new InitiateLeafSetMaintenance(), null, null);
		assertSame(routed, travel(routed));
		InitiateLeafSetMaintenance other = new InitiateLeafSetMaintenance();
		assertNotSame(other, travel(other));
	}
}
