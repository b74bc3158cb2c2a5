package lip6.ls3.network;

/**
 * Messages can be either requests or replies.
 * @see lip6.ls3.network.Reply
 */
public class Request extends Message {

    public Request(int size, Header header) {
	super(size, header);
    }
    
    public Request(int size, byte priority, Header header) {
	super(size, priority, header);
    }
    
    /**
     * The prefix tells requests apart from replies in traces, since both share Message's text.
     */
    public String toString() {
	return "REQUEST" + super.toString();
    }
}
