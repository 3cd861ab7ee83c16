/*
 * Holds one registration record built from a positional string array and turns it back into
 * CRLF-separated text lines. toString writes the fields in the same order valueOf reads them: tax
 * code, tax name, telephone, then the optional sim code and parent sim code.
 */
package cn.net.welvatro.dlnationtax.business.entity;

import java.io.Serializable;

public class RegisterTransferObject implements Serializable{

	private static final long serialVersionUID = 7962983727383131966L;
	private String taxCode;
	private String simCode;
	private String parentSimCode;
	private String taxName;
	private String telephone;

	/**
	 * The array needs at least three entries, or reading index 2 throws
	 * ArrayIndexOutOfBoundsException. A four-entry array sets only simCode and leaves
	 * parentSimCode null.
	 */
	public static RegisterTransferObject valueOf(String[] info) {
		RegisterTransferObject obj = new RegisterTransferObject();
		obj.taxCode = info[0];
		obj.taxName = info[1];
		obj.telephone = info[2];
		if (info.length > 3) {
			obj.simCode = info[3];
		}
		if (info.length > 4) {
			obj.parentSimCode = info[4];
		}
		return obj;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getTaxCode());
		sb.append("\r\n");
		sb.append(getTaxName());
		sb.append("\r\n");
		sb.append(getTelephone());
		sb.append("\r\n");
		String simCode = getSimCode();
		// A null or empty optional code is left out, so a record with only the three required
		// fields gives exactly three lines.
		if (simCode != null && !simCode.equals("")) {
			sb.append(getSimCode());
			sb.append("\r\n");
		}
		simCode = getParentSimCode();
		if (simCode != null && !simCode.equals("")) {
			sb.append(getParentSimCode());
			sb.append("\r\n");
		}
		return sb.toString();
	}
	
	public String getTaxCode() {
		return taxCode;
	}

	public String getSimCode() {
		return simCode;
	}

	public String getParentSimCode() {
		return parentSimCode;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getTaxName() {
		return taxName;
	}

	public String getTelephone() {
		return telephone;
	}

}
