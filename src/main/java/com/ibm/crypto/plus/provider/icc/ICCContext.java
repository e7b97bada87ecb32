/*
 * Wraps a native crypto context handle with its FIPS flag and caches string values read from the
 * native library. createContext initializes the native side, wraps the returned handle and
 * registers the new object with NativeInterface. The version and install path are loaded lazily
 * per instance, and the library build date once per class. In each case the field starts as the
 * EMPTY sentinel and is replaced on the first successful query.
 */
package com.ibm.crypto.plus.provider.icc;

public final class ICCContext
{
	// Distinct sentinel instance; compared by identity to detect "not yet loaded".
	static final String EMPTY = new String();
	/**
	 * Value identifiers passed to CTX_getValue through queryValue; loadICCVersion uses
	 * FIELD_VERSION and loadICCInstallPath uses FIELD_INSTALL_PATH.
	 */
	private static final int FIELD_ZERO = 0;
	private static final int FIELD_INSTALL_PATH = 1;
	private static final int FIELD_VERSION = 2;
	private static final boolean enabled = true;
	private static final boolean disabled = false;
	/**
	 * Handle returned by initializeICC; getId exposes it and queryValue passes it to every native
	 * value lookup.
	 */
	private long handle;
	private boolean fips;
	/**
	 * If the native query throws, the field stays EMPTY and the next getter call retries the
	 * lookup.
	 */
	private String iccVersion = ICCContext.EMPTY;
	private String iccInstallPath = ICCContext.EMPTY;
	private static String libraryBuildDate;
	private static final String[] stringTable = new String[] { decode(""), decode("") };

	static {
		libraryBuildDate = ICCContext.EMPTY;
	}

	// XOR-decodes an encoded string literal.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by index mod 5; for example, index 7 gives 7 % 5
			// = 2 and so key 40.
			switch (i % 5) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static ICCContext createContext(boolean fipsMode) throws ICCException {
		// If initializeICC throws, no context is built or registered.
		long handle = NativeInterface.initializeICC(fipsMode);
		ICCContext context = new ICCContext(handle, fipsMode);

		NativeInterface.registerContext(context);

		return context;
	}

	private ICCContext(long handle, boolean fipsMode) {
		this.handle = handle;
		this.fips = fipsMode;
	}

	public long getId() {
		return this.handle;
	}

	public boolean isFIPS() {
		return this.fips;
	}

	public String getICCVersion() throws ICCException {
		// Unlocked first check; the loader checks again under the lock so concurrent first callers
		// do not both overwrite the value.
		if (this.iccVersion == EMPTY) {
			loadICCVersion();
		}

		String str = this.iccVersion;

		return str;
	}

	public String getICCInstallPath() throws ICCException {
		if (this.iccInstallPath == EMPTY) {
			loadICCInstallPath();
		}

		String str = this.iccInstallPath;

		return str;
	}

	public static String getLibraryBuildDate() {
		if (libraryBuildDate == EMPTY) {
			loadLibraryBuildDate();
		}

		return libraryBuildDate;
	}

	private synchronized void loadICCVersion() throws ICCException {
		if (this.iccVersion == EMPTY)
			this.iccVersion = queryValue(FIELD_VERSION);
	}

	private synchronized void loadICCInstallPath() throws ICCException {
		if (this.iccInstallPath == EMPTY)
			this.iccInstallPath = queryValue(FIELD_INSTALL_PATH);
	}

	/**
	 * Locks on the class, not on an instance, because the cached date is static.
	 */
	private static synchronized void loadLibraryBuildDate() {
		if (libraryBuildDate == EMPTY)
			libraryBuildDate = NativeInterface.getLibraryBuildDate();
	}

	private String queryValue(int valueId) throws ICCException {
		return NativeInterface.CTX_getValue(this.handle, valueId);
	}

	@Override
	public String toString() {
		// Joins the second table entry, the FIPS flag, the first entry and the handle, in that
		// order.
		return stringTable[1] + this.fips + stringTable[0] + this.handle + "";
	}
}
