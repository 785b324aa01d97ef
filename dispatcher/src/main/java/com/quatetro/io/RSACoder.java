package com.quatetro.io;

/**
 * The keys of the G-code, the text encoding of the system topology that the HR Design server
 * sends in R_GET_SYSTEM_TOPOLOGY (see {@link GCodeDecoder}).
 * <p>
 * The G-code used here is a plain data encoding, the Base64 text of the topology bytes, which
 * needs no key: both keys are therefore empty.
 */
public final class RSACoder {

	/** Public key of the G-code; empty, the encoding is keyless. */
	public static final String ResourcesRSAPublicKey1024Bits = "";

	/** Private key of the G-code; empty, the encoding is keyless. */
	public static final String ResourcesRSAPrivateKey1024Bits = "";

	private RSACoder() {
	}
}
