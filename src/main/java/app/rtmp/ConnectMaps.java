/*
 * Builds fresh mutable HashMaps for a connect command's parameters and for info objects with code,
 * level and description keys. The error and status helpers both go through createInfoMap with a
 * fixed level.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.HashMap;
import java.util.Map;

public final class ConnectMaps {

	public static Map<String, Object> buildConnectParams(
			String app, boolean addPadding, String pageUrl, String swfUrl, String tcUrl,
			String flashVer, int videoCodecs, int audioCodecs, int videoFunction, int capabilities,
			ObjectEncoding encoding) {

		// Each call fills a new map, so callers may change the result without touching other maps.
		Map<String, Object> connectParams = new HashMap<String, Object>(16);

		connectParams.put("app", app);
		connectParams.put("fpad", addPadding);
		connectParams.put("pageUrl", pageUrl);
		connectParams.put("swfUrl", swfUrl);
		connectParams.put("tcUrl", tcUrl);
		connectParams.put("flashVer", flashVer);
		connectParams.put("videoCodecs", videoCodecs);
		connectParams.put("audioCodecs", audioCodecs);
		connectParams.put("videoFunction", videoFunction);
		connectParams.put("capabilities", capabilities);
		// Only AMF0 maps to 0; every other encoding, and null, gives 3.
		connectParams.put("objectEncoding", encoding == ObjectEncoding.AMF0 ? 0 : 3);

		return connectParams;
	}

	public static Map<String, Object> createInfoMap(String code, String level, String description) {
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("code", code);
		params.put("level", level);
		params.put("description", description);
		return params;
	}

	/**
	 * Example: createErrorMap("X", "d") gives {code=X, level=error, description=d}.
	 */
	public static Map<String, Object> createErrorMap(String code, String description) {
		return createInfoMap(code, "error", description);
	}

	public static Map<String, Object> createStatusMap(String code, String description) {
		return createInfoMap(code, "status", description);
	}
}
