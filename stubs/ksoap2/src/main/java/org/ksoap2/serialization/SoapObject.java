// Stand-in for the ksoap2 library (not served on Maven Central): an XML element with attributes and
// ordered, repeatable child properties (SoapObject, SoapPrimitive or plain values).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {
    protected String namespace;
    protected String name;
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public String getPropertyAsString(int index) {
        Object value = propertyValues.get(index);
        return value == null ? null : value.toString();
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    /** Text of the named child; "" when it is absent, empty or not a primitive. */
    public String getPrimitivePropertySafelyAsString(String name) {
        int index = propertyNames.indexOf(name);
        Object value = index < 0 ? null : propertyValues.get(index);
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    public SoapObject addAttribute(String name, Object value) {
        // Here a repeated name replaces the earlier value and keeps its place. ksoap2 keeps
        // attributes in a list, where a repeat adds a second entry and lookups by name find the
        // first one.
        attributes.put(name, value);
        return this;
    }

    public SoapObject addAttributeIfValue(String name, Object value) {
        if (value != null) {
            attributes.put(name, value);
        }
        return this;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public Object getAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("illegal attribute: " + name);
        }
        return attributes.get(name);
    }

    public String getAttributeAsString(String name) {
        Object value = getAttribute(name);
        return value == null ? null : value.toString();
    }

    /** Attribute text; "" when it is absent or null. */
    public String getAttributeSafelyAsString(String name) {
        Object value = attributes.get(name);
        return value == null ? "" : value.toString();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
