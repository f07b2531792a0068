package com.rsa.securidlib.ctf;

/**
 * Offsets are sums of FIELD_SIZES. Fields 0 to 5 form the header, and data offsets count from
 * field 6.
 */
final class CtfLayout
        implements CtfConstants {
    public static int headerLength() {
        int i = 0;
        for (int j = 0; j <= 5; j++) {
            i += FIELD_SIZES[j];
        }
        return i;
    }

    /**
     * The offset is relative to field 6, so field 6 and any lower field give 0. Fields above 19
     * give -1.
     */
    public static int dataOffset(int field) {
        int i = 0;
        if (field > 19) {
            i = -1;
            return i;
        }

        for (int j = 6; j < field; j++) {
            i += FIELD_SIZES[j];
        }
        return i;
    }

    /**
     * Reads one byte at the field's offset and returns it as a signed decimal, e.g. 0xFF gives
     * "-1".
     */
    public static String readFieldAsString(byte[] data, int field) {
        byte[] fieldByte = new byte[1];
        int k;

        if (field >= 6) {
            k = offsetOf(field);
        } else if (field > 19) {
            k = -1;
        } else if ((field == 19) || (field == 6)) {
            k = headerLength() + 176;
        } else {
            k = 0;
            for (int j = 0; j < field; j++) {
                k += FIELD_SIZES[j];
            }
        }

        System.arraycopy(data, k, fieldByte, 0, 1);

        String str;
        str = "";
        for (int j = 0; j <= 0; j++) {
            str = str + (int) fieldByte[j];
        }

        return str;
    }

    /**
     * Field 19 is placed at the header length plus 176, the length of the block decrypt copies.
     * Every other field sits at the sum of all earlier sizes.
     */
    public static int offsetOf(int field) {
        if (field == 19) {
            return headerLength() + 176;
        }

        int i = 0;

        for (int j = 0; j < field; j++) {
            i += FIELD_SIZES[j];
        }

        return i;
    }
}
