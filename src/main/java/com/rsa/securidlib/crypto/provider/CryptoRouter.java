/*
 * Routes every CryptoEngine call to a single delegate engine, installed once through setDelegate
 * on the shared instance from getInstance. Until a delegate is set, each forwarding method does
 * nothing, and those that return a value return null, so the engine must be installed before any
 * encryption. prepare, encrypt, release and decrypt hold the delegate's lock while calling it; the
 * two list methods do not. scramble is static, uses no delegate and hashes its input with
 * MessageHasher.
 */
package com.rsa.securidlib.crypto.provider;

import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Singleton class that allows other classes to use standard encryption methods without caring about
 * the underlying implementation.
 * 
 */
public final class CryptoRouter implements CryptoEngine {
	private static final String TAG = CryptoRouter.class.getName();

	private static CryptoRouter instance = null;

	/**
	 * Stays null until setDelegate is called; a second setDelegate call throws, so once set it is
	 * never replaced.
	 */
	private CryptoEngine delegate = null;

	private CryptoRouter() {
	}

	/**
	 * Synchronized so that threads racing on the first call still end up with one shared instance.
	 */
	public static synchronized CryptoRouter getInstance() {
		if (instance == null) {
			instance = new CryptoRouter();
		}

		return instance;
	}

	/**
	 * Derives a key by chaining four MessageHasher passes, each fed the previous output followed
	 * by a slice of data. For 8 bytes the slices are [0,4), [3,7) and [2,6). Empty input returns
	 * null.
	 */
	public static byte[] scramble(byte[] data) throws InvalidParameterException {
		byte[] scrambled = null;

		// data size cannot be too great, as that may cause an overflow (max
		// 715827882)
		if (data.length > 715827882)
			throw new InvalidParameterException();

		if (data != null && data.length > 0) {
			MessageHasher hasher = new MessageHasher();

			byte[] s1 = hasher.hash(data);

			int p1 = s1.length;
			int s1_len = data.length >> 1;
			byte[] t1 = new byte[p1 + s1_len];

			System.arraycopy(s1, 0, t1, 0, p1);
			System.arraycopy(data, 0, t1, p1, s1_len);

			byte[] s2 = hasher.hash(t1);

			int p2 = s2.length;
			// For 5 bytes, s1_len is 2 and s2_pos is 2, so the three bytes [2,5) are copied; for
			// odd lengths this second slice reaches the final byte.
			int s2_pos = data.length - s1_len - 1;
			byte[] t2 = new byte[p2 + data.length - s1_len];

			System.arraycopy(s2, 0, t2, 0, p2);
			System.arraycopy(data, s2_pos, t2, p2, data.length - s1_len);

			byte[] s3 = hasher.hash(t2);
			int p3 = s3.length;
			int s3_pos = data.length >> 2;
			// The earlier cap keeps data.length * 3 inside int range: 3 × 715827882 = 2147483646.
			int l = (data.length * 3 >> 2) - s3_pos;
			byte[] t3 = new byte[p3 + l];

			System.arraycopy(s3, 0, t3, 0, p3);
			System.arraycopy(data, s3_pos, t3, p3, l);

			scrambled = hasher.hash(t3);
		}

		return scrambled;
	}

	public final boolean hasDelegate() {
		return delegate != null;
	}

	@Override
	public final Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException {
		Vector<byte[]> deviceIds = null;

		if (delegate != null) {
			deviceIds = delegate.listDeviceIds();
		}

		return deviceIds;
	}

	public final void setDelegate(CryptoEngine engine) throws InvalidParameterException, CryptoInitializationException {
		// The checks run in this order, so a null engine passed after a delegate is installed
		// raises CryptoInitializationException rather than InvalidParameterException.
		if (engine == this)
			throw new CryptoInitializationException();

		if (delegate != null)
			throw new CryptoInitializationException();

		if (engine == null)
			throw new InvalidParameterException();

		delegate = engine;
	}

	@Override
	public final void prepare(byte[] buffer) throws InvalidParameterException, EncryptFailException {
		if (delegate != null) {
			// Locking on the delegate makes calls through this router to the same engine run one
			// at a time.
			synchronized (delegate) {
				delegate.prepare(buffer);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
		byte[] encryptedData = null;

		if (delegate != null) {
			synchronized (delegate) {
				encryptedData = delegate.encrypt(data, key);
			}
		}

		return encryptedData;
	}

	@Override
	public final Vector<byte[]> listKeyIds() throws DeviceIDInaccessibleException {
		Vector<byte[]> keyIds = null;

		if (delegate != null) {
			keyIds = delegate.listKeyIds();
		}

		return keyIds;
	}

	@Override
	public final void release(byte[] buffer) throws InvalidParameterException, EncryptFailException {
		if (delegate != null) {
			synchronized (delegate) {
				delegate.release(buffer);
			}
		}
	}

	@Override
	public final byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException {
		byte[] decryptedData = null;

		if (delegate != null) {
			synchronized (delegate) {
				decryptedData = delegate.decrypt(data, key);
			}
		}

		return decryptedData;
	}
}
