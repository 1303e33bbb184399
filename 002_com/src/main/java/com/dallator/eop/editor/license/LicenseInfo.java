/*
 * Holds the fields of a parsed license and decides whether the license may run. Each
 * value-carrying setter stores its field and also appends the value to contentBuffer, so the
 * buffer's text depends on the order in which the setters are called. toString returns that text,
 * and it is what both the checksum and the license signature cover. validate runs its checks in a
 * fixed order, records a failure's message through setLastError and throws EditorException with
 * it. For OEM licenses with a public key, validate first fetches a signed reply to a random
 * challenge, which verifyLicense then checks, so every setter must be called before validate.
 */
package com.dallator.eop.editor.license;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.editor.crypto.DsaPublicKey;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.LangBase;

import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import java.util.Vector;

public class LicenseInfo {

	String licensee;

	boolean educational = false;

	String street;
	String siteStreet;
	String city;
	String siteCity;
	String country;
	String siteCountry; 
	String providedBy;
	String product;
	String majorVersion;	
	String minorVersion;
	Vector serverNames;
	boolean noActivation = false;
	String activationUrl;
	boolean noEvalWatermark = false;
	boolean noLabel = false;
	boolean versionTrackEnabled = false;
	String bundledWith;
	Vector conditions;
	String publicKey;
	String servletUrl;
	String signDate;
	String signature;
	String checksum;
	String addonProductName;
	String remoteData;
	String unit;

	/**
	 * Concatenation of the signed values in setter call order. setChecksum, setSignature,
	 * setEnabled and setLastError never append to it, and boolean setters append a fixed word only
	 * when set to true, so false and never-set look the same in the signed text.
	 */
	StringBuffer contentBuffer = new StringBuffer();
	/**
	 * Message of the most recent failed check; validate throws with it.
	 */
	String lastError;
	/**
	 * Maps an add-on product name to its serial number; filled by addSerialNumber.
	 */
	Hashtable serialNumbers;

	String expirationDate;
	String maintenanceExpirationDate;
	String licenseType;
	String purchaseDate;
	OptionsDelegate licenseDetails;
	String sdkProductName = "edit-on JavaBean SDK";
	String serialNo;
	boolean enabled = true;
	/**
	 * Product text passed to the constructor; validate accepts a license whose product equals or
	 * starts with it.
	 */
	String expectedPrefix;
	LangBase messages;
	String expiredMessage;
	String failedMessage;
	/**
	 * Suffix added to most error messages; replaced with a contact-the-administrator line when the
	 * license type is OEM.
	 */
	String purchaseNote;

	/**
	 * Reads the LICENSEEXPIRED, OEMFAILED, CONTACTADMIN, DEMOMODE and PURCHASE messages up front,
	 * so the message texts are fixed at construction.
	 */
	public LicenseInfo(String product, LangBase messages) {
		this.messages = messages;
		
		expectedPrefix = product;
		
		serverNames = new Vector();
		conditions = new Vector();
		
		serialNumbers = new Hashtable();

		expiredMessage = messages.getString("LICENSEEXPIRED");
		failedMessage = messages.getString("OEMFAILED") + "\n" +
		                messages.getString("CONTACTADMIN") + "\n" +
		                messages.getString("DEMOMODE");
		purchaseNote = "\n" + messages.getString("PURCHASE")  + " http://www.vendor.example.\n" + messages.getString("DEMOMODE");
		
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;

		// Appending here makes the serial number part of the signed content; the setters below
		// follow the same pattern.
		contentBuffer.append(serialNo);
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;

		contentBuffer.append(licensee);
	}

	public boolean isEducational() {
		return educational;
	}

	public void setEducational(boolean educational) {
		this.educational	= educational;

		// Only a true value is recorded in the signed content, as the fixed word
		// educationalinstitutionsonly.
		if (educational) {
			contentBuffer.append("educationalinstitutionsonly");
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String x) {
		city = x;

		contentBuffer.append(x);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String x) {
		country = x;

		contentBuffer.append(x);
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String x) {
		street = x;

		contentBuffer.append(x);
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String x) {
		product = x;

		contentBuffer.append(x);
	}

	public String getProvidedBy() {
		return providedBy;
	}

	public void setProvidedBy(String x) {
		providedBy = x;

		contentBuffer.append(x);
	}

	public String getMajorVersion() {
		return majorVersion;
	}
	
	public void setMajorVersion(String x) {
		majorVersion = x;

		contentBuffer.append(x);
	}

	public String getMinorVersion() {
		return minorVersion;
	}
	
	public void setMinorVersion(String x) {
		minorVersion = x;

		contentBuffer.append(x);
	}

	public String getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(String x) {
		licenseType = x;

		contentBuffer.append(x);
		
		// Case-insensitive match; for OEM licenses, later error messages end with a
		// contact-the-administrator line instead of the purchase hint.
		if (x.equalsIgnoreCase("OEM")) {
			purchaseNote = "\n" + messages.getString("CONTACTADMIN");
		}
	}

	/**
	 * Entries are compared with equals against the lowercased codebase host in validate, so a name
	 * only matches if it was stored in lowercase.
	 */
	public void addServerName(String serverName) {
		serverNames.addElement(serverName);

		contentBuffer.append(serverName);
	}
	
	public Vector getServerNames() {
		return serverNames;
	}
	
	public String getActivationUrl() {
		return activationUrl;
	}

	public void setActivationUrl(String x) {
		activationUrl = x;

		contentBuffer.append(x);
	}

	public String getAmount() {
		return amount;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;

		contentBuffer.append(amount);
	}
	String amount;
	
	public String getBundledWith() {
		return bundledWith;
	}

	public void setBundledWith(String x) {
		bundledWith = x;

		contentBuffer.append(x);
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String x) {
		// Not appended to contentBuffer: the checksum is computed over the buffer plus the
		// signature, so it cannot be part of its own input.
		checksum = x;
	}

	public Vector getConditions() {
		return conditions;
	}

	public void addCondition(String x) {
		conditions.addElement(x);

		contentBuffer.append(x);
	}

	public Hashtable getSerialNumbers() {
		return serialNumbers;
	}

	public void addSerialNumber(String product, String serialNo) {
		serialNumbers.put(product, serialNo);

		contentBuffer.append(product);
		contentBuffer.append(serialNo);
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String x) {
		expirationDate = x;

		contentBuffer.append(x);
	}

	public String getSiteCity() {
		return siteCity;
	}
	
	public void setSiteCity(String x) {
		siteCity = x;

		contentBuffer.append(x);
	}
	
	public String getSiteCountry() {
		return siteCountry;
	}

	public void setSiteCountry(String x) {
		siteCountry = x;

		contentBuffer.append(x);
	}

	public String getSiteStreet() {
		return siteStreet;
	}
	
	public void setSiteStreet(String x) {
		siteStreet = x;

		contentBuffer.append(x);
	}

	public String getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	public void setMaintenanceExpirationDate(String x) {
		maintenanceExpirationDate = x;

		contentBuffer.append(x);
	}

	public boolean isNoActivation() {
		return noActivation;
	}
	
	public void setNoActivation(boolean x) {
		noActivation = x;

		if (x) {
			contentBuffer.append("noactivation");
		}
	}

	public boolean isNoEvalWatermark() {
		return noEvalWatermark;
	}

	public void setNoEvalWatermark(boolean x) {
		noEvalWatermark = x;

		if (x) {
			contentBuffer.append("noevalwatermark");
		}
	}

	public boolean isNoLabel() {
		return noLabel;
	}
	
	public void setNoLabel(boolean x) {
		noLabel = x;
		
		if (x) {
			contentBuffer.append("nolabel");
		}
	}
	
	public void setVersionTrackEnabled(boolean versionTrackEnabled) {
		this.versionTrackEnabled	= versionTrackEnabled;
		
		if (versionTrackEnabled) {
			contentBuffer.append("versiotrackenabled");
		}
	}
	
	public boolean isVersionTrackEnabled() {
		return versionTrackEnabled;
	}
	
	public String getPublicKey() {
		return publicKey;
	}
	
	public void setPublicKey(String x) {
		publicKey = x;

		contentBuffer.append(x);
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(String x) {
		purchaseDate = x;

		contentBuffer.append(x);
	}

	public String getServletUrl() {
		return servletUrl;
	}

	public void setServletUrl(String x) {
		servletUrl = x;

		contentBuffer.append(x);
	}
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String x) {
		// Not appended either; the signature is verified against the buffer and is only joined to
		// it when the checksum is computed.
		signature = x;
	}

	public String getSignDate() {
		return signDate;
	}

	public void setSignDate(String x) {
		signDate = x;

		contentBuffer.append(x);
	}

	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String x) {
		unit = x;

		contentBuffer.append(x);
	}

	/**
	 * Exact comparison with sdkProductName; an SDK license skips the server-name,
	 * unrestricted-license and OEM checks in validate and verifyLicense.
	 */
	public boolean isJavaBeanSdk() {
		return getProduct().equals(sdkProductName);
	}

	public String getAddonProductName() {
		return addonProductName;
	}
	
	public String getRemoteData() {
		return remoteData;
	}
	
	/**
	 * Checks run in this order: product prefix and checksum, major version, expiration, server
	 * names, the evaluation and unrestricted-license rules, the OEM challenge fetch, then
	 * signature verification. The first two throw at once; the others clear valid, and later steps
	 * only run while it is true, so lastError keeps the first failure's message. codebase is
	 * matched against serverNames and used to resolve the servlet; current only takes part in the
	 * local-host test.
	 */
	public void validate(EditorSettings context, URL codebase, URL current) throws EditorException {
		boolean valid = true;

		// Checksum example: if buffer plus signature were the single character A, its byte 0x41
		// gives hex 41 and a sum of 4+1, so checksum would have to be the text 5.
		if (!(getProduct().equals(expectedPrefix) || getProduct().startsWith(expectedPrefix))
			|| !checksum.equals(hexDigitSum(contentBuffer.toString() + signature))) {
				/*
				 * Wrong product or checksum mismatch.
				 */
				setLastError(messages.getString("LICENSEINVALID") + purchaseNote);
				throw new EditorException(lastError);
			}

		// Only major version 5 is accepted, compared as text, so values such as 05 or 5.0 fail.
		if (!(getMajorVersion().equals("5"))) {
			/*
			 * Wrong major version.
			 */
			setLastError(messages.getString("LICENSENOTALLOWED1") + purchaseNote);
			throw new EditorException(lastError);
		}

		// An absent or empty expiration date means there is no expiry check here.
		if (expirationDate != null && expirationDate.length() != 0) {
			try {
				SimpleDateFormat formatter =
					(SimpleDateFormat) DateFormat.getDateInstance();
				// The date text must be yyyy-MM-dd; a parse failure is treated as expired.
				formatter.applyPattern("yyyy-MM-dd");
				Date expireDate = formatter.parse(getExpirationDate());
				GregorianCalendar calendar1 = new GregorianCalendar();
				calendar1.setTime(expireDate);

				GregorianCalendar calendar2 = new GregorianCalendar();
				// Comparing now minus one day with midnight at the start of the expiry day keeps
				// the license valid through that whole day: at noon on the expiry day, yesterday
				// noon is still before that midnight, but at noon on the next day it is not.
				calendar2.add(Calendar.DAY_OF_MONTH, -1);
				valid = calendar2.before(calendar1);
				
				if (!valid) {
					setLastError(expiredMessage + purchaseNote);
				}
			} catch (Exception e) {
				setLastError(expiredMessage + purchaseNote);
				valid = false;
			}
		}

		if (!isJavaBeanSdk() && valid && serverNames.isEmpty() == false) {
			// the server list is skipped when both hosts are local
			if (!areBothLocal(codebase, current)) {
				// Only the codebase host is matched, lowercased; the port and the current page's
				// host are not used.
				String hostName = codebase.getHost().toLowerCase();

				valid = serverNames.contains(hostName);

				if (!valid) {
					setLastError(messages.getString("LICENSENOTALLOWED2") + " "
						+ hostName + purchaseNote);
				}
			}
		}

		// An evaluation license must carry an expiration date.
		if (valid && licenseType.equalsIgnoreCase("Evaluation")
			&& (expirationDate == null || expirationDate.length() == 0)) {
			/*
			 * An evaluation license without valid expiration date.
			 */
			valid = false;
			setLastError(messages.getString("LICENSEILEGAL") + purchaseNote);
		}
		// A non-SDK license with neither server names nor an expiry date is only allowed when it
		// is OEM with a public key, which the next step verifies online.
		if (!isJavaBeanSdk() && valid
			&& serverNames.isEmpty()
			&& (expirationDate == null || expirationDate.length() == 0)
			&& (!licenseType.equalsIgnoreCase("OEM") || publicKey == null)) {
			/*
			 * A license without server names, expiration date or OEM public key.
			 */
			valid = false;
			setLastError(messages.getString("LICENSEILEGAL") + purchaseNote);
		}
		if (!isJavaBeanSdk() && valid && licenseType.equalsIgnoreCase("OEM")
			&& publicKey != null) {
			try {
				// request a signed answer to a random number from the servlet
				SecureRandom r = new SecureRandom();
				// The random challenge is kept in addonProductName, which verifyLicense later
				// treats as the signed data for the reply stored in remoteData.
				addonProductName = "" + r.nextInt();

				URL vendorURL;
				// When the context gives a language name, it is put in front of servletUrl before
				// resolving against codebase.
				String basePath = context.getLanguageName();
				if (basePath != null) {
					vendorURL = new URL(codebase, basePath + servletUrl);
				} else {
					vendorURL = new URL(codebase, servletUrl);
				}

				// The resolved servlet must be on the codebase host; an absolute servletUrl
				// pointing elsewhere fails like any other fetch error.
				if (!vendorURL.getHost().equals(codebase.getHost())) {
					throw new Exception();
				}

				String randomnumber = "?randomnumber=" + addonProductName;
				remoteData =
					StreamUtil.readText(
						context,
						vendorURL.toString() + randomnumber);
			} catch (Exception _e) {
				setLastError(failedMessage);
				valid = false;
			}
		}
		// Only reached after every earlier check passed; verifyLicense sets its own message.
		if (valid && !verifyLicense()) {
			valid = false;
		}

		if (!valid) {
			throw new EditorException(lastError);
		}
	}

	/**
	 * First verifies the whole signed content against the signature using the key built without
	 * arguments. Then, for non-SDK OEM licenses with a public key, it verifies the servlet reply
	 * against the challenge using the license's own key.
	 */
	boolean verifyLicense() {
		if (!verifySignature(toString(), getSignature(), null)) {
			setLastError(messages.getString("LICENSEINVALID") + purchaseNote);
			return false;
		}

		if (!isJavaBeanSdk() && getLicenseType().equalsIgnoreCase("OEM")
			&& getPublicKey() != null) {
			try {
				if (!verifySignature(
					getAddonProductName(),
					getRemoteData(),
					getPublicKey())) {
					setLastError(failedMessage);
					return false;
				}
			} catch (Exception e) {
				// then the signature couldn't be verified
				setLastError(failedMessage);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false instead of throwing in three cases: an empty signature, a missing DSA provider
	 * reported as NullPointerException, or any other exception. The signature is hex text
	 * converted through BigInteger to bytes, and data is encoded with the platform default
	 * charset.
	 */
	boolean verifySignature(String data, String signatureString, String key) {
		boolean valid = true;

		try {
			if (signatureString.length() == 0) {
				return false;
			}

			BigInteger signature = new BigInteger(signatureString, 16);

			byte[] sig = signature.toByteArray();
			Signature dsa = null;
			try {
				dsa = Signature.getInstance("DSA");
			} catch (NullPointerException _e) {
				// the signature cannot be checked in this case
				return false;
			}

			// verify signature
			DsaPublicKey publicKey = new DsaPublicKey();
			// A null key selects DsaPublicKey's no-argument constructor; otherwise the key text is
			// passed to it.
			if (key != null) {
				publicKey = new DsaPublicKey(key);
			}

			dsa.initVerify(publicKey);

			dsa.update(data.getBytes());
			valid = dsa.verify(sig);
		} catch (Exception e) {
			e.printStackTrace();

			valid = false;
		}
		return valid;
	}

	boolean areBothLocal(URL codebase, URL current) {
		boolean bothLocal = false;
		String codebaseName = codebase.getHost();
		String currentName = current.getHost();
		if (codebaseName.length() == 0
			&& currentName.length() == 0
			||
			// If the applet is run locally
			(codebaseName.equalsIgnoreCase("localhost")
				&& currentName.equalsIgnoreCase("localhost")))
			bothLocal = true;
		else if (
			(codebaseName.equalsIgnoreCase("127.0.0.1")
				&& currentName.equalsIgnoreCase("127.0.0.1")))
			bothLocal = true;
		return bothLocal;
	}

	/**
	 * Sums the hex digits of the content's bytes.
	 */
	private String hexDigitSum(String content) {
		// BigInteger reads the bytes as a signed two's-complement number. If the first byte's top
		// bit is set, the hex text starts with a minus sign, and the switch ignores it.
		BigInteger i = new BigInteger(content.getBytes());
		String s = i.toString(0x10).toLowerCase();
		char digits[] = s.toCharArray();

		int sum = 0;

		for (int j = 0; j < digits.length; j++) {
			switch (digits[j]) {
				case '0' :
					sum = sum + 0;
					break;
				case '1' :
					sum = sum + 1;
					break;
				case '2' :
					sum = sum + 2;
					break;
				case '3' :
					sum = sum + 3;
					break;
				case '4' :
					sum = sum + 4;
					break;
				case '5' :
					sum = sum + 5;
					break;
				case '6' :
					sum = sum + 6;
					break;
				case '7' :
					sum = sum + 7;
					break;
				case '8' :
					sum = sum + 8;
					break;
				case '9' :
					sum = sum + 9;
					break;
				case 'a' :
					sum = sum + 10;
					break;
				case 'b' :
					sum = sum + 11;
					break;
				case 'c' :
					sum = sum + 12;
					break;
				case 'd' :
					sum = sum + 13;
					break;
				case 'e' :
					sum = sum + 14;
					break;
				case 'f' :
					sum = sum + 15;
					break;
			}
		}

		// The sum is returned as decimal text, which is the form the checksum field must have.
		return "" + sum;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String x) {
		// Every recorded error is also printed to standard output.
		System.out.println(x);
		lastError = x;
	}

	public OptionsDelegate getLicenseDetails() {
		// Created on first request and reused afterwards.
		if (licenseDetails == null) {
			licenseDetails = new OptionsDelegate(this);
		}
		return licenseDetails;
	}

	public String toString() {
		return contentBuffer.toString();
	}

	public void setEnabled(boolean x) {
		enabled = x;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
