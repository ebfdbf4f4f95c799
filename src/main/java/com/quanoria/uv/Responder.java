package com.quanoria.uv;

import java.util.Map;

/**
 * Receives the reply to a remote call: the result, or the status of an error.
 */
public interface Responder {

    void onResult(Object result);

    void onStatus(Map<String, Object> status);
}
