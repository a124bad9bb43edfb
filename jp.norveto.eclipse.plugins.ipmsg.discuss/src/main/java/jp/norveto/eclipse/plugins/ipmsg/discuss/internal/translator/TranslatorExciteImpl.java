/*
 * Sends text to a translation site as an HTTP form POST in MS932 and returns the part of the
 * response HTML between two configured markers, with HTML entities unescaped. The site URL, every
 * form field name, the two direction values and both markers come from the DiscussConfiguration
 * given at construction and are read again on each call. A non-200 status, a missing marker or an
 * IOException each becomes a CoreException with an ERROR status.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator;

import java.io.IOException;
import java.util.Iterator;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference.OtherParameterInfo;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 翻訳サイトへフォームをPOSTし、応答HTMLから翻訳結果を取り出す ITranslator 実装。
 */
public class TranslatorExciteImpl implements ITranslator {

	/** 翻訳サイトとやりとりする文字コード */
	private static final String ENCODING = "MS932";

	/**
	 * Held by reference and read on every translate call, so changes made to this object reach the
	 * next request.
	 */
	private DiscussConfiguration config;

	public TranslatorExciteImpl(DiscussConfiguration config) {
		this.config = config;
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.ITranslator#translate(java.lang.String, int)
	 */
	public String translate(String source, int translationType) throws CoreException {
		try {
			PostMethod poster = new PostMethod(config.getTranslatorSiteUrl());
			poster.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
			// Any translationType other than ENGLISH_TO_JAPANESE sends the Japanese-to-English
			// value.
			poster.addParameter(config.getTranslationType(),
					translationType == ENGLISH_TO_JAPANESE ? config.getEnglishToJapanese() : config.getJapaneseToEnglish());
			poster.addParameter(config.getBeforeSource(), source);
			for (Iterator iter = config.getOtherParameters().iterator(); iter.hasNext();) {
				OtherParameterInfo info = (OtherParameterInfo) iter.next();
				poster.addParameter(info.getName(), info.getValue());
			}

			// A new HttpClient is made for each call; executeMethod returns once the response
			// status has been read.
			int returnCode = new HttpClient().executeMethod(poster);
			if (returnCode != HttpStatus.SC_OK) {
				throw createCoreException(poster.getStatusLine().toString(), null);
			}
			// The body is decoded as MS932 whatever charset the server declares.
			String html = new String(poster.getResponseBody(), ENCODING);

			// 開始キーから次の終了キーまでが翻訳結果
			String start = config.getTranslationResultStart();
			int begin = html.indexOf(start);
			// The end marker is searched only after the start marker; if the start is missing, end
			// is also -1, so one check covers both cases.
			int end = begin == -1 ? -1 : html.indexOf(config.getTranslationResultEnd(), begin + start.length());
			if (end == -1) {
				throw createCoreException("translation result not found in response.", null);
			}
			// Example: for "x<r>hi &amp; yo</r>" with markers "<r>" and "</r>", begin is 1, end is
			// 15, substring(4, 15) is "hi &amp; yo" and the result is "hi & yo".
			return StringEscapeUtils.unescapeHtml(html.substring(begin + start.length(), end));
		} catch (IOException e) {
			// UnsupportedEncodingException is also an IOException, so a bad charset name ends up
			// here too.
			throw createCoreException("Translation request failed.", e);
		}
	}

	/**
	 * The status code is IStatus.OK and the plug-in id comes from the DiscussPlugin singleton.
	 */
	private CoreException createCoreException(String message, Throwable cause) {
		IStatus status = new Status(IStatus.ERROR,
				DiscussPlugin.getInstance().getUniqueIdentifier(), IStatus.OK, message, cause);
		return new CoreException(status);
	}
}
