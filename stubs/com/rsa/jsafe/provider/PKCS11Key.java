// Stands in for the crypto library's interface of a JCA key that refers to a key kept on a PKCS#11 token.
package com.rsa.jsafe.provider;

import java.security.Key;

public interface PKCS11Key extends Key {

    byte[] getManufacturerId();

    byte[] getKeyId();
}
