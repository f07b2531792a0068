package com.rsa.securidlib.ctf;

/**
 * Constants of both CTF forms.
 */
interface CtfConstants {
    /**
     * Byte sizes of the fields of the long form. Header: 0 version, 2 salt, 3 device hash (1, 4
     * and 5 are empty). Field 6 starts the 176 encrypted bytes (a 16-byte IV, then AES-CBC with
     * PKCS#5 padding); once decrypted, fields 6 to 18 are read from the payload: 6 label, 7 seed,
     * 8 kind, 10 extra flag, 11 digits, 12 PIN type, 13 interval, 14 birth, 15 serial, 16 death
     * date, 17 format, 18 description (9 is empty). Field 19, the last, is a 4-byte checksum.
     */
    int[] FIELD_SIZES = {1, 0, 16, 32, 0, 0, 16, 16, 1, 0, 1, 1, 1, 1, 8, 8, 8, 2, 96, 4};

    /**
     * Closes the key input of the 81-character form.
     */
    byte[] TRAILER_BYTES = {'C', 'T', 'F', 'K', 'E', 'Y'};

    /**
     * Leads the salt of the long form's key derivation.
     */
    byte[] KEY_LABEL = {'C', 'T', 'F', '-', 'L', 'O', 'N', 'G'};
}
