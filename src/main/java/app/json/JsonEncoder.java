/*
 * Encodes Java objects as JSON text through an Android JsonWriter wrapped around the given writer.
 * writeValue chooses the JSON form from the runtime type. For plain objects it passes this encoder
 * as the context to a registered ObjectEncoder or ValueEncoder, whose add calls then write into
 * the open object or emit a bare value. Named writes of objects go through writeField, which
 * applies skipNulls and recurses into writeValue, so nested collections, maps and objects are
 * written depth first into the same writer.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class JsonEncoder implements ObjectEncoderContext, ValueEncoderContext {
    public final boolean active;
    public final ObjectEncoder fallbackEncoder;
    /**
     * Encoders are keyed by exact class; writeValue looks up obj.getClass(), so a subclass without
     * its own entry is not matched.
     */
    public final Map objectEncoders;
    /**
     * When true, writeField omits both the name and the value of a null field instead of writing
     * null.
     */
    public final boolean skipNulls;
    public final JsonWriter writer;
    public final Map valueEncoders;

    public JsonEncoder(BufferedWriter writer, HashMap objectEncoderMap, HashMap valueEncoderMap, FallbackEncoder objectEncoder, boolean skipNullValues) {
        this.active = true;
        this.writer = new JsonWriter(writer);
        this.objectEncoders = objectEncoderMap;
        this.valueEncoders = valueEncoderMap;
        this.fallbackEncoder = objectEncoder;
        this.skipNulls = skipNullValues;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object object) throws java.io.IOException {
        // Goes through writeField, so unlike the int and long overloads this one honours
        // skipNulls.
        writeField(field.getName(), object);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, int value) throws java.io.IOException {
        String fieldName = field.getName();
        checkActive();
        writer.name(fieldName);
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws java.io.IOException {
        String fieldName = field.getName();
        checkActive();
        writer.name(fieldName);
        checkActive();
        writer.value(value);
        return this;
    }

    /**
     * Writes a bare value with no name, for ValueEncoders that turn an object into a single JSON
     * value.
     */
    @Override
    public final ValueEncoderContext add(String value) throws java.io.IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws java.io.IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(String name, Object object) throws java.io.IOException {
        writeField(name, object);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(String name, double value) throws java.io.IOException {
        checkActive();
        writer.name(name).value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(String name, int value) throws java.io.IOException {
        checkActive();
        writer.name(name).value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(String name, long value) throws java.io.IOException {
        checkActive();
        writer.name(name).value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(String name, boolean value) throws java.io.IOException {
        checkActive();
        writer.name(name).value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, float value) throws java.io.IOException {
        return add(field.getName(), (double) value);
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, double value) throws java.io.IOException {
        return add(field.getName(), value);
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, boolean value) throws java.io.IOException {
        return add(field.getName(), value);
    }

    /** Writes the object's fields into the open object, through its encoder or the fallback. */
    @Override
    public final ObjectEncoderContext inline(Object object) throws java.io.IOException {
        ObjectEncoder objEncoder = (ObjectEncoder) objectEncoders.get(object.getClass());
        (objEncoder != null ? objEncoder : fallbackEncoder).encode(object, this);
        return this;
    }

    /** This context keeps no child contexts, so a nested object needs an encoder of its own type. */
    @Override
    public final ObjectEncoderContext nested(String name) {
        throw new EncodingException("Nested contexts are not supported: register an encoder for the field's type.");
    }

    @Override
    public final ObjectEncoderContext nested(FieldDescriptor field) {
        return nested(field.getName());
    }

    @Override
    public final ValueEncoderContext add(float value) throws java.io.IOException {
        return add((double) value);
    }

    @Override
    public final ValueEncoderContext add(double value) throws java.io.IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(int value) throws java.io.IOException {
        return add((long) value);
    }

    @Override
    public final ValueEncoderContext add(long value) throws java.io.IOException {
        checkActive();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(byte[] bytes) throws java.io.IOException {
        writeValue(bytes);
        return this;
    }

    /**
     * Type checks run in a fixed order: null, Number, arrays, Collection, Map, registered
     * ObjectEncoder, registered ValueEncoder, Enum, then the fallback encoder. So an enum with a
     * registered encoder uses that encoder rather than its name.
     */
    public final JsonEncoder writeValue(Object obj) throws java.io.IOException {
        if (obj == null) {
            writer.nullValue();
        } else if (obj instanceof Number) {
            writer.value((Number) obj);
        } else {
            if (obj.getClass().isArray()) {
                if (obj instanceof byte[]) {
                    byte[] array = (byte[]) obj;
                    checkActive();
                    // Byte arrays become one Base64 string rather than a JSON array of numbers.
                    writer.value(Base64.encodeToString(array, Base64.NO_WRAP));
                } else {
                    writer.beginArray();
                    if (obj instanceof int[]) {
                        for (int i : (int[]) obj) {
                            writer.value(i);
                        }
                    } else if (obj instanceof long[]) {
                        for (long j : (long[]) obj) {
                            checkActive();
                            writer.value(j);
                        }
                    } else if (obj instanceof double[]) {
                        for (double d : (double[]) obj) {
                            writer.value(d);
                        }
                    } else if (obj instanceof boolean[]) {
                        for (boolean z : (boolean[]) obj) {
                            writer.value(z);
                        }
                    } else if (obj instanceof Number[]) {
                        // Number and other object arrays recurse per element, so null elements
                        // become JSON null and nested arrays become nested JSON arrays.
                        for (Number number : (Number[]) obj) {
                            writeValue(number);
                        }
                    } else {
                        for (Object o : (Object[]) obj) {
                            writeValue(o);
                        }
                    }
                    writer.endArray();
                }
            } else if (obj instanceof Collection) {
                Collection collection = (Collection) obj;
                writer.beginArray();
                for (Object element : collection) {
                    writeValue(element);
                }
                writer.endArray();
            } else if (obj instanceof Map) {
                Map map = (Map) obj;
                writer.beginObject();
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Object key = entry.getKey();
                    try {
                        // Entries go through writeField, so with skipNulls set a null map value
                        // drops its key; a non-String key fails the cast and is rethrown as
                        // EncodingException.
                        writeField((String) key, entry.getValue());
                    } catch (ClassCastException e) {
                        throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
                    }
                }
                writer.endObject();
            } else {
                ObjectEncoder objEncoder = (ObjectEncoder) objectEncoders.get(obj.getClass());
                if (objEncoder != null) {
                    writer.beginObject();
                    // The encoder writes its fields between beginObject and endObject through the
                    // add methods of this context.
                    objEncoder.encode(obj, this);
                    writer.endObject();
                } else {
                    ValueEncoder valEncoder = (ValueEncoder) valueEncoders.get(obj.getClass());
                    if (valEncoder != null) {
                        valEncoder.encode(obj, this);
                    } else if (obj instanceof Enum) {
                        String name = ((Enum) obj).name();
                        checkActive();
                        writer.value(name);
                    } else {
                        writer.beginObject();
                        // An object with no encoder that is not an enum is still written as a JSON
                        // object, with its fields left to fallbackEncoder.
                        fallbackEncoder.encode(obj, this);
                        writer.endObject();
                    }
                }
            }
        }
        return this;
    }

    public final JsonEncoder writeField(String fieldName, Object value) throws java.io.IOException {
        if (skipNulls) {
            if (value == null) {
                return this;
            }
            checkActive();
            writer.name(fieldName);
            writeValue(value);
            return this;
        }
        checkActive();
        writer.name(fieldName);
        // Without skipNulls the name is always written first, so a null value still yields a name:
        // null pair.
        if (value == null) {
            writer.nullValue();
            return this;
        }
        writeValue(value);
        return this;
    }

    /**
     * Throws IllegalStateException when active is false; the constructor sets active to true.
     */
    public final void checkActive() {
        if (!active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
