package jp.norveto.util;

import org.apache.commons.lang.StringUtils;

public class Gadget {

	private Gadget() {
	}

	/**
	 * 文字配列のコピーを作成して返します。
	 * @param source コピーをとりたい文字配列
	 * @throws IllegalArgumentException sourceが<code>null</code>の場合
	 */
	public static String[] stringArrayCopy(String[] source)
			throws IllegalArgumentException {

		if (source == null)
			throw new IllegalArgumentException("source is null.");

		String[] result = new String[source.length];
		System.arraycopy(source, 0, result, 0, source.length);

		return result;
	}

	/**
	 * オブジェクトが<code>null</code>の場合例外を投げます。
	 * @param target チェックするオブジェクト
	 * @param target_name 変数名（例外のメッセージの整形に用います。）
	 * @throws IllegalArgumentException <code>target</code>が<code>null</code>の場合
	 */
	public static void checkNull(Object target, String target_name)
			throws IllegalArgumentException {

		if (target == null) {
			throw new IllegalArgumentException(target_name + " is null.");
		}
	}

	/**
	 * 与えられた文字列が文字列を構成しているかどうかを判定します。
	 */
	public static boolean hasCharacter(String source) {
		if (source == null || source.length() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 文字列を改行で分割します。
	 * @param source 分割したい文字列
	 */
	public static String[] splitLines(String source) {
		return StringUtils.split(source, "\r\n\u0000");
	}

}
