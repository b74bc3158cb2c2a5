/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

/**
 * A node on which applications register.
 */
public interface Node {

  public Endpoint registerApplication(Application application, String instance);
}
