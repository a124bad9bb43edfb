package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.WordPatternRule;

/**
 * URLとみなす規則定義
 * 
 */
public class UrlRule extends WordPatternRule {

	/**
	 * Static because the detector is passed to the super constructor, before any instance field
	 * exists.
	 */
	protected static IWordDetector fDetector= new UrlWordDetector();

	private StringBuffer fBuffer= new StringBuffer();

	/**
	 * コンストラクタ
	 * 
	 * @param token URLに適用するトークン
	 */
	public UrlRule(IToken token) {
		super(fDetector, "http://", "", token); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * URLの終端を検出した場合の処理
	 * 
	 * @param scanner 走査中のスキャナ
	 * @return 常にtrueを返す
	 * @see org.eclipse.jface.text.rules.WordPatternRule#endSequenceDetected(org.eclipse.jface.text.rules.ICharacterScanner)
	 */
	@Override
	protected boolean endSequenceDetected(ICharacterScanner scanner) {
		fBuffer.setLength(0);
		int c = scanner.read();
		// At end of input, read() returns -1. Cast to char, that value is not in the valid set, so
		// the loop stops.
		while (fDetector.isWordPart((char) c)) {
			fBuffer.append((char) c);
			c = scanner.read();
		}
		scanner.unread();
		return true;
	}

	/**
	 * バッファをスキャナに対して戻す
	 * 
	 * @param scanner 走査中のスキャナ
	 * @see org.eclipse.jface.text.rules.WordPatternRule#unreadBuffer(org.eclipse.jface.text.rules.ICharacterScanner)
	 */
	@Override
	protected void unreadBuffer(ICharacterScanner scanner) {
		fBuffer.insert(0, fStartSequence);
		for (int i= fBuffer.length() - 1; i > 0; i--)
			scanner.unread();
	}

	/**
	 * URLを検出するための文字判定クラス
	 * <ul>
	 *   <li>URLの始まり判定は、"h"を持つかどうか</li>
	 *   <li>URLの途中判定は、文字が、URLの構成文字に含まれているかどうか</li>
	 * </ul>
	 */
	private static class UrlWordDetector implements IWordDetector {

		/**
		 * コンストラクタ
		 */
		UrlWordDetector() {
		}

		/**
		 * URLの始まり判定
		 *
		 * @param character 判定文字
		 * @return URLの始まりの場合はtrue、それ以外はfalseを返す
		 * @see org.eclipse.jface.text.rules.IWordDetector#isWordStart(char)
		 */
		public boolean isWordStart(char character) {
			if(character == 'h'){
				return true;
			}
			return false;
		}

		/**
		 * URLの途中判定
		 *
		 * @param character 判定文字
		 * @return URLの途中の場合はtrue、それ以外はfalseを返す
		 * @see org.eclipse.jface.text.rules.IWordDetector#isWordPart(char)
		 */
		public boolean isWordPart(char character) {
			// URLの構成文字とみなす文字の一覧
			String validchars  = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789;/?:@=+$,-_.!~*'%";
			// Characters such as '#', '&' and spaces end the URL.
			if(validchars.indexOf(character) != -1){
				return true;
			}
			return false;
		}

	}

}
