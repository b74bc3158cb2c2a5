/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.security;

/**
 * Decides what a node accepts.
 */
public interface PastrySecurityManager {
}
