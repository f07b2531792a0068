/*
 * Computes byte offsets of numbered fields from the FIELD_SIZES table. offsetOf sums the sizes of
 * all preceding fields from the start of the data, while dataOffset sums only from field 6 on.
 * Field 19 is placed 176 bytes past the header made of fields 0 to 5.
 */
package com.rsa.securidlib.ctf;

final class CtfLayout
        implements CtfConstants {
    public static int headerLength() {
        int length = 0;
        for (int j = 0; j <= 5; j++) {
            length += FIELD_SIZES[j];
        }
        return length;
    }

    /**
     * Fields above 19 give -1; field 6 or below gives 0 because the loop never runs. dataOffset(8)
     * is FIELD_SIZES[6] + FIELD_SIZES[7].
     */
    public static int dataOffset(int field) {
        int offset = 0;
        if (field > 19) {
            return -1;
        }

        for (int j = 6; j < field; j++) {
            offset += FIELD_SIZES[j];
        }
        return offset;
    }

    /**
     * Returns only the field's first byte as a signed decimal string, so 0xFF gives "-1". Fields 6
     * and above are located through offsetOf; smaller fields sum the sizes before them.
     */
    public static String readFieldAsString(byte[] data, int field) {
        byte[] fieldByte = new byte[1];
        int offset;

        if (field >= 6) {
            offset = offsetOf(field);
        } else if (field > 19) {
            offset = -1;
        } else if ((field == 19) || (field == 6)) {
            offset = headerLength() + 176;
        } else {
            offset = 0;
            for (int j = 0; j < field; j++) {
                offset += FIELD_SIZES[j];
            }
        }

        System.arraycopy(data, offset, fieldByte, 0, 1);

        String str;
        str = "";
        for (int j = 0; j <= 0; j++) {
            str = str + (int) fieldByte[j];
        }

        return str;
    }

    public static int offsetOf(int field) {
        // Field 19 is not found by summing sizes; it sits directly after the header plus the
        // 176-byte block.
        if (field == 19) {
            return headerLength() + 176;
        }

        int offset = 0;

        for (int j = 0; j < field; j++) {
            offset += FIELD_SIZES[j];
        }

        return offset;
    }
}
