/*
 * One extra name/value request parameter; equality and hash use the name only, so a Set keeps at
 * most one entry per name.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 翻訳サイトへ送るその他のリクエストパラメータ（名前、値）。
 * 名前が同じものは同一とみなします。
 */
public class OtherParameterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** パラメータ名 */
	private String name;

	/** パラメータ値 */
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value is ignored, and StringUtils.equals counts two null names as equal.
	 */
	public boolean equals(Object obj) {
		return obj instanceof OtherParameterInfo
			&& StringUtils.equals(name, ((OtherParameterInfo) obj).name);
	}

	public int hashCode() {
		// String.valueOf turns a null name into "null", so hashing does not throw and stays
		// consistent with equals.
		return String.valueOf(name).hashCode();
	}
}
