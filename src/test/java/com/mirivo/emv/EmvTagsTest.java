package com.mirivo.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class EmvTagsTest {

    /**
     * A tag is one byte unless its low five bits are all set; then its middle bytes have the high
     * bit set and its last byte does not.
     */
    @Test
    public void everyConstantIsAWellFormedTag() throws Exception {
        Field[] fields = EmvTags.class.getFields();
        // This guards against reflection finding no fields, which would let the loop pass with
        // nothing checked.
        assertTrue(fields.length > 300);
        for (Field field : fields) {
            int value = field.getInt(null);
            // The length comes from the magnitude: 0x5A is one byte, 0x9F02 is two.
            int length = value > 0xFFFF ? 3 : value > 0xFF ? 2 : 1;
            int first = value >> (8 * (length - 1));
            assertEquals(field.getName(), length > 1, (first & 0x1F) == 0x1F);
            // Take 0x9F02: the first byte 0x9F has its low five bits set, and the last byte 0x02
            // has its high bit clear.
            for (int i = length - 2; i >= 0; i--) {
                int b = (value >> (8 * i)) & 0xFF;
                assertEquals(field.getName(), i > 0, (b & 0x80) != 0);
            }
        }
    }
}
