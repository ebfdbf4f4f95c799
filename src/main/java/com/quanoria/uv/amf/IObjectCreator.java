package com.quanoria.uv.amf;

import java.util.Map;

/**
 * Builds the objects for AMF typed objects while a message is decoded. Without a creator, typed
 * objects decode to {@link ClassObject}.
 */
public interface IObjectCreator {

    /**
     * Builds the object for a typed object.
     *
     * @param className class name the sender gave
     * @param propertyValues property values in the order they were received
     * @return the object, or null to decode this one to a {@link ClassObject}
     */
    Object create(String className, Map<String, Object> propertyValues);
}
