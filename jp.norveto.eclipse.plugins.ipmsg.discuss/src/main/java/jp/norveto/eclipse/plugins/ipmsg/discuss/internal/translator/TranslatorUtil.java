package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator;

import java.io.UnsupportedEncodingException;

/**
 * TODO Translator class
 */
public class TranslatorUtil {
	
	/**
	 * TODO コンストラクタ
	 */
	private TranslatorUtil() {
		// 特になし
	}
	
	/**
	 * TODO Legacy encoding
	 */
	private static final String LEGACY_ENCODING = "MS932";
	
	/**
	 * テキスト中に全角文字が含まれるかどうかを調べる<br/>
	 * 全角文字判定は、文字列をLegacy Encodingで取得し、その文字数とバイト数が同じか比較する。
	 * @param source 調査するテキスト
	 * @return 全角文字が含まれる場合、true
	 * @throws UnsupportedEncodingException 
	 */
	public static boolean isContainsMultiByteString(String source) throws UnsupportedEncodingException
	{
		// Compares the character count with the MS932 byte count. Any two-byte character makes
		// them differ: "abc" is 3 and 3, so false, while "aあ" is 2 and 3, so true. A null source
		// throws NullPointerException.
		int charLength = source.length();
		byte[] encodedString = source.getBytes(LEGACY_ENCODING);
		if(charLength != encodedString.length)
			return true;
		return false;
	}
}
