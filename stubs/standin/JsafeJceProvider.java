// Stand-in for the maker's "JsafeJCE" JCA provider, which is not available here. It offers the
// two services the library asks it for and hands them on to the platform's own implementations:
// Cipher "AES" (ECB, CBC, CTR with NoPadding or PKCS5Padding) and SecretKeyFactory
// "PBKDF2WithSHA256" (the platform's PBKDF2WithHmacSHA256).
// The plugin (RSASecurIDManager) installs it with install() when it starts; tests that call the
// library directly install it themselves.
package standin;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;

public final class JsafeJceProvider extends Provider {

    public JsafeJceProvider() {
        super("JsafeJCE", "1.0", "Stand-in handing AES and PBKDF2 on to the platform");
        put("Cipher.AES", Aes.class.getName());
        put("Cipher.AES SupportedModes", "ECB|CBC|CTR");
        put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
        put("SecretKeyFactory.PBKDF2WithSHA256", Pbkdf2.class.getName());
    }

    /** Adds the provider unless it is already there. */
    public static synchronized void install() {
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJceProvider());
        }
    }

    /** AES: the mode and padding set by Cipher.getInstance pick the platform cipher at init. */
    public static final class Aes extends CipherSpi {
        private String mode = "ECB";
        private String padding = "NoPadding";
        private Cipher platform;

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.matches("(?i)ECB|CBC|CTR")) {
                throw new NoSuchAlgorithmException(mode);
            }
            this.mode = mode;
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.matches("(?i)NoPadding|PKCS5Padding")) {
                throw new NoSuchPaddingException(padding);
            }
            this.padding = padding;
        }

        private Cipher newPlatform() throws InvalidKeyException {
            try {
                platform = Cipher.getInstance("AES/" + mode + "/" + padding);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            return platform;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            newPlatform().init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            newPlatform().init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            newPlatform().init(opmode, key, params, random);
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return platform.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return platform == null ? null : platform.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return platform == null ? null : platform.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return platform.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return platform.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return platform.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return platform.doFinal(input, offset, len, output, outOffset);
        }
    }

    /** PBKDF2 with HMAC-SHA256, as the platform computes it. */
    public static final class Pbkdf2 extends SecretKeyFactorySpi {
        private final SecretKeyFactory platform;

        public Pbkdf2() throws NoSuchAlgorithmException {
            platform = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            return platform.generateSecret(keySpec);
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            return platform.getKeySpec(key, keySpec);
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            return platform.translateKey(key);
        }
    }
}
