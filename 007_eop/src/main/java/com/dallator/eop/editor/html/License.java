/*
 * Collects license fields through setters, most of which append their value in call order to a
 * shared buffer that becomes the license string. verify compares the product with the prefix and
 * the stored checksum with a hex digit sum of that buffer plus the salt. It then checks the expiry
 * date, the allowed hosts and, for OEM licenses, fetches a check URL on the base host. Every
 * failure sets errorMessage and ends in a ParseException. getInfo copies the fields into a
 * FontStyle once, so later changes are not reflected.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.resources.FontStyle;
import com.dallator.eop.editor.util.ContentReader;

import java.math.BigInteger;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

/**
 * Holds the fields of a license and verifies it.
 */
public class License {

	String sdkName = "edit-on JavaBean SDK";

	String prefix;

	String product;

	String licensee;

	String type;

	String company;

	String domain;

	String serial;

	String expiryDate;

	String seats;

	String salt;

	String checksum;

	String oemKey;

	String checkUrlPath;

	String oemResponse;

	String randomNumber;

	Vector hosts;

	Vector features;

	/**
	 * The checksum in verify is computed over this text, so changing which setters append, or the
	 * order in which they are called, changes the value compared with the stored checksum.
	 */
	StringBuffer buffer = new StringBuffer();

	boolean labelEnabled = true;

	boolean watermarkEnabled = true;

	/**
	 * Counts calls to the type, company, domain, serial, expiry and seats setters and to each
	 * addFeature. Product, licensee, hosts, OEM key and check path are not counted, and setting a
	 * field twice counts twice.
	 */
	int fieldCount;

	String errorMessage;

	FontStyle cachedInfo;

	/**
	 * Create a license for products named by the given prefix.
	 */
	public License(String prefix) {
		this.prefix = prefix;
		hosts = new Vector();
		features = new Vector();
		fieldCount = 0;
	}

	/**
	 * Set the product.
	 */
	void setProduct(String product) {
		this.product = product;
		buffer.append(product);
	}

	public String getProduct() {
		return product;
	}

	public boolean isSdkLicense() {
		// Throws NullPointerException if setProduct was never called.
		return getProduct().equals(sdkName);
	}

	/**
	 * Set the licensee.
	 */
	void setLicensee(String licensee) {
		this.licensee = licensee;
		buffer.append(licensee);
	}

	public String getLicensee() {
		return licensee;
	}

	/**
	 * Set the license type.
	 */
	void setType(String type) {
		fieldCount++;
		this.type = type;
		buffer.append(type);
	}

	public String getType() {
		return type;
	}

	/**
	 * Set the company name.
	 */
	void setCompany(String company) {
		fieldCount++;
		this.company = company;
		buffer.append(company);
	}

	public String getCompany() {
		return company;
	}

	/**
	 * Set the domain name.
	 */
	void setDomain(String domain) {
		fieldCount++;
		this.domain = domain;
		buffer.append(domain);
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Set the serial number.
	 */
	void setSerial(String serial) {
		fieldCount++;
		this.serial = serial;
		buffer.append(serial);
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * Add host address
	 */
	void addHost(String host) {
		hosts.addElement(host);
		buffer.append(host);
	}

	public Vector getHosts() {
		return hosts;
	}

	/**
	 * Add a feature.
	 */
	void addFeature(String feature) {
		fieldCount++;
		features.addElement(feature);
		buffer.append(feature);
	}

	public Vector getFeatures() {
		return features;
	}

	/**
	 * Check if host is allowed to use the software
	 */
	public boolean isHostAllowed(String host) {
		// Exact, case-sensitive match; verify lowercases the base host before calling, so only
		// lowercase stored hosts can match there.
		return hosts.contains(host);
	}

	/**
	 * Set the expiry date part.
	 */
	void setExpiryDate(String expiryDate) {
		fieldCount++;
		this.expiryDate = expiryDate;
		buffer.append(expiryDate);
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Set the number of seats.
	 */
	void setSeats(String seats) {
		fieldCount++;
		this.seats = seats;
		buffer.append(seats);
	}

	public String getSeats() {
		return seats;
	}

	/**
	 * Set the salt.
	 */
	void setSalt(String salt) {
		// Salt and checksum are not appended to the buffer; the salt only joins the text at
		// comparison time in verify.
		this.salt = salt;
	}

	public String getSalt() {
		return salt;
	}

	/**
	 * Set the checksum.
	 */
	void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getChecksum() {
		return checksum;
	}

	/**
	 * Set if the label is enabled
	 */
	void setLabelEnabled(boolean value) {
		labelEnabled = value;
		// Only the disabled state appends a marker, so the default of true leaves the license
		// string unchanged.
		if (!labelEnabled) {
			buffer.append("nolabel");
		}
	}

	public boolean isLabelEnabled() {
		return labelEnabled;
	}

	/**
	 * Set watermark enabled
	 */
	public void setWatermarkEnabled(boolean value) {
		watermarkEnabled = value;
		if (!watermarkEnabled) {
			buffer.append("noevalwatermark");
		}
	}

	public boolean isWatermarkEnabled() {
		return watermarkEnabled;
	}

	/**
	 * Set the oem key.
	 */
	public void setOemKey(String oemKey) {
		this.oemKey = oemKey;
		buffer.append(this.oemKey);
	}

	public String getOemKey() {
		return oemKey;
	}

	/**
	 * Set the check path part.
	 */
	public void setCheckUrlPath(String checkUrlPath) {
		this.checkUrlPath = checkUrlPath;
		buffer.append(this.checkUrlPath);
	}

	public String getCheckUrlPath() {
		return checkUrlPath;
	}

	/**
	 * Get the random number sent with the OEM check
	 */
	public String getRandomNumber() {
		return randomNumber;
	}

	/**
	 * Get the response of the OEM check
	 */
	public String getOemResponse() {
		return oemResponse;
	}

	/**
	 * Get the license string.
	 */
	public String toString() {
		return buffer.toString();
	}

	/**
	 * Verify the license. Check the checksum, an expiration date and host
	 * @param editorOptions 
	 * @param base 
	 * @param page 
	 */
	public void verify(EditorOptions editorOptions, URL base, URL page) throws ParseException {
		// The product must start with the prefix, and the checksum must equal the digit sum of the
		// buffer followed by the salt.
		if ((!getProduct().equals(prefix) && !getProduct().startsWith(prefix)) || !checksum.equals(hexDigitSum(buffer.toString() + salt))) {
			errorMessage = "The license key is invalid.";
			throw new ParseException("verify error");
		}

		boolean isExpiryDateValid = true;
		boolean isTimeLimitedLicense = true;

		if (expiryDate != null && expiryDate.length() != 0) {
			try {
				// A pattern mismatch or unparsable date lands in the catch below and is reported
				// as an expired license.
				SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
				sdf.applyPattern("MM/dd/yyyy");
				Date expiryDateObject = sdf.parse(getExpiryDate());
				GregorianCalendar expiryCalendar = new GregorianCalendar();
				expiryCalendar.setTime(expiryDateObject);
				GregorianCalendar currentCalendar = new GregorianCalendar();
				// Moving now back one day keeps the license valid through its whole expiry day.
				// Expiry on day D parses as midnight starting D; at noon on D the shifted time is
				// noon on D-1, still before it, so valid; at noon on D+1 it is noon on D, past
				// midnight, so expired.
				currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
				isExpiryDateValid = currentCalendar.before(expiryCalendar);
				// From here on this flag only gates the host and OEM checks, so an expired license
				// keeps its expiry message.
				isTimeLimitedLicense = isExpiryDateValid;
				if (!isTimeLimitedLicense) {
					errorMessage = "The time limited license is expired.";
				}
			} catch (Exception e) {
				isExpiryDateValid = false;
				isTimeLimitedLicense = false;
				errorMessage = "The time limited license is expired.";
			}
		}

		if (!isSdkLicense()) {
			if (isTimeLimitedLicense && !hosts.isEmpty()) {
				// The host list is skipped when base and page both have empty hosts or are both
				// localhost or both 127.0.0.1.
				if (!sameHost(base, page)) {
					String host = base.getHost().toLowerCase();

					isExpiryDateValid = isHostAllowed(host);

					if (!isExpiryDateValid) {
						errorMessage = "This software is not licensed for use from " + host;
					}
				}
			}

			// A license with no hosts and no expiry date is accepted only as an OEM license that
			// carries an OEM key.
			if (isTimeLimitedLicense && hosts.isEmpty() && (expiryDate == null || expiryDate.length() == 0)
					&& (!type.equalsIgnoreCase("OEM") || oemKey == null)) {
				isExpiryDateValid = false;
				errorMessage = "This license file is illegal.";
			}

			if (isTimeLimitedLicense && type.equalsIgnoreCase("OEM") && oemKey != null) {
				try {
					// The number is sent as a query parameter and kept in randomNumber next to
					// oemResponse for callers; verify only requires the read to succeed and does
					// not inspect the response.
					Random random = new Random(System.currentTimeMillis());
					randomNumber = "" + random.nextInt();
					String eopFilename = editorOptions.getFileName();
					URL checkUrl;
					if (eopFilename != null) {
						// When the options name a file, the path is appended to that name before
						// resolving against base.
						checkUrl = new URL(base, eopFilename + checkUrlPath);
					} else {
						checkUrl = new URL(base, checkUrlPath);
					}
					// A check URL that resolves to another host is thrown into the catch below,
					// failing the OEM check.
					if (!checkUrl.getHost().equals(base.getHost())) {
						throw new Exception();
					}
					oemResponse = ContentReader.readText(editorOptions, checkUrl.toString() + "?randomnumber="
							+ randomNumber);
				} catch (Exception e) {
					errorMessage = "The OEM license check failed.";
					isExpiryDateValid = false;
				}
			}
		}

		// Single throw for all failures after the checksum step, carrying the last message set.
		if (!isExpiryDateValid) {
			throw new ParseException(errorMessage);
		}
	}

	/**
	 * Get the license information.
	 */
	public FontStyle getInfo() {
		// Built on first call only; fields changed afterwards do not appear in the returned
		// object.
		if (cachedInfo == null) {
			cachedInfo = new FontStyle(errorMessage, type, fieldCount, domain, serial, company, expiryDate, seats,
					features, labelEnabled, watermarkEnabled);
		}
		return cachedInfo;
	}

	/**
	 * Check if both hosts are empty or both are the local host.
	 */
	boolean sameHost(URL codeBase, URL base) {
		// verify passes the base URL first and the page URL second.
		String urlHost = codeBase.getHost();
		String pageHost = base.getHost();

		if ((urlHost.length() == 0 && pageHost.length() == 0) || (urlHost.equalsIgnoreCase("localhost") && pageHost.equalsIgnoreCase("localhost"))
				|| (urlHost.equalsIgnoreCase("127.0.0.1") && pageHost.equalsIgnoreCase("127.0.0.1"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the number of fields.
	 */
	public int getFieldCount() {
		return fieldCount;
	}

	/**
	 * Get the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Set error message
	 */
	public void setErrorMessage(String message) {
		errorMessage = message;
	}

	/** Sum digits in hex format. */
	private String hexDigitSum(String s) {
		BigInteger bi = new BigInteger(s.getBytes());
		// The string bytes form one big-endian number whose hex digits are summed. For "ab", bytes
		// 0x61 0x62 give hex "6162", so the sum is 6+1+6+2 = 15 and the result is "15". A leading
		// byte of 0x80 or more makes the number negative, and the switch ignores the '-' sign.
		char c[] = bi.toString(16).toLowerCase().toCharArray();
		int i = 0;
		for (int a = 0; a < c.length; a++) {
			switch (c[a]) {
			case 'a':
				i += 0xa;
				break;
			case 'b':
				i += 0xb;
				break;
			case 'c':
				i += 0xc;
				break;
			case 'd':
				i += 0xd;
				break;
			case 'e':
				i += 0xe;
				break;
			case 'f':
				i += 0xf;
				break;
			case '0':
				i += 0;
				break;
			case '1':
				i += 1;
				break;
			case '2':
				i += 2;
				break;
			case '3':
				i += 3;
				break;
			case '4':
				i += 4;
				break;
			case '5':
				i += 5;
				break;
			case '6':
				i += 6;
				break;
			case '7':
				i += 7;
				break;
			case '8':
				i += 8;
				break;
			case '9':
				i += 9;
				break;
			}
		}
		return "" + i;
	}
	
}
