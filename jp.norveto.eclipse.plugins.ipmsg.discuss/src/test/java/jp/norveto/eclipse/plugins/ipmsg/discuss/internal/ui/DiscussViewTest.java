/*
 * Drives the Discuss view end to end on loopback, with a fresh DiscussFixture per test whose peer
 * has already entered. It covers tabs and actions, the general message list, discussions opened
 * from either side, speaking, closing, code points, command parsing rules and the preference page
 * for extra translator parameters. Tests act through widgets and actions, then waitFor polls until
 * the UI shows what the peer's packets caused. On the peer side, expect takes a packet with the
 * given command and element 5 is compared as the body. Dialog callbacks are registered with
 * whenOpen before the action that opens the dialog.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.find;
import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.press;
import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.waitFor;
import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.whenOpen;
import static jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussFixture.me;
import static jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.norveto.eclipse.plugins.ipmsg.EclipseHost;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.CodePointAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist.CodePointCommandListLabelProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageListLabelProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference.DiscussViewPreferencePage;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference.OtherParameterInfo;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Discuss view and its preference page on loopback, a test socket as the second member. */
public class DiscussViewTest {

	private DiscussFixture f;

	@Before
	public void open() throws Exception {
		// true makes the peer enter first, so it is already a member when each test starts.
		f = new DiscussFixture(true);
	}

	@After
	public void close() throws Exception {
		// Makes the peer leave and waits for it to drop out, so the next test starts without it.
		f.close();
	}

	/**
	 * Tab 0 holds general messages, tab 1 the discussion list, and tab 2 the first open
	 * discussion.
	 */
	private Composite tab(int index) {
		return (Composite) f.tabs.getItem(index).getControl();
	}

	private Table table(int tab, int index) {
		if (tab == 1) {
			// The discussion list tab's control is itself the Table; other tabs hold their tables
			// inside a composite, indexed in find order.
			return (Table) tab(1);
		}
		return (Table) find(tab(tab), Table.class).get(index);
	}

	private StyledText text(int tab, int index) {
		return (StyledText) find(tab(tab), StyledText.class).get(index);
	}

	/**
	 * Picks the first row with any cell containing text. The selection event is fired by hand
	 * because setSelection sends none. If no row matches, nothing happens.
	 */
	private void select(Table table, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				if (table.getItem(i).getText(c).contains(text)) {
					table.setSelection(i);
					Event event = new Event();
					event.item = table.getItem(i);
					table.notifyListeners(SWT.Selection, event);
					return;
				}
			}
		}
	}

	/** The peer opens a discussion with itself and this member; its tab is index 2. */
	private void peerOpens(String id, String title) throws Exception {
		// Members are named as user.host. The wait ends when the title is listed and the new tab's
		// member table has two rows.
		f.peerSays(0, "${discuss.open id=\"" + id + "\" title=\"" + title + "\" members=\"peer.peerhost," + me() + "\"}");
		waitFor("discussion listed", () -> rows(table(1, 0)).contains(title + "|") && table(2, 0).getItemCount() == 2);
	}

	@Test
	public void viewJoinsWithTabsAndSixActionsWithIcons() throws Exception {
		assertEquals("一般メッセージ", f.tabs.getItem(0).getText());
		assertEquals("議論一覧", f.tabs.getItem(1).getText());
		IContributionItem[] tools = f.site.getActionBars().getToolBarManager().getItems();
		IContributionItem[] menu = f.site.getActionBars().getMenuManager().getItems();
		String[] names = {"新規メッセージを作成する", "議論を開始する", "Wikiに出力する", "議論を閉じる",
				"英語->日本語 自動翻訳", "日本語->英語 自動翻訳"};
		for (int i = 0; i < names.length; i++) {
			// createImage(false) returns null instead of a default image when loading fails, so
			// each assertion checks that the icon exists.
			assertNotNull(names[i], f.action(names[i]).getImageDescriptor().createImage(false));
		}
		// Toolbar and menu each hold eight items, the six named actions among them.
		assertEquals(8, tools.length);
		assertEquals(8, menu.length);
	}

	@Test
	public void generalMessageIsListedOpenedWithUrlsAndReadNoticeSent() throws Exception {
		// peerSays adds SENDMSG (0x20) to option 0x200; the test expects a packet with command
		// 0x30 once the message is opened.
		f.peerSays(0x200, "see http://example.com/a please");
		// Columns are direction, unread mark and time, so "受信|○|" is a received, unread row.
		waitFor("general row", () -> rows(table(0, 0)).contains("受信|○|"));
		select(table(0, 0), "Peer");
		waitFor("opened", () -> text(0, 0).getText().equals("see http://example.com/a please"));
		f.peer.expect(0x30);
		// Opening clears the unread column, which leaves "受信||".
		waitFor("read", () -> rows(table(0, 0)).contains("受信||"));
		// The URL starts at offset 4, so offset 6 lies inside it, while offset 0 is in the plain
		// word "see".
		assertTrue("url underlined", text(0, 0).getStyleRangeAtOffset(6).underline);
		assertTrue("text not underlined", text(0, 0).getStyleRangeAtOffset(0) == null
				|| !text(0, 0).getStyleRangeAtOffset(0).underline);
		Message afternoon = new Message();
		// Month 0 is January; 15:04:05 checks that hours use the 24-hour clock.
		afternoon.setDate(new GregorianCalendar(2026, 0, 1, 15, 4, 5).getTime());
		assertEquals("15:04:05", new MessageListLabelProvider().getColumnText(afternoon, 2));
	}

	@Test
	public void newMessageSendsToTheSelectedMembersOnly() throws Exception {
		// The dialog picks the peer's row, types a body and confirms.
		whenOpen("新規メッセージの作成", dialog -> {
			select((Table) find(dialog, Table.class).get(0), "peerhost");
			((StyledText) find(dialog, StyledText.class).get(0)).setText("hello all");
			press(dialog, "OK");
		});
		f.action("新規メッセージを作成する").run();
		// The body goes out with a trailing NUL.
		assertEquals("hello all\0", f.peer.expect(0x20)[5]);
		waitFor("sent row", () -> rows(table(0, 0)).contains("送信|○|"));

		boolean[] stayed = new boolean[1];
		whenOpen("新規メッセージの作成", dialog -> {
			// Second round: with nobody selected, OK brings up an error, and afterwards the dialog
			// must still exist until Cancel closes it.
			whenOpen("エラー", error -> press(error, "OK"));
			press(dialog, "OK");
			stayed[0] = !dialog.isDisposed();
			press(dialog, "Cancel");
		});
		f.action("新規メッセージを作成する").run();
		assertTrue("nobody selected: error, dialog stays", stayed[0]);
		// The cancelled dialog must send nothing to the peer.
		f.peer.quiet(300);
	}

	@Test
	public void openingADiscussionSendsOpenAndListsIt() throws Exception {
		boolean[] stayed = new boolean[1];
		whenOpen("議論の開始", dialog -> {
			Text title = (Text) find(dialog, Text.class).get(0);
			// The title starts prefilled with the OS user name.
			stayed[0] = title.getText().startsWith(System.getProperty("user.name"));
			// A title of only a space is rejected like an empty one.
			title.setText(" ");
			whenOpen("エラー", error -> press(error, "OK"));
			press(dialog, "OK");
			stayed[0] &= !dialog.isDisposed();
			title.setText("Design");
			select((Table) find(dialog, Table.class).get(0), "peerhost");
			press(dialog, "OK");
		});
		f.action("議論を開始する").run();
		assertTrue("prefilled title; empty title keeps the dialog", stayed[0]);
		String open = f.peer.expect(0x20)[5];
		// The open command carries an id, the title and a member list that includes the peer, and
		// ends with NUL.
		assertTrue(open, open.matches("\\$\\{discuss\\.open id=\"[^\"]+\" title=\"Design\" members=\"[^\"]*peer\\.peerhost[^\"]*\"\\}\0"));
		assertTrue(open, open.contains(me()));
		assertEquals("Design", f.tabs.getItem(2).getText());
		// A member row shows nickname, group and host.
		assertTrue(rows(table(2, 0)).contains("Peer|Grp|peerhost|"));
		assertTrue(rows(table(1, 0)).contains("Design|"));
		// A discussion tab holds two StyledTexts: the log at 0 and the input at 1.
		assertEquals(2, find(tab(2), StyledText.class).size());
	}

	@Test
	public void openingWithNobodyElseIsAnError() throws Exception {
		// Command 2 makes the peer leave; packet number 50 stays clear of the fixture's counter,
		// which starts at 100.
		f.peer.send(50, 2, "\0");
		waitFor("peer left", () -> IPMessengerCore.getMemberList().getMember("peer", "peerhost") == null);
		boolean[] shown = new boolean[1];
		whenOpen("エラー", error -> {
			shown[0] = true;
			press(error, "OK");
		});
		f.action("議論を開始する").run();
		assertTrue(shown[0]);
		// Only the two fixed tabs remain, so no discussion was opened.
		assertEquals(2, f.tabs.getItemCount());
	}

	@Test
	public void receivedOpenOpensTheDiscussionWithKnownMembers() throws Exception {
		// ghost.nowhere is not in the member list, so it is left out and only two members are
		// shown.
		f.peerSays(0, "${discuss.open id=\"D14\" title=\"Topic\" members=\"peer.peerhost,ghost.nowhere," + me() + "\"}");
		waitFor("discussion tab", () -> f.tabs.getItemCount() == 3 && table(2, 0).getItemCount() == 2);
		assertEquals("Topic", f.tabs.getItem(2).getText());
		String members = rows(table(2, 0));
		assertTrue(members, members.contains("Peer|Grp|peerhost|") && !members.contains("nowhere"));
		assertEquals(2, table(2, 0).getItemCount());
		waitFor("listed", () -> rows(table(1, 0)).contains("Topic|"));
	}

	@Test
	public void speakingSendsToMembersAndTheLogShowsTheSpeaker() throws Exception {
		peerOpens("D15", "Talk");
		StyledText input = text(2, 1);
		input.setText("my words");
		Event ctrlS = new Event();
		ctrlS.stateMask = SWT.CTRL;
		ctrlS.keyCode = 's';
		// Ctrl+S on key-up sends the input as a discuss.send with the discussion id and then
		// clears the input.
		input.notifyListeners(SWT.KeyUp, ctrlS);
		assertEquals("${discuss.send id=\"D15\"}my words\0", f.peer.expect(0x20)[5]);
		assertEquals("", input.getText());

		// Trailing newlines are stripped from received bodies, so the log ends at "their words".
		f.peerSays(0, "${discuss.send id=\"D15\"}their words\n");
		StyledText log = text(2, 0);
		waitFor("log", () -> log.getText().contains("their words"));
		// The log header is the time in brackets, then nickname(group) and "の発言: ", then a newline
		// and the body.
		assertTrue(log.getText(), log.getText().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] Peer\\(Grp\\)の発言: \ntheir words"));
		// Offset 3 lies inside the time in the header.
		assertEquals("speaker's header dark green", log.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN),
				log.getStyleRangeAtOffset(3).foreground);
	}

	@Test
	public void closingSendsCloseAndAPeersCloseDropsIt() throws Exception {
		peerOpens("D16", "Short");
		// The peer's close removes only the peer from the member table; the tab stays.
		f.peerSays(0, "${discuss.close id=\"D16\"}");
		waitFor("peer dropped", () -> !rows(table(2, 0)).contains("peerhost"));
		List<Long> deleted = new ArrayList<>();
		// Two code points with stub markers; closing the discussion must delete both.
		f.codePoint(1, "3", deleted);
		f.codePoint(2, "9", deleted);
		assertTrue(rows(table(2, 1)), rows(table(2, 1)).contains("point1") && rows(table(2, 1)).contains("point2"));
		// Closing acts on the selected tab.
		f.tabs.setSelection(2);
		f.action("議論を閉じる").run();
		assertEquals("${discuss.close id=\"D16\"}\0", f.peer.expect(0x20)[5]);
		assertEquals(2, f.tabs.getItemCount());
		// Sorted because the order of deletion is not checked.
		Collections.sort(deleted);
		assertEquals(Arrays.asList(1L, 2L), deleted);
	}

	@Test
	public void codePointGoesToTheSelectedDiscussionAndIsListedOneBased() throws Exception {
		peerOpens("D17", "Review");
		f.tabs.setSelection(0);
		// With the general tab selected, sendCodePoint sends nothing.
		f.view.sendCodePoint("not here", "proj", "src/A.java", 1, 1, 1);
		f.peer.quiet(300);
		f.tabs.setSelection(2);
		// A file opened from outside the workspace has no resource: the action sends nothing.
		ISelectionProvider selection = (ISelectionProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ISelectionProvider.class}, (proxy, method, args) -> new TextSelection(0, 7));
		IEditorInput input = (IEditorInput) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IEditorInput.class}, (proxy, method, args) -> null);
		// Every call on the editor input returns null, so no file resource is found and run sends
		// nothing.
		CodePointAction action = new CodePointAction();
		action.setActiveEditor(null, new AbstractTextEditor() {
			public ISelectionProvider getSelectionProvider() {
				return selection;
			}
			public IEditorInput getEditorInput() {
				return input;
			}
		});
		action.run(null);
		f.peer.quiet(300);
		// Attributes go out in a fixed order: comment, project, path, offset, length and line,
		// which is passed as given.
		f.view.sendCodePoint("check this", "proj", "src/a/B.java", 120, 15, 9);
		assertEquals("${discuss.code id=\"D17\" comment=\"check this\" project=\"proj\" path=\"src/a/B.java\""
				+ " offset=\"120\" length=\"15\" line=\"9\"}\0", f.peer.expect(0x20)[5]);

		Map attributes = new HashMap();
		attributes.put("path", "src/a/B.java");
		attributes.put("line", "9");
		attributes.put("offset", "120");
		attributes.put("length", "15");
		CodePointCommand command = new CodePointCommand(new DiscussionCommand("discuss.code", attributes), null);
		CodePointCommandListLabelProvider labels = new CodePointCommandListLabelProvider();
		// Column 1 shows only the file name part of the path.
		assertEquals("B.java", labels.getColumnText(command, 1));
		// The stored line counts from zero and is shown plus one, so 9 becomes 10 and 0 becomes 1.
		assertEquals("line:10 offset:120 length:15", labels.getColumnText(command, 2));
		attributes.put("line", "0");
		assertEquals("line:1 offset:120 length:15", labels.getColumnText(command, 2));
	}

	@Test
	public void preferencePageStoresAndRestoresOtherParameters() throws Exception {
		// The shared store; the finally block resets both keys so later tests see the defaults.
		IPreferenceStore store = DiscussFixture.host();
		Shell shell = new Shell(EclipseHost.display());
		try {
			DiscussViewPreferencePage page = new DiscussViewPreferencePage();
			page.createControl(shell);
			Table others = (Table) find(shell, Table.class).get(0);
			boolean[] stayed = new boolean[1];
			whenOpen("パラメータの入力", dialog -> {
				whenOpen("エラー", error -> press(error, "OK"));
				press(dialog, "OK");
				stayed[0] = !dialog.isDisposed();
				((Text) find(dialog, Text.class).get(0)).setText("lang");
				((Text) find(dialog, Text.class).get(1)).setText("ja");
				press(dialog, "OK");
			});
			// The first OK, with an empty name, must bring up the error and leave the dialog open;
			// lang=ja is then accepted.
			press(shell, "追加");
			assertTrue("empty name: error, dialog stays", stayed[0]);
			assertTrue(rows(others).contains("lang|ja|"));
			((Text) find(shell, Text.class).get(0)).setText("http://127.0.0.1:1/translate");
			// performOk writes the page's values to the store.
			page.performOk();

			assertEquals("http://127.0.0.1:1/translate", store.getString("transatorSiteUrl"));
			DiscussConfiguration stored = new DiscussConfiguration();
			stored.setOtherParametersAsString(store.getString("otherParameters"));
			Set parameters = stored.getOtherParameters();
			// Two entries: one the table already held, plus lang.
			assertEquals(2, parameters.size());
			OtherParameterInfo lang = new OtherParameterInfo();
			lang.setName("lang");
			// A probe with only a name is enough, because equality uses the name alone.
			assertTrue(parameters.contains(lang));

			// The Restore Defaults button text comes from JFaceResources under "defaults".
			press(shell, JFaceResources.getString("defaults"));
			assertEquals("start|翻 訳|\n", rows(others));
			assertEquals("http://www.excite.co.jp/world/english/", ((Text) find(shell, Text.class).get(0)).getText());
		} finally {
			store.setToDefault("otherParameters");
			store.setToDefault("transatorSiteUrl");
			shell.dispose();
		}
	}

	@Test
	public void commandRules() throws Exception {
		peerOpens("R1", "Rules");
		// A send or close for an unknown id opens no tab and is not listed as a general message.
		f.peerSays(0, "${discuss.send id=\"unknown\"}lost");
		f.peerSays(0, "${discuss.close id=\"unknown\"}");
		// An uppercase attribute name fails the command pattern, so the text stays a plain general
		// message.
		f.peerSays(0, "${discuss.send ID=\"R1\"}upper");
		// An open without title or members opens no tab and stays in the general list with its
		// full body.
		f.peerSays(0, "${discuss.open id=\"R2\"}");
		// Leading newlines are kept and trailing ones stripped, so after the header's newline the
		// log ends "\n\n\nkept".
		f.peerSays(0, "${discuss.send id=\"R1\"}\n\nkept\n\n");
		waitFor("spoken", () -> text(2, 0).getText().endsWith("の発言: \n\n\nkept"));
		waitFor("plain messages", () -> table(0, 0).getItemCount() == 2);
		String bodies = "";
		for (Object message : f.view.getGeneralMessageList().getMessageList()) {
			bodies += ((Message) message).getBody() + "|";
		}
		assertEquals("${discuss.send ID=\"R1\"}upper|${discuss.open id=\"R2\"}|", bodies);
		// Still three tabs: neither R2 nor the unknown close changed the open discussions.
		assertEquals(3, f.tabs.getItemCount());
	}
}
