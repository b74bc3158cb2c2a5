/* Stand-in for the Pastry library (not served by any registry), written from its callers in LS3. */
package rice.pastry.security;

/**
 * Proves nothing, which a permissive security manager accepts.
 */
public class PermissiveCredentials implements Credentials {
}
