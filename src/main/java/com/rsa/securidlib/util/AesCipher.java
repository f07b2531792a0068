/*
 * Computes the results of an algorithm-4 token from its TokenEntry: tokencodes, transaction
 * signatures and package keys. Every path gets the seed through seed(), keys the one shared
 * CipherContext with it and wipes that seed copy at once. generate builds the tokencode input and
 * ends in Digest.decimal. signPin and signTdp go through sign, which checks and then advances the
 * token's signature counter. signMap and signTdp reach the package data through decryptData, which
 * gets the key for the package date from deriveKey.
 */
package com.rsa.securidlib.util;

import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.txsigning.TransactionSigner;
import com.rsa.securidlib.util.keys.CipherKey;
import com.rsa.securidlib.util.provider.ProviderDecryptException;
import com.rsa.securidlib.util.provider.ProviderInitException;
import com.rsa.securidlib.util.provider.ProviderParameterException;
import com.rsa.securidlib.util.provider.ProviderSigningException;
import com.rsa.securidlib.util.provider.ProviderTransactionException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;


/**
 * An algorithm-4 token: AES-128 under its seed. All results are CBC-MACs (CbcMac, zero IV, keyed
 * with the seed) over 16-byte blocks, short blocks zero-filled:
 * <ul>
 * <li>tokencode: [BCD start of the interval (UTC, 7), interval (3), digits (1), last 8 serial
 * digits packed (4), 4], [serial (12), 0, 0, 0, PIN length], the PIN (type 33 only); the first 15
 * hex digits modulo 10^digits;</li>
 * <li>signature: ['S' or 'T' for a package, signature number (4), data length (4), PIN length (1),
 * 0...], the PIN (UTF-8), the data;</li>
 * <li>package key of a date (deriveKey): the seed encrypts [BCD date (7), packed serial (4), 0...,
 * 'K'].</li>
 * </ul>
 * A package holds its transaction data AES-128-CBC/PKCS5 encrypted under the key of its key time,
 * as "name=value" lines (UTF-8).
 */
public final class AesCipher implements CipherKey {

	/**
	 * The transaction data of the token: its metadata holds the counters.
	 */
	public final class TxData {
		/**
		 * Being an inner class, it reads the enclosing cipher's token; the object returned is the
		 * token's own metadata, not a copy.
		 */
		public final TokenMetadata getTxInfo() {
			return token.metadata;
		}
	}

	public final TxData txData = new TxData();

	private final TokenEntry token;

	/**
	 * Shared by deriveKey and every MAC; each use sets the key first, so no key carries over
	 * between calls and they may run in any order.
	 */
	private final CipherContext cipher = new CipherContext();

	public AesCipher(TokenEntry token) {
		this.token = token;
	}

	public final CipherContext getCipher() {
		return cipher;
	}

	/**
	 * @return true for a token in the default mode (0)
	 */
	public final boolean isNormal() {
		return token.metadata.getMode() == 0;
	}

	public final int getSignatureCount() {
		return token.metadata.getTxCount();
	}

	/**
	 * Wipe every byte[] in blocks, then empty it.
	 */
	public static void clear(Vector blocks) {
		for (int i = 0; i < blocks.size(); i++) {
			CipherContext.wipe((byte[]) blocks.elementAt(i));
		}
		// Emptying after wiping leaves the vector holding no references to the wiped arrays.
		blocks.clear();
	}

	/**
	 * @param time the time in milliseconds
	 * @param pin the PIN, mixed in for type 33 only
	 * @return the tokencode of the interval that holds time
	 */
	public final String generate(long time, byte[] pin) throws ProviderSigningException,
			ProviderInitException, ProviderDecryptException, ProviderParameterException {
		TokenMetadata m = token.metadata;
		int digits = m.getLength();
		int interval = m.getInterval();
		// Digit counts outside 4..8 and intervals outside 10..86400 seconds are refused before any
		// seed is decrypted.
		if (digits < 4 || digits > 8 || interval < 10 || interval > 24 * 60 * 60) {
			throw new ProviderParameterException();
		}
		// A PIN given for any other type is ignored; an empty PIN adds no blocks, so the MAC
		// covers only the 32-byte head.
		if (pin == null || m.getType() != 33) {
			pin = new byte[0];
		}
		TimeUtils t = new TimeUtils();
		t.setTime(time);
		t.setInterval(interval);
		// Two MAC blocks: bytes 0..15 hold time, interval, digit count and packed serial, bytes
		// 16..31 the serial characters and the PIN length; unset bytes stay zero.
		byte[] head = new byte[32];
		System.arraycopy(BcdCodec.toBcdTimestamp(t.getIntervalStart(0), TimeUtils.TIME_ZONE), 0, head, 0, 7);
		// Interval as 3 big-endian bytes: 60 seconds gives 00 00 3C, and the 86400 maximum (01 51
		// 80) still fits.
		head[7] = (byte) (interval >>> 16);
		head[8] = (byte) (interval >>> 8);
		head[9] = (byte) interval;
		head[10] = (byte) digits;
		System.arraycopy(HexCodec.parseHex(m.getSerialNumber(), 4, 1), 0, head, 11, 4);
		head[15] = 4;
		byte[] serial = m.getSerialNumber().getBytes(StandardCharsets.UTF_8);
		// At most 12 serial characters are used; a shorter serial leaves zeros up to the PIN
		// length in byte 31.
		System.arraycopy(serial, 0, head, 16, Math.min(12, serial.length));
		head[31] = (byte) pin.length;
		// Example: a 4-byte PIN adds one zero-filled block, so the CBC-MAC runs over 3 blocks.
		byte[] mac = mac(head, pin, null);
		String code = Digest.decimal(mac, digits);
		CipherContext.wipe(mac);
		return code;
	}

	public final byte[] signPin(byte[] txData, String pin)
			throws ProviderSigningException, ProviderParameterException, ProviderDecryptException {
		return sign('S', txData, pin);
	}

	/**
	 * Sign the transaction data of a package whose MAC the signer has checked.
	 */
	public final byte[] signTdp(String pin, TransactionSigner signer)
			throws ProviderSigningException, ProviderParameterException, ProviderDecryptException {
		// decryptData wipes the derived key itself; the plaintext is wiped here once it is signed.
		byte[] data = decryptData(signer);
		byte[] sig = sign('T', data, pin);
		SecretData.wipe(data);
		return sig;
	}

	/**
	 * Check the MAC of the package, then return its transaction data as a map.
	 * 
	 * @param tdp the package the signer was built from (the signer holds it parsed)
	 */
	public final HashMap<String, byte[]> signMap(byte[] tdp, TransactionSigner signer)
			throws ProviderParameterException, ProviderTransactionException {
		// The signer is bound to this token and marked before parse runs; an
		// InvalidParameterException from parse becomes ProviderParameterException below.
		signer.setCipher(this);
		signer.markVerified();
		HashMap<String, byte[]> map = new HashMap<String, byte[]>();
		try {
			signer.parse();
			byte[] data = decryptData(signer);
			// Split on LF only: trailing empty lines are dropped, but empty data still yields one
			// empty line and is refused.
			String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
			SecretData.wipe(data);
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				// eq 0 means an empty name and -1 no '=' at all; either rejects the whole package.
				// Only the first '=' splits, so "a=b=c" maps a to "b=c", and a repeated name keeps
				// its last value.
				if (eq <= 0) {
					throw new ProviderTransactionException("invalid transaction data");
				}
				map.put(lines[i].substring(0, eq), lines[i].substring(eq + 1).getBytes(StandardCharsets.UTF_8));
			}
		} catch (InvalidParameterException e) {
			throw new ProviderParameterException();
		} catch (ProviderDecryptException e) {
			// Only seed() raises this here, because decryptData reports its own AES failures as
			// parameter errors.
			throw new ProviderTransactionException("cannot decrypt transaction data");
		}
		return map;
	}

	@Override
	public final byte[] deriveKey(Date keyDate) throws ProviderDecryptException {
		// Layout: bytes 0..6 BCD date, 7..10 packed serial, 11..14 zero, 15 'K'; one AES
		// encryption of this block under the seed is the key.
		byte[] block = new byte[16];
		System.arraycopy(BcdCodec.toBcdTimestamp(keyDate, TimeUtils.TIME_ZONE), 0, block, 0, 7);
		System.arraycopy(HexCodec.parseHex(token.metadata.getSerialNumber(), 4, 1), 0, block, 7, 4);
		block[15] = 'K';
		byte[] seed = seed();
		cipher.setKey(seed, 0, true);
		// The seed copy is wiped as soon as the context holds it; the returned key is the caller's
		// to wipe, as decryptData does in finally.
		SecretData.wipe(seed);
		byte[] key = new byte[16];
		cipher.cipherBlock(block, key);
		return key;
	}

	/**
	 * Signatures are counted; once the count reaches a maximum above 0, signing is refused.
	 */
	private byte[] sign(char kind, byte[] data, String pin)
			throws ProviderSigningException, ProviderDecryptException {
		TokenMetadata m = token.metadata;
		// A maximum of 0 means no limit. Example: maximum 5 with 5 already made gives count 6 and
		// a refusal.
		int count = m.getTxCount() + 1;
		if (m.getMaxTxCount() > 0 && count > m.getMaxTxCount()) {
			throw new ProviderSigningException("maximum signature count reached");
		}
		byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
		byte[] head = new byte[16];
		head[0] = (byte) kind;
		for (int i = 0; i < 4; i++) {
			// Count and data length are big-endian: count 258 is 00 00 01 02 in bytes 1..4.
			head[1 + i] = (byte) (count >>> (24 - 8 * i));
			head[5 + i] = (byte) (data.length >>> (24 - 8 * i));
		}
		head[9] = (byte) pinBytes.length;
		byte[] sig = mac(head, pinBytes, data);
		SecretData.wipe(pinBytes);
		// Counter and time advance only after the MAC succeeds, so a failed seed decryption leaves
		// them unchanged.
		token.setTxCount(count);
		token.setLastTxTime(System.currentTimeMillis());
		return sig;
	}

	/**
	 * CBC-MAC under the seed over head, then a and b (if not null) each zero-filled to whole blocks.
	 */
	private byte[] mac(byte[] head, byte[] a, byte[] b) throws ProviderDecryptException {
		// Each part starts on a block boundary: head, PIN and data are zero-filled separately, not
		// run together.
		Vector<byte[]> blocks = new Vector<byte[]>();
		addBlocks(blocks, head);
		addBlocks(blocks, a);
		if (b != null) {
			addBlocks(blocks, b);
		}
		byte[] seed = seed();
		byte[] mac = new CbcMac(cipher, null).compute(blocks, seed);
		SecretData.wipe(seed);
		// The block copies hold PIN and data, so all are wiped before return.
		clear(blocks);
		return mac;
	}

	private static void addBlocks(Vector<byte[]> blocks, byte[] data) {
		// Example: 20 bytes give two blocks, the second holding 4 bytes and 12 zeros; an empty
		// array gives none.
		for (int i = 0; i < data.length; i += 16) {
			byte[] block = new byte[16];
			System.arraycopy(data, i, block, 0, Math.min(16, data.length - i));
			blocks.add(block);
		}
	}

	private byte[] seed() throws ProviderDecryptException {
		byte[] seed;
		try {
			seed = token.secret.decrypt();
		} catch (Exception e) {
			throw new ProviderDecryptException();
		}
		if (seed == null) {
			throw new ProviderDecryptException();
		}
		return seed;
	}

	/**
	 * @return the transaction data of the package, decrypted under the key of its key time
	 */
	private byte[] decryptData(TransactionSigner signer) throws ProviderParameterException, ProviderDecryptException {
		Date keyDate;
		try {
			// A missing or unreadable key time makes the package unusable.
			keyDate = signer.getKeyDate();
		} catch (Exception e) {
			throw new ProviderParameterException();
		}
		if (keyDate == null) {
			throw new ProviderParameterException();
		}
		byte[] key = deriveKey(keyDate);
		try {
			com.rsa.securidlib.android.crypto.AesCipher aes = new com.rsa.securidlib.android.crypto.AesCipher();
			// AES-128-CBC with PKCS5 padding, IV and ciphertext taken Base64 from the package; any
			// failure, bad padding included, is a parameter error.
			aes.initCiphers(key, CipherFactory.Mode.CBC, CipherFactory.Padding.PKCS5Padding,
					Base64Util.decode(signer.getInitVector()));
			return aes.decrypt(Base64Util.decode(signer.getEncryptedData()));
		} catch (Exception e) {
			throw new ProviderParameterException();
		} finally {
			// The derived key is wiped on every path, success or failure.
			SecretData.wipe(key);
		}
	}
}
