package com.quatetro.io;

import java.util.Base64;

/**
 * Decodes a G-coded text, the encoding of the system topology in R_GET_SYSTEM_TOPOLOGY: the
 * Base64 text (RFC 2045 alphabet; line breaks and other characters outside the alphabet are
 * ignored) of the topology bytes, i.e. of the UTF-8 XML document. The keys of {@link RSACoder}
 * are accepted as given; the encoding needs none.
 */
public class GCodeDecoder {

	private final byte[] decodedBytes;

	/**
	 * @param encoded the G-coded text
	 * @param publicKey {@link RSACoder#ResourcesRSAPublicKey1024Bits}
	 * @param privateKey {@link RSACoder#ResourcesRSAPrivateKey1024Bits}
	 * @throws GCoderException if the text is null or not valid Base64
	 */
	public GCodeDecoder(String encoded, String publicKey, String privateKey) throws GCoderException {
		if (encoded == null) {
			throw new GCoderException("No G-coded text to decode", null);
		}
		try {
			this.decodedBytes = Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new GCoderException("Invalid G-coded text: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the decoded bytes
	 */
	public byte[] getDecodedBytes() {
		return decodedBytes;
	}
}
