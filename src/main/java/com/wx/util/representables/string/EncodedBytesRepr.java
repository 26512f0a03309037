package com.wx.util.representables.string;

import java.util.Base64;

/**
 * Represents bytes as storable text, in Base64.
 */
public class EncodedBytesRepr {

	public String castIn(byte[] value) {
		// Standard alphabet with padding, e.g. {0, -1, 127} gives "AP9/".
		return Base64.getEncoder().encodeToString(value);
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the text is not Base64
	 */
	public byte[] castOut(String value) {
		// Line breaks and the URL-safe characters - and _ are refused.
		return Base64.getDecoder().decode(value);
	}
}
