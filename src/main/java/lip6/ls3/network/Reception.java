package lip6.ls3.network;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.Time;

/**
 * Reception of a message sent from node to node.
 * @see lip6.ls3.network.Node
 * @see lip6.ls3.network.Message
 */
public class Reception extends Event {
    
    private Message message;
    
    /**
     * Creates a new reception.
     * @param receiver Node that will receive message.
     * @param date Date at which node will receive message.
     * @param message Message to receive.
     */
    public Reception(Entity receiver, long date, Message message) {
        
        // The date is in kernel time units; toString prints it through Time.toDate.
        super(receiver, date);
        
        this.message = message;
    }
    
    public String toString() {
	
	return "Reception[" + getEntity() + ", " + Time.toDate(getTime())
	    + ", " + message + "]";
    }
    
    /**
     * Node reads this after casting the event it receives.
     */
    Message getMessage() {
        
        return message;
    }
}
