package lip6.ls3.network;

/**
 * the generic representation of a node location.
 *
 * <p>
 * Typical locations may represent a machine and the characteristics of its
 * network access, the geographic coordinates of a netizen, or a point in
 * a multi-dimensional network link space.
 */
public abstract class Location {

    /**
     * returns the string description of this location.
     *
     * @return the string description of this location
     */
    public String toString() {
        // Subclasses override this text; the base version names only the kind of object.
        return "Location";
    }

    /**
     * computes the distance of the target location from this location.
     *
     * @param target the target location
     * @return the distance between this location and the specified one
     */
    public abstract float distance(Location target);

}
