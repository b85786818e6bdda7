// Stand-in for Gluon Connect's JSON mapping helper (not served by any registry): only what this program calls.
package com.gluonhq.impl.connect.converter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.bind.annotation.XmlElement;

/** Maps JSON objects onto beans through their public setters; owns the logger of the JSON converters. */
public final class JsonUtil {

    private static final Logger LOGGER = Logger.getLogger(JsonUtil.class.getName());
    private static final String DEFAULT_NAME = "##default";

    private JsonUtil() {
    }

    /** A new T (public no-arg constructor) filled from the object: key = setter name or the getter's @XmlElement name. */
    public static <T> T toBean(JsonObject json, Class<T> type) {
        LOGGER.fine(() -> "JSON -> " + type.getName() + ": " + json);
        T bean;
        try {
            bean = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
        for (Map.Entry<String, Method> entry : setters(type).entrySet()) {
            JsonValue value = json.get(entry.getKey());
            if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
                continue; // missing or null: leave the property alone
            }
            Method setter = entry.getValue();
            Object converted = convert(value, setter.getParameterTypes()[0]);
            if (converted == null) {
                LOGGER.fine(() -> "skipping " + entry.getKey() + ": cannot convert " + value);
                continue;
            }
            try {
                setter.invoke(bean, converted);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot set " + entry.getKey() + " on " + type.getName(), e);
            }
        }
        return bean;
    }

    /** An array element: an object becomes a bean, a plain value is converted to the element type. */
    public static <E> E toElement(JsonValue value, Class<E> type) {
        if (value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            return toBean(value.asJsonObject(), type);
        }
        Object converted = convert(value, type);
        if (converted == null) {
            throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
        }
        @SuppressWarnings("unchecked")
        E element = (E) converted;
        return element;
    }

    // JSON key -> public setter with a supported parameter type
    private static Map<String, Method> setters(Class<?> type) {
        Map<String, Method> map = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String name = m.getName();
            if (name.length() > 3 && name.startsWith("set") && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers()) && supported(m.getParameterTypes()[0])) {
                String property = name.substring(3);
                map.putIfAbsent(key(type, property), m);
            }
        }
        return map;
    }

    private static String key(Class<?> type, String property) {
        for (String prefix : new String[] {"get", "is"}) {
            try {
                XmlElement element = type.getMethod(prefix + property).getAnnotation(XmlElement.class);
                if (element != null && !DEFAULT_NAME.equals(element.name())) {
                    return element.name();
                }
            } catch (NoSuchMethodException e) {
                // no such getter
            }
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static boolean supported(Class<?> c) {
        return c == String.class || c == int.class || c == Integer.class || c == long.class || c == Long.class
                || c == double.class || c == Double.class || c == float.class || c == Float.class
                || c == boolean.class || c == Boolean.class;
    }

    // the value as an instance of the given type, or null when it does not fit
    private static Object convert(JsonValue value, Class<?> type) {
        String text;
        switch (value.getValueType()) {
            case STRING:
                text = ((JsonString) value).getString();
                break;
            case NUMBER:
                if (type == String.class) {
                    return value.toString();
                }
                return number(((JsonNumber) value).bigDecimalValue(), type);
            case TRUE:
            case FALSE:
                text = value.toString();
                break;
            default:
                return type == String.class ? value.toString() : null;
        }
        if (type == String.class) {
            return text;
        }
        text = text.trim();
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        try {
            return number(new BigDecimal(text), type);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object number(BigDecimal n, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        }
        return null;
    }
}
