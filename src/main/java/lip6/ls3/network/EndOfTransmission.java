package lip6.ls3.network;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;

/**
 * an event that marks the end of the emission of a message.
 */
final class EndOfTransmission extends Event {

    /**
     * creates an end of transmission marker.
     *
     * @param emitter the node that is emitting
     * @param time the end of transmission
     */
    public EndOfTransmission(Entity emitter, long time) {
        // The event is addressed to the emitter itself and marks when its emission ends.
        super(emitter, time);
    }

    /**
     * returns a string representation for this event.
     *
     * @return a string describing this event
     */
    public String toString() {
        return "end of thransmission";
    }

}
