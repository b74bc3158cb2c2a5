/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.past.messaging;

import rice.p2p.commonapi.Message;

/**
 * A message of the storage layer, either a request or its response.
 */
public interface ContinuationMessage extends Message {

  public boolean isResponse();
}
