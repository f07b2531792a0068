/*
 * Keeps a 16-byte secret in BaseDatabaseStore's single-row table, encrypted with an AES-GCM key
 * held under a fixed alias in the platform keystore. encryptAndSave writes three things: the
 * ciphertext, the IV, and a one-byte flag saying whether the ciphertext was wrapped again with
 * DatabaseKeyManager's master key. decrypt reads these back and undoes the layers in reverse
 * order. When a master key exists but the stored flag is 0, decrypt re-saves the secret wrapped,
 * so the next call finds flag 1. Failures surface as DecryptFailException with a separate code for
 * each case.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.android.datastore.DatabaseKeyManager;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Protects the secret with an AES-GCM key held in the Android keystore. When DatabaseKeyManager has a
 * master key, the ciphertext is wrapped again with it. Below API 23, decrypt returns null and
 * migration does nothing.
 */
public class KeystoreDatabaseStore extends BaseDatabaseStore {
    private static final String TAG = KeystoreDatabaseStore.class.getName();
    /**
     * Held only so that migrateLegacyKey can build the SoftwareDatabaseStore it reads the older
     * record from.
     */
    private final Context context;

    public KeystoreDatabaseStore(Context context) {
        this.context = context;
        // settings records which storage scheme the saved record uses.
        settings = AppSettings.getInstance(context);
    }

    @Override
    public final void initialize(Context context, SQLiteDatabase db) throws DeviceIDInaccessibleException {
        // No action required
    }


    /**
     * Passes a new 16-byte buffer to CryptoRouter's release, then encrypts and stores that buffer,
     * so the saved secret is whatever release leaves in it. Parameter and encryption failures are
     * re-coded as DecryptFailException 1010 and 1011.
     */
    @Override
    public final void saveNewKey(SQLiteDatabase db) throws DecryptFailException {
        byte[] data = new byte[16];

        try {
            CryptoRouter.getInstance().release(data);
            encryptAndSave(db, data);
        } catch (InvalidParameterException iP) {
            throw new DecryptFailException("1010");
        } catch (EncryptFailException eF) {
            throw new DecryptFailException("1011");
        }

        settings.setKeystoreVersion(1);
    }

    /**
     * The order is fixed: GCM encryption with the keystore key comes first, and master-key
     * wrapping of that ciphertext second, so decrypt must unwrap before the GCM step. A 16-byte
     * secret plus the 16-byte GCM tag gives 32 bytes before any wrapping. The settings version is
     * set to 1 only after saveRecord succeeds.
     */
    public final void encryptAndSave(SQLiteDatabase db, byte[] data) throws DecryptFailException, EncryptFailException {
        SecretKey key = getOrCreateKey();


        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] enc = c.doFinal(data);

            // init without parameters lets the keystore provider pick a random IV, so it must be
            // read back here and stored, or the data could never be decrypted.
            byte[] iv = c.getIV();

            boolean masterKeyWrapped = false;

            // Check if app has valid password
            byte[] masterKey = DatabaseKeyManager.getMasterKey();

            if (masterKey != null && masterKey.length > 0) {
                masterKeyWrapped = true;
                byte[] wrapped = CryptoRouter.getInstance().encrypt(enc, masterKey);
                // The array returned by getMasterKey is wiped right after wrapping, so it is not
                // kept past this step.
                SecretData.wipe(masterKey);
                enc = wrapped;
            }

            // Store data in database
            Vector<byte[]> recordKeys = new Vector<byte[]>();
            recordKeys.add(enc);
            recordKeys.add(iv);
            if (masterKeyWrapped) {
                recordKeys.add(new byte[]{1});
            } else {
                recordKeys.add(new byte[]{0});
            }
            recordKeys.add(null);
            saveRecord(db, recordKeys);
        } catch (InvalidParameterException iP) {
            throw new DecryptFailException("1041");
        } catch (NoSuchPaddingException nsP) {
            throw new DecryptFailException("1042");
        } catch (NoSuchAlgorithmException nsA) {
            throw new DecryptFailException("1043");
        } catch (BadPaddingException bP) {
            throw new DecryptFailException("1044");
        } catch (IllegalBlockSizeException iB) {
            throw new DecryptFailException("1045");
        } catch (DatabaseException dbE) {
            throw new DecryptFailException("1046");
        } catch (InvalidKeyException invE) {
            throw new DecryptFailException("1047");
        }

        settings.setKeystoreVersion(1);
    }

    /**
     * Loads the keystore and returns the AES key under the fixed alias. On first use it generates
     * a 128-bit GCM key without padding under that alias, so later calls get the same key. It
     * returns null below API 23, where these keystore classes do not exist. Each checked failure
     * has its own code, from 1001 to 1007.
     */
    private static SecretKey getOrCreateKey() throws DecryptFailException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore store;
            try {
                store = KeyStore.getInstance("AndroidKeyStore"); // Get from the Android keystore
                store.load(null);

                SecretKey secret =  (SecretKey) store.getKey("com.rsa.key", null);
                if (secret == null) {
                    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    kg.init(new KeyGenParameterSpec.Builder("com.rsa.key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(128)
                            .build());
                    secret = kg.generateKey();
                }
                return secret;
            }
            catch (IOException i) {
                // Error starting up the keystore
                throw new DecryptFailException("1001");
            }
            catch (CertificateException c) {
                throw new DecryptFailException("1002");
            }
            catch (NoSuchAlgorithmException nsA) {
                throw new DecryptFailException("1003");
            }
            catch (UnrecoverableKeyException unE) {
                throw new DecryptFailException("1004");
            }
            catch (KeyStoreException ksE) {
                throw new DecryptFailException("1005");
            }
            catch (InvalidAlgorithmParameterException iA) {
                throw new DecryptFailException("1006");
            }
            catch (NoSuchProviderException nsP) {
                throw new DecryptFailException("1007");
            }
        }
        return null;
    }

    /**
     * Reads the record and picks a path from the master key and the flag. With no master key it
     * GCM-decrypts directly and returns. With a master key and flag 0 it decrypts, then re-saves
     * through encryptAndSave so the record becomes wrapped. With flag 1 it unwraps with the master
     * key first and then GCM-decrypts. Any other flag value returns null.
     */
    @Override
    public final byte[] decrypt(SQLiteDatabase db) throws DecryptFailException {
        // We only use AndroidKeystore for Marshmallow devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        SecretKey key = getOrCreateKey();

        try {
            Vector<byte[]> record = loadRecord(db);
            byte[] enc = record.get(0);
            byte[] iv = record.get(1);
            byte[] masterKeyFlag = record.get(2);


            byte[] masterKey = DatabaseKeyManager.getMasterKey();
            byte[] data = null;
            // The flag is ignored on this path, so a flag-1 record read without a master key fails
            // the GCM tag check, coded 1024. An empty table leaves the IV null, which
            // GCMParameterSpec rejects with IllegalArgumentException, coded 1030.
            if (masterKey == null || masterKey.length <= 0) {
                // No master key, so decrypt with the keystore key only
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                return c.doFinal(enc);
            }

            if (masterKeyFlag[0] == 0) {
                // No password before so we need to migrate to one
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                data = c.doFinal(enc);

                encryptAndSave(db, data);
            } else if (masterKeyFlag[0] == 1) {
                //App has been using master password before
                byte[] unwrapped = CryptoRouter.getInstance().decrypt(enc, masterKey);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                data = c.doFinal(unwrapped);
            }

            SecretData.wipe(masterKey);
            return data;
        } catch (NoSuchAlgorithmException n1) {
            throw new DecryptFailException("1021");
        } catch (NoSuchPaddingException n2) {
            throw new DecryptFailException("1022");
        }  catch (DatabaseException d) {
            throw new DecryptFailException("1023");
        } catch (BadPaddingException b) {
            throw new DecryptFailException("1024");
        }
        catch (InvalidKeyException iK) {
            throw new DecryptFailException("1025");
        }
        catch (IllegalBlockSizeException iB) {
            throw new DecryptFailException("1026");
        }
        catch (InvalidAlgorithmParameterException invE) {
            throw new DecryptFailException("1027");
        }
        catch (DecryptFailException eF) {
            throw new DecryptFailException("1028");
        }
        catch (SecurIDLibException s) {
            throw new DecryptFailException("1029");
        }
        catch (IllegalArgumentException iA) {
            throw new DecryptFailException("1030");
        }
        catch (Exception e) {
            throw new DecryptFailException("1031");
        }
    }

    /**
     * Reads the secret through SoftwareDatabaseStore.decrypt on the same database and re-saves it
     * with encryptAndSave, overwriting row 1 in keystore form. Because the catch takes Exception,
     * every failure leaves this method as code 1031, including the null-data case thrown as 1030
     * inside the try.
     */
    @Override
    public final void migrateLegacyKey(SQLiteDatabase db) throws DecryptFailException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No migration for pre-marshmallow
            return;
        }
        try {
            SoftwareDatabaseStore store = new SoftwareDatabaseStore(context);
            byte[] data = store.decrypt(db);
            if (data == null) {
                throw new DecryptFailException("1030");
            }
            encryptAndSave(db, data);
        }
        catch (Exception e) {
            throw new DecryptFailException("1031");
        }
    }
}
