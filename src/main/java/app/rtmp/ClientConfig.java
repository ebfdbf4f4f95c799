package app.rtmp;

public final class ClientConfig {

    private ClientConfig() {
    }

    /**
     * @throws IllegalArgumentException when value is null
     */
    public static void checkParameter(String name, Object value) {
        Checks.require(name, value);
    }
}
