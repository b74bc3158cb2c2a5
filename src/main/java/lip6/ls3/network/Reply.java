/*
 * Message subclass that hands size, priority and header to Message, and prefixes its text form
 * with REPLY.
 */
package lip6.ls3.network;

public class Reply extends Message {

    public Reply(int size, Header header) {
	super(size, header);
    }

    public Reply(int size, byte priority, Header header) {
	super(size, priority, header);
    }

    public String toString() {
	return "REPLY" + super.toString();
    }
}
