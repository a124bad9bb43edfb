/*
 * Creates a page on a PukiWiki site through two POST requests to the configured site URL.
 * createNewPage first sends an edit command, and the HTML it gets back holds a digest in a hidden
 * input. That digest is then sent back with the page text in a write command, so the two requests
 * must run in this order. Each request uses its own HttpClient with a retry handler and an EUC-JP
 * form header. HTTP and I/O failures are rethrown as WikiException.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

// PukiWikiのためのIWiki実装クラス
public class PukiWikiImpl implements IWiki {

	/**
	 * Supplies the site URL, which is read again for each request and for the returned link rather
	 * than being kept in this class.
	 */
	private DiscussConfiguration config;

	public PukiWikiImpl(DiscussConfiguration config) {
		this.config = config;
	}
	
	/* (non-Javadoc)
	 * @see jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki.IWiki#createNewPage(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String createNewPage(String parentPageName, String pageName, String body) throws WikiException {
		try {
			String wiki = config.getWikiSiteUrl();
			// A missing or empty URL is rejected before any request is sent.
			if (wiki == null || wiki.length() <= 0) {
				throw new WikiException("wikiSiteUrl is null or empty");
			}
			
			// 新規ページを作成
			String digest = sendEditCommand(parentPageName, pageName);
			
			// Wiki本文を保存
			sendWriteCommand(parentPageName, pageName, body, digest);
			
			// The returned link is the site URL with the EUC-JP encoded page name as its query,
			// e.g. a page named "A B" gives url?A+B.
			return config.getWikiSiteUrl() + "?" + URLEncoder.encode(pageName, "EUCJIS");
			
		} catch (UnsupportedEncodingException e) {
			throw new WikiException(e);
		}
	}


	private String sendEditCommand(String parentPageName, String pageName) throws WikiException {

		// The manager closes the connection when the post releases it.
		HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
		PostMethod poster = new PostMethod(config.getWikiSiteUrl());
		try {
			poster.addParameter("encode_hint", "ぷ");
			poster.addParameter("cmd", "edit");
			poster.addParameter("page", pageName);
			poster.addParameter("refer", parentPageName);

			// Retries up to 3 times, but not after the request has been fully sent.
			poster.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler(3, false));
			poster.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-JP; form-data");  
			
			int returnCode = client.executeMethod(poster);
			if (returnCode != HttpStatus.SC_OK) {
				throw new WikiException(poster.getStatusLine().toString());
			}
			byte[] body = poster.getResponseBody();
			// The response is decoded as EUC-JP to match the charset declared in the request
			// header.
			String html = new String(body, "EUCJIS");

			//  <input type="hidden" name="digest" value="..." />
			int index = html.indexOf("<input type=\"hidden\" name=\"digest\" value=\"");
			if (index == -1) {
				throw new WikiException("digest not found in response.");
			}

			// 42 is the length of the marker searched for above, so the digest starts right after
			// value=" and runs up to the next " />.
			String digest = html.substring(index + 42, html.indexOf("\" />", index + 42));
			return digest;

		} catch (HttpException e) {
			throw new WikiException(e);
		} catch (IOException e) {
			throw new WikiException(e);
		} finally {
			// Releasing in finally lets the manager close the connection on success and on failure
			// alike.
			poster.releaseConnection();
		}
	}

	private void sendWriteCommand(String parentPageName, String pageName, String body, String digest) throws WikiException {

		// The manager closes the connection when the post releases it.
		HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
		PostMethod poster = new PostMethod(config.getWikiSiteUrl());
		try {
			poster.addParameter("encode_hint", "ぷ");
			poster.addParameter("cmd", "edit");
			poster.addParameter("page", pageName);
			poster.addParameter("refer", parentPageName);
			// The digest from the edit response ties this write to the page state read in that
			// earlier step.
			poster.addParameter("digest", digest);
			poster.addParameter("msg", body);
			poster.addParameter("write", "ページの更新");
			poster.addParameter("template_page", "");
			poster.addParameter("notimestamp", "true");
			poster.addParameter("original", "");

			poster.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler(3, false));
			poster.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-JP; form-data");  

			int returnCode = client.executeMethod(poster);
			// A 302 counts as a successful save along with 200; any other status fails with the
			// status line as the message.
			if (returnCode != HttpStatus.SC_OK && returnCode != HttpStatus.SC_MOVED_TEMPORARILY) {
				throw new WikiException(poster.getStatusLine().toString());
			}

		} catch (HttpException e) {
			throw new WikiException(e);
		} catch (IOException e) {
			throw new WikiException(e);
		} finally {
			poster.releaseConnection();
		}
	}

}
