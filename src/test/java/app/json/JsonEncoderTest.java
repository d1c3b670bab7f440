/*
 * Drives JsonEncoder directly into a StringWriter, with per-test maps of object and value encoders
 * keyed by class and a FallbackEncoder. The cases cover maps holding arrays and null, the
 * skipNulls switch, a type with no encoder, registered encoders writing through the context, and a
 * non-string map key. The maps start empty in each test because JUnit builds a new instance per
 * test method.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderTest {
    enum Kind { TEXT, AUDIO }

    static final class Tag {
        final String label;

        Tag(String label) {
            this.label = label;
        }
    }

    static final class Item {
        int id = 7;
        long size = 1L << 40;
        Tag tag = new Tag("t1");
        Kind kind = Kind.AUDIO;
        String note;
    }

    private final HashMap<Class<?>, Object> objectEncoders = new HashMap<>();
    private final HashMap<Class<?>, Object> valueEncoders = new HashMap<>();

    /**
     * Flushes the encoder's own BufferedWriter before reading the StringWriter; without it, text
     * still held in the buffer would be missing from the result.
     */
    private String encode(Object value, boolean skipNulls) throws IOException {
        StringWriter out = new StringWriter();
        JsonEncoder encoder = new JsonEncoder(new BufferedWriter(out), objectEncoders, valueEncoders, new FallbackEncoder(), skipNulls);
        encoder.writeValue(value);
        encoder.writer.flush();
        return out.toString();
    }

    @Test
    public void mapWithBytesIntsAndNull_skipNullsDropsTheNullEntry() throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("bytes", new byte[] {1, 2, 3});
        map.put("ints", new int[] {4, 5});
        map.put("none", null);
        // Byte arrays come out as one quoted string while int arrays become a JSON number array;
        // with skipNulls true the null entry loses its key as well as its value.
        assertEquals("{\"bytes\":\"AQID\",\"ints\":[4,5],\"none\":null}", encode(map, false));
        assertEquals("{\"bytes\":\"AQID\",\"ints\":[4,5]}", encode(map, true));
    }

    @Test
    public void typeWithNoEncoderEndsWithEncodingExceptionNamingIt() {
        EncodingException e = assertThrows(EncodingException.class, () -> encode(new Tag("x"), false));
        // The message doubles as the assertion text, so a failure shows what was actually thrown.
        assertTrue(e.getMessage(), e.getMessage().contains(Tag.class.getCanonicalName()));
    }

    @Test
    public void registeredEncodersWriteThroughTheContext() throws IOException {
        objectEncoders.put(Item.class, (ObjectEncoder<Item>) (item, ctx) -> ctx
                .add(FieldDescriptor.of("id"), item.id)
                .add(FieldDescriptor.of("size"), item.size)
                .add(FieldDescriptor.of("tag"), item.tag)
                .add(FieldDescriptor.of("kind"), item.kind)
                .add(FieldDescriptor.of("ok"), true)
                .add(FieldDescriptor.of("note"), item.note));
        valueEncoders.put(Tag.class, (ValueEncoder<Tag>) (tag, ctx) -> ctx.add(tag.label));
        // 1L << 40 = 1099511627776 checks that a long beyond the int range is written whole; the
        // enum is written by name and the Tag through its value encoder as a bare string.
        String fields = "{\"id\":7,\"size\":1099511627776,\"tag\":\"t1\",\"kind\":\"AUDIO\",\"ok\":true";
        assertEquals(fields + "}", encode(new Item(), true));
        // With skipNulls false the null note field is kept and written last, in the order the
        // encoder added it.
        assertEquals(fields + ",\"note\":null}", encode(new Item(), false));
    }

    @Test
    public void nonStringMapKeyIsAnEncodingException() {
        Map<Object, Object> map = new HashMap<>();
        map.put(1, "one");
        assertThrows(EncodingException.class, () -> encode(map, false));
    }
}
