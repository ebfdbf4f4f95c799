/*
 * Creates a Transport for a protocol name, host, port and settings map.
 */
package app.rtmp;

import java.util.Map;

public interface ConnectionFactory {
	public Transport createConnection(String protocol, String host, int port, Map<String, Object> settings);
}
