/*
 * Checked exception for a failed Wiki access, built from a message or from a cause.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki;

/**
 * Wikiサイトへのアクセスに失敗したことを表す例外。
 */
public class WikiException extends Exception {

	private static final long serialVersionUID = 1L;

	public WikiException(String message) {
		super(message);
	}

	public WikiException(Throwable cause) {
		super(cause);
	}
}
