/*
 * Each test opens the IP Messenger view on a new shell with a new Peer, finds its two tables and
 * two styled texts by creation order, and has the peer enter first. Tests fire SWT events
 * themselves, then check telegrams at the peer's socket and table rows read as column texts joined
 * by "|".
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.find;
import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import jp.norveto.eclipse.plugins.ipmsg.EclipseHost;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.Peer;
import jp.norveto.eclipse.plugins.ipmsg.RecordingListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The IP Messenger view and preference page on loopback, a test socket as the peer. */
public class IPMessengerViewTest {

	private IPreferenceStore store;
	private Peer peer;
	private Shell shell;
	private IPMessengerView view;
	private Table members;
	private Table messages;
	private StyledText editor;
	private StyledText viewer;

	@Before
	public void openView() throws Exception {
		store = Peer.host();
		peer = new Peer();
		shell = new Shell(EclipseHost.display());
		view = new IPMessengerView();
		view.init(EclipseHost.viewSite(shell), null);
		view.createPartControl(shell);
		// The indexes rely on the view creating the member table before the message table, and the
		// editor before the viewer.
		members = (Table) find(shell, Table.class).get(0);
		messages = (Table) find(shell, Table.class).get(1);
		editor = (StyledText) find(shell, StyledText.class).get(0);
		viewer = (StyledText) find(shell, StyledText.class).get(1);
		// Entering last means each test starts with the peer listed and the configured port
		// pointing at the peer's socket.
		peer.enter();
	}

	@After
	public void closeView() throws Exception {
		EclipseHost.settle();
		if (view != null) {
			view.dispose();
		}
		EclipseHost.settle();
		shell.dispose();
		peer.close();
	}

	/**
	 * Returns the first row whose joined columns contain the text, or null, after one dispatch so
	 * that a pending update can land; callers poll it through waitFor. A peer row reads like
	 * "Peer|Grp|peerhost|".
	 */
	private String row(Table table, String text) {
		EclipseHost.display().readAndDispatch();
		for (int i = 0; i < table.getItemCount(); i++) {
			String line = "";
			for (int c = 0; c < table.getColumnCount(); c++) {
				line += table.getItem(i).getText(c) + "|";
			}
			if (line.contains(text)) {
				return line;
			}
		}
		return null;
	}

	/**
	 * Column 2 holds the host; setSelection fires no Selection event, so only the selection itself
	 * is set.
	 */
	private void selectPeer() {
		for (int i = 0; i < members.getItemCount(); i++) {
			if (members.getItem(i).getText(2).equals("peerhost")) {
				members.setSelection(i);
			}
		}
	}

	/**
	 * Column 4 holds the message text; setSelection alone notifies no listener, so a Selection
	 * event naming the row is fired by hand.
	 */
	private void select(Table table, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(4).contains(text)) {
				table.setSelection(i);
				Event event = new Event();
				event.item = table.getItem(i);
				table.notifyListeners(SWT.Selection, event);
			}
		}
	}

	/**
	 * Show is fired before item 0 is selected, as a real popup would do. Item 0 sends from the
	 * editor and quotes a reply from the viewer.
	 */
	private void runMenuItem(StyledText text) {
		text.getMenu().notifyListeners(SWT.Show, new Event());
		text.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void openingJoinsAndClosingTheLastUserLeaves() throws Exception {
		waitFor("own row", () -> row(members, System.getProperty("user.name")) != null);
		IPMessengerCore.init();
		view.dispose();
		view = null;
		// With a second user still joined, disposing the view must not make the engine leave; the
		// final destroy then sends the exit, command 2.
		peer.quiet(300);
		IPMessengerCore.destroy();
		assertEquals("2", peer.expect(2)[4]);
	}

	@Test
	public void entryAbsenceAndExitKeepTheMemberTable() throws Exception {
		waitFor("peer row", () -> row(members, "Peer|Grp|peerhost") != null);
		// Command 4 changes nick and group in place; command 2 then drops both the row and the
		// member.
		peer.send(2, 4, "Away\0Other\0");
		waitFor("absence row", () -> row(members, "Away|Other|peerhost") != null);
		peer.send(3, 2, "\0");
		waitFor("row gone", () -> row(members, "peerhost") == null);
		assertNull(IPMessengerCore.getMemberList().getMember("peer", "peerhost"));
	}

	@Test
	public void sendGoesOutListedUnreadAndClearsTheEditor() throws Exception {
		selectPeer();
		editor.setText("hello peer");
		runMenuItem(editor);
		String[] telegram = peer.expect(0x20);
		// expect matches only the low byte, 0x20; the full value 0x220 shows the 0x200 option set
		// on what the view sends.
		assertEquals(0x220, Long.parseLong(telegram[4]));
		assertEquals("hello peer\0", telegram[5]);
		waitFor("sent row", () -> row(messages, "送信|○|") != null);
		assertEquals("", editor.getText());
	}

	@Test
	public void nothingIsSentWithoutMemberOrWithBlanksOnly() throws Exception {
		editor.setText("no member");
		runMenuItem(editor);
		selectPeer();
		editor.setText(" \n ");
		runMenuItem(editor);
		peer.quiet(300);
		assertEquals(0, messages.getItemCount());
	}

	@Test
	public void receivedMessageIsListedAndAnsweredWhenAsked() throws Exception {
		// Option 0x100 asks for an answer: command 0x21, whose extra part is the packet number,
		// 77.
		peer.send(77, 0x120, "hi there\0");
		waitFor("received row", () -> row(messages, "受信|○|") != null);
		assertTrue(row(messages, "受信").contains("Peer|hi there|"));
		assertEquals("77\0", peer.expect(0x21)[5]);
		Message afternoon = new Message();
		// An afternoon time shows that column 2 uses a 24-hour clock: 15, not 03.
		afternoon.setDate(new GregorianCalendar(2026, 0, 1, 15, 4, 5).getTime());
		assertEquals("15:04:05", new MessageListLabelProvider().getColumnText(afternoon, 2));
	}

	@Test
	public void openingMarksReadAndSendsReadNotice() throws Exception {
		peer.send(88, 0x220, "secret\0");
		waitFor("received row", () -> row(messages, "受信|○|") != null);
		// Opening a received 0x220 message shows its text, sends command 0x30 with its packet
		// number, and clears the unread mark.
		select(messages, "secret");
		assertEquals("88\0", peer.expect(0x30)[5]);
		assertEquals("secret", viewer.getText());
		waitFor("read", () -> row(messages, "受信||") != null);

		selectPeer();
		editor.setText("mine");
		runMenuItem(editor);
		String packetNumber = peer.expect(0x20)[1];
		// The peer's 0x30 naming our packet number clears the mark on our sent row.
		peer.send(89, 0x30, packetNumber + "\0");
		waitFor("sent row read", () -> row(messages, "送信||") != null);
	}

	@Test
	public void replyQuotesTheSelectedMessageAndSelectsItsSender() throws Exception {
		peer.send(80, 0x20, "first\nsecond\0");
		waitFor("received row", () -> row(messages, "受信|○|") != null);
		select(messages, "first");
		runMenuItem(viewer);
		// Each quoted line gets a ">" prefix and two empty lines follow the quote; the sender
		// becomes the selected member.
		assertEquals(">first\n>second\n\n\n", editor.getText());
		assertEquals("peerhost", members.getSelection()[0].getText(2));
	}

	@Test
	public void loggingAppendsSentAndReceivedMessages() throws Exception {
		File log = File.createTempFile("ipmsg", ".log");
		store.setValue("writeLog", true);
		store.setValue("logFileName", log.getPath());
		try {
			peer.send(90, 0x20, "incoming\0");
			waitFor("received row", () -> row(messages, "incoming") != null);
			selectPeer();
			editor.setText("outgoing");
			runMenuItem(editor);
			peer.expect(0x20);
			String text = new String(Files.readAllBytes(log.toPath()), Charset.defaultCharset());
			assertTrue(text, text.contains(" From: Peer[peer] (Grp/peerhost/127.0.0.1)"));
			assertTrue(text, text.contains("incoming"));
			assertTrue(text, text.contains(" To: ") && text.contains("outgoing"));
		} finally {
			store.setValue("writeLog", false);
			log.delete();
		}
	}

	@Test
	public void preferencePageStoresRestartsAndRestoresDefaults() throws Exception {
		IPMessengerPreferencePage page = new IPMessengerPreferencePage();
		page.createControl(shell);
		Text nick = (Text) find(shell, Text.class).get(0);
		Text group = (Text) find(shell, Text.class).get(1);
		Spinner port = (Spinner) find(shell, Spinner.class).get(0);
		nick.setText("Taro");
		group.setText("Dev");
		page.performOk();
		assertEquals("Taro", store.getString("nickName"));
		// A new nick and group go out as command 4, both NUL-terminated.
		assertEquals("Taro\0Dev\0", peer.expect(4)[5]);

		// A port change makes the engine leave, with command 2 reaching the peer, and then join
		// again under the stored nick and group.
		port.setSelection(peer.peerPort + 1000);
		page.performOk();
		assertEquals(peer.peerPort + 1000, store.getInt("portNumber"));
		peer.expect(2);
		waitFor("rejoined", () -> row(members, "Taro|Dev|") != null);

		Button logOn = (Button) find(shell, Button.class).get(0);
		store.setValue("writeLog", true);
		// writeLog is true in the store, yet the log box comes back unchecked, so the defaults are
		// taken from the default values, not the current ones.
		page.performDefaults();
		assertEquals(System.getProperty("user.name"), nick.getText());
		assertEquals(2425, port.getSelection());
		assertTrue("log off by default", !logOn.getSelection());
		store.setToDefault("writeLog");
		store.setToDefault("nickName");
		store.setToDefault("groupName");
	}

	@Test
	public void contributedListenerIsCreatedAtStartAndTold() throws Exception {
		// Exactly one listener was made from the tests' plugin.xml when the plug-in started;
		// EngineRulesTest removes the one it makes.
		assertEquals(1, RecordingListener.CREATED.size());
		peer.send(91, 0x20, "to listeners\0");
		RecordingListener listener = RecordingListener.CREATED.get(0);
		waitFor("told", () -> listener.events.contains("received peer to listeners"));
		waitFor("view told too", () -> row(messages, "to listeners") != null);
		assertTrue(listener.events.contains("joined peer"));
	}
}
