/*
 * Checks message translation and wiki export against two local HTTP servers, each run as a
 * separate Java process from ../stubs on a free port in startStandIns and destroyed in
 * stopStandIns. Each UI test points a preference at one server, opens a discussion tab through a
 * peer message, drives the tab's actions and waits on the SWT event loop. It restores the
 * preference in finally. The last test calls TranslatorExciteImpl directly with one good
 * configuration and three failing ones.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.find;
import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.waitFor;
import static jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussFixture.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.ITranslator;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.TranslatorExciteImpl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Translation and export to the wiki against the stand-ins of stubs/, started here. */
public class TranslationAndWikiTest {

	/**
	 * Shared by all tests in the class; both processes start once before the first test and are
	 * destroyed after the last.
	 */
	private static Process translator;
	private static Process wiki;
	private static String translatorUrl;
	private static String wikiUrl;

	/**
	 * Binding port 0 lets the system pick a free port, and the socket is closed again before the
	 * number is returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs the .java file through the java launcher of the running JVM, with the path taken
	 * relative to the working directory.
	 */
	private static Process standIn(String name, int port) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process process = new ProcessBuilder(java, "../stubs/" + name + ".java", String.valueOf(port))
				.redirectErrorStream(true).start();
		// Blocks until the child prints its first line; stderr is merged, so a startup error shows
		// up in the assertion message instead of "listening".
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertTrue(name + ": " + line, line != null && line.contains("listening"));
		return process;
	}

	@BeforeClass
	public static void startStandIns() throws Exception {
		int port = freePort();
		translator = standIn("TranslatorSite", port);
		translatorUrl = "http://127.0.0.1:" + port + "/";
		port = freePort();
		wiki = standIn("PukiWikiSite", port);
		// Page names are appended as a query, e.g. "Minutes" gives wikiUrl + "?Minutes".
		wikiUrl = "http://127.0.0.1:" + port + "/wiki/";
	}

	@AfterClass
	public static void stopStandIns() {
		translator.destroy();
		wiki.destroy();
	}

	private static StyledText log(DiscussFixture f) {
		// The discussion tab is index 2, the third tab that peerOpens waits for; the first
		// StyledText found depth-first under it is the log.
		return (StyledText) find((Composite) f.tabs.getItem(2).getControl(), StyledText.class).get(0);
	}

	private static void peerOpens(DiscussFixture f, String id, String title) throws Exception {
		// Peer 0 opens discussion id with title, listing itself and this host's member as
		// participants.
		f.peerSays(0, "${discuss.open id=\"" + id + "\" title=\"" + title + "\" members=\"peer.peerhost," + me() + "\"}");
		waitFor("discussion tab", () -> f.tabs.getItemCount() == 3);
	}

	@Test
	public void togglesTranslateFittingDiscussionText() throws Exception {
		IPreferenceStore store = DiscussFixture.host();
		store.setValue("transatorSiteUrl", translatorUrl);
		DiscussFixture f = new DiscussFixture(true);
		try {
			peerOpens(f, "D18", "Translate");
			IAction enToJa = f.action("英語->日本語 自動翻訳");
			enToJa.setChecked(true);
			enToJa.run();
			// The angle brackets check that the text reaches the log as written, with the server's
			// "(ENJA) " prefix.
			f.peerSays(0, "${discuss.send id=\"D18\"}Hello <world>");
			waitFor("translated", () -> log(f).getText().contains("(ENJA) Hello <world>"));
			String text = log(f).getText();
			assertTrue(text, text.contains("の発言: <translated>\n(ENJA) Hello <world>"));
			int marker = text.indexOf("<translated>");
			// Offset 2 lies in the header, which is dark green; the marker offset must not be, so
			// the coloured range stops before "<translated>".
			assertEquals(log(f).getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN), log(f).getStyleRangeAtOffset(2).foreground);
			assertNotEquals("the header ends at の発言:", log(f).getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN),
					log(f).getStyleRangeAtOffset(marker).foreground);

			// Japanese text is not translated while only the English-to-Japanese action has been
			// run, so no marker follows the header.
			f.peerSays(0, "${discuss.send id=\"D18\"}こんにちは");
			waitFor("not translated", () -> log(f).getText().endsWith("の発言: \nこんにちは"));
			IAction jaToEn = f.action("日本語->英語 自動翻訳");
			jaToEn.setChecked(true);
			jaToEn.run();
			f.peerSays(0, "${discuss.send id=\"D18\"}明日の会議は10時からです");
			waitFor("translated", () -> log(f).getText().endsWith("<translated>\n(JAEN) 明日の会議は10時からです"));
		} finally {
			// Reset so the other tests see the default translator URL.
			store.setToDefault("transatorSiteUrl");
			f.close();
		}
	}

	@Test
	public void exportWritesTheWikiPageAndAnnouncesItsUrl() throws Exception {
		IPreferenceStore store = DiscussFixture.host();
		DiscussFixture f = new DiscussFixture(true);
		try {
			peerOpens(f, "D19", "Minutes");
			f.peerSays(0, "${discuss.send id=\"D19\"}agreed");
			waitFor("log", () -> log(f).getText().contains("agreed"));
			// The page shows each second argument plus one, e.g. "1" becomes line:2 and "8"
			// becomes line:9.
			f.codePoint(1, "1", new ArrayList<>());
			f.codePoint(2, "8", new ArrayList<>());
			f.tabs.setSelection(2);
			IAction export = f.action("Wikiに出力する");
			// With no wiki URL set yet, exporting must send the peer nothing for 300 ms.
			export.run();
			f.peer.quiet(300);

			store.setValue("wikiSiteUrl", wikiUrl);
			export.run();
			// Field 5 of the awaited packet is the message body, ending in the NUL terminator.
			String announce = f.peer.expect(0x20)[5];
			assertEquals("${discuss.send id=\"D19\"}議事録をWikiに出力しました。\n" + wikiUrl + "?Minutes\0", announce);
			// The page is fetched straight from the server and decoded as EUC-JP.
			String page = new String(new URL(wikiUrl + "?Minutes").openStream().readAllBytes(), "EUC-JP");
			assertTrue(page, page.startsWith("*** 概要\n- タイトル: Minutes\n"));
			assertTrue(page, page.contains("- 参加メンバー: ") && page.contains("Peer(Grp)"));
			assertTrue(page, page.contains("*** ログ\n\n [") && page.contains("\n agreed\n"));
			assertTrue(page, page.contains("|point1|proj/src/a/B.java|line:2 offset:120 length:15|\n")
					&& page.contains("|point2|proj/src/a/B.java|line:9 offset:120 length:15|\n"));
		} finally {
			store.setToDefault("wikiSiteUrl");
			f.close();
		}
	}

	@Test
	public void translatorFailuresAreCoreExceptions() throws Exception {
		DiscussFixture.host();
		// Only case 0 may succeed; cases 1 to 3 must each end in a CoreException.
		String[][] cases = {
			{translatorUrl, "before", "<input type=\"hidden\" name=\"after\" value=\""},   // fine
			{translatorUrl, "wrong", "<input type=\"hidden\" name=\"after\" value=\""},    // 400 from the site
			{translatorUrl, "before", "<missing marker>"},                                 // no result in the page
			{"http://127.0.0.1:" + freePort() + "/", "before", "x"},                      // nobody listening
		};
		for (int i = 0; i < cases.length; i++) {
			// The same default configuration is reused, so all three fields are set again in every
			// case.
			DiscussConfiguration config = DiscussPlugin.getInstance().getDefaultDiscussConfiguration();
			config.setTranslatorSiteUrl(cases[i][0]);
			config.setBeforeSource(cases[i][1]);
			config.setTranslationResultStart(cases[i][2]);
			try {
				// The ampersand checks that the text survives the request unchanged apart from the
				// "(JAEN) " prefix.
				String result = new TranslatorExciteImpl(config).translate("a & b", ITranslator.JAPANESE_TO_ENGLISH);
				// Fails for any case above 0 that returned instead of throwing.
				assertEquals("case " + i, 0, i);
				assertEquals("(JAEN) a & b", result);
			} catch (CoreException e) {
				// A CoreException in case 0 fails here.
				assertTrue("case " + i, i > 0);
				assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
				assertEquals("jp.norveto.eclipse.plugins.ipmsg.discuss", e.getStatus().getPlugin());
			}
		}
	}
}
