package com.dallator.eop.editor.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.X509EncodedKeySpec;

/**
 * The DSA public key that LicenseInfo checks licence signatures with. No vendor key is held
 * here, so the default key cannot be made and a signature that needs it is never verified.
 */
public class DsaPublicKey implements java.security.interfaces.DSAPublicKey {

	private final java.security.interfaces.DSAPublicKey key;

	/**
	 * The vendor's key: none is available, so this always fails and the signature check refuses.
	 */
	public DsaPublicKey() throws InvalidKeyException {
		throw new InvalidKeyException("no public key");
	}

	/**
	 * A key given in the licence (its publickey element), as hex digits of the X.509 encoding.
	 */
	public DsaPublicKey(String key) throws GeneralSecurityException {
		byte[] encoded = new BigInteger(key, 16).toByteArray();
		this.key = (java.security.interfaces.DSAPublicKey) KeyFactory.getInstance("DSA")
				.generatePublic(new X509EncodedKeySpec(encoded));
	}

	public BigInteger getY() {
		return key.getY();
	}

	public DSAParams getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
