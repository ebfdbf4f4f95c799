package app.rtmp;

public final class Checks {

    private Checks() {
    }

    /**
     * @throws IllegalArgumentException when value is null
     */
    public static void require(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Parameter '" + name + "' is null");
        }
    }
}
