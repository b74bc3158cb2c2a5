package lip6.ls3.network;

/**
 * The location on a local network.
 */
public final class LocalLocation extends Location {

    /**
     * creates a new local location.
     */
    LocalLocation() {
    }

    /**
     * returns the description of this location.
     *
     * @return a string describing this location
     */
    public String toString() {
        // Local locations carry no coordinates, so every one describes itself the same way.
        return "[no location description]";
    }

    /**
     * computes the distance of this location from the specified one.
     *
     * @param other the other location
     * @return the distance between this location and the specified one
     * @exception RuntimeException if the other location is not a
     *            <code>LocalLocation</code>
     */
    public final float distance(Location other) {
        // Mixing location kinds raises a RuntimeException instead of returning a distance.
        if (!(other instanceof LocalLocation))
            throw new RuntimeException("Location mismatch");
        return this == other ? 0 : 1;
    }

}
