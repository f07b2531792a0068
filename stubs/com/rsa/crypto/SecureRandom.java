// Stands in for the crypto library's random number generator (only passed along here).
package com.rsa.crypto;

public interface SecureRandom {
}
