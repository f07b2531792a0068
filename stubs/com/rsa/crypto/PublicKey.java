// Stands in for the crypto library's public key interface (its keys are cloneable; no member is called here).
package com.rsa.crypto;

public interface PublicKey extends Cloneable {
}
