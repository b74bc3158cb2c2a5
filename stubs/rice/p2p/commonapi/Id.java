/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.p2p.commonapi;

/**
 * A key of the overlay.
 */
public interface Id {
}
