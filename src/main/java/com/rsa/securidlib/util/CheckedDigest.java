package com.rsa.securidlib.util;

/**
 * Wrapper to a regular Digest. CheckedDigest adds error detection: render(int) can be called only
 * if feedObject(TimeUtils) and feedBytes(byte[]) have already been called.
 * 
 */
public final class CheckedDigest extends Digest {
	// A CheckedDigest requires you first feed both Object(s) and bytes before render() can be called.
	// Multiple calls to each methods are fine.
	private boolean bytesFed;
	private boolean objectFed;

	/**
	 * Constructor
	 */
	public CheckedDigest() {
		super();

		setMode(0);
		keyed = false;
		count = 0;
		bytesFed = false;
		objectFed = false;
	}

	@Override
	public final void feedObject(TimeUtils o) {
		objectFed = true;
		super.feedObject(o);
	}

	@Override
	public final void feedBytes(byte[] b) {
		bytesFed = true;
		super.feedBytes(b);
	}

	/**
	 * Both feeds must have happened at least once since construction. Nothing clears the flags, so
	 * render() may then be called repeatedly.
	 */
	@Override
	public final String render(int index) {
		if (!bytesFed) {
			throw new IllegalArgumentException(); // logic error
		}
		if (!objectFed) {
			throw new IllegalArgumentException(); // logic error
		}

		return super.render(index);
	}
}
