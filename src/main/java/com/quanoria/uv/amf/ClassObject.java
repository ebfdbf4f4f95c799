package com.quanoria.uv.amf;

import rtmp.ClassObjectEquality;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents class types in AMF.
 *
 */
public final class ClassObject implements Serializable {

    /**
     * Class name
     */
    public String className = null;
    /**
     * Property values
     */
    public Map<String, Object> propertyValues = null;

    /**
     * Constructs a ClassObject object from the provided parameters.
     *
     * @param className class name
     * @param propertyValues property values
     */
    public ClassObject(String className, Map<String, Object> propertyValues) {
        // A null className is rejected. The properties are copied into a LinkedHashMap that keeps
        // the source's iteration order, so later changes to the caller's map do not show here. A
        // null map throws NullPointerException.
        if (className == null) {
            throw new IllegalArgumentException("Parameter 'className' is null");
        }
        this.className = className;
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Constructs a ClassObject object from the provided parameters.
     *
     * @param className class name
     */
    public ClassObject(String className) {
        this(className, new LinkedHashMap<String, Object>(16));
    }

    /**
     * Constructs a ClassObject object from the provided parameters.
     *
     * @param propertyValues property values
     */
    public ClassObject(Map<String, Object> propertyValues) {
        // The class name is set to the empty string, never null, so hashCode works for this
        // instance.
        this.className = "";
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Constructs a ClassObject object.
     */
    public ClassObject() {
        this("Unknown Class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClassObject)) {
            return false;
        }

        // Equality beyond identity and type is decided entirely by ClassObjectEquality.
        return ClassObjectEquality.isEqual(this, (ClassObject) obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Both fields are public and mutable, so the hash changes whenever they change. A
        // className set to null makes this throw.
        return this.className.hashCode() + ((this.propertyValues == null) ? 0 : this.propertyValues.hashCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ClassObject [" + this.className + "]";
    }
}
