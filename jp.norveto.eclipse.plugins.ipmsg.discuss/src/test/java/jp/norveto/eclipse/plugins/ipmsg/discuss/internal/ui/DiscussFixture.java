package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import static jp.norveto.eclipse.plugins.ipmsg.EclipseHost.find;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norveto.eclipse.plugins.ipmsg.EclipseHost;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.Peer;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist.CodePointCommandList;

import org.eclipse.core.resources.IMarker;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewSite;

/** The Discuss view open on a shell, joined on loopback, with a test socket as the second member. */
public class DiscussFixture {

	private static IPreferenceStore store;

	public final Peer peer;
	public final Shell shell;
	public final IViewSite site;
	public final DiscussView view;
	public final CTabFolder tabs;

	private long packetNumber = 100;

	/** Starts both plug-ins once; returns the discuss plug-in's preference store. */
	public static synchronized IPreferenceStore host() throws Exception {
		Peer.host();
		if (store == null) {
			store = EclipseHost.start(new DiscussPlugin(), "jp.norveto.eclipse.plugins.ipmsg.discuss",
					new File(".").getCanonicalFile());
		}
		return store;
	}

	public DiscussFixture(boolean peerEnters) throws Exception {
		host();
		peer = new Peer();
		shell = new Shell(EclipseHost.display());
		site = EclipseHost.viewSite(shell);
		view = new DiscussView();
		view.init(site, null);
		view.createPartControl(shell);
		tabs = (CTabFolder) find(shell, CTabFolder.class).get(0);
		if (peerEnters) {
			peer.enter();
		}
	}

	public void close() throws Exception {
		peer.send(packetNumber++, 2, "\0");
		EclipseHost.waitFor("peer left", () -> IPMessengerCore.getMemberList().getMember("peer", "peerhost") == null);
		EclipseHost.settle();
		view.dispose();
		EclipseHost.settle();
		shell.dispose();
		peer.close();
	}

	/** The peer sends a message with the given command options (SENDMSG is added). */
	public void peerSays(long options, String body) throws IOException {
		peer.send(packetNumber++, 0x20 | options, body + "\0");
	}

	/** "user.host" of this member, as discussion commands name members. */
	public static String me() {
		Member me = IPMessengerCore.getMemberList().getMyMember();
		return me.getUserName() + "." + me.getHostName();
	}

	/**
	 * Adds a code point on the stored (zero-based) line to the open discussion's own list, as
	 * codePointReceived does once its marker exists. The workspace exists only in the real workbench,
	 * so the marker here only has its id and notes its deletion in the list given.
	 */
	public void codePoint(long markerId, String line, List<Long> deleted) throws Exception {
		Discussion discussion = (Discussion) tabs.getItem(2).getData();
		Map attributes = new HashMap();
		attributes.put("comment", "point" + markerId);
		attributes.put("project", "proj");
		attributes.put("path", "src/a/B.java");
		attributes.put("offset", "120");
		attributes.put("length", "15");
		attributes.put("line", line);
		IMarker marker = (IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class[] {IMarker.class},
				(proxy, method, args) -> {
					if (method.getName().equals("delete")) {
						deleted.add(markerId);
					}
					return method.getName().equals("getId") ? markerId : null;
				});
		Field list = Discussion.class.getDeclaredField("codePointCommandList");
		list.setAccessible(true);
		((CodePointCommandList) list.get(discussion)).add(new CodePointCommand(new DiscussionCommand("discuss.code", attributes), marker));
	}

	public IAction action(String text) {
		IContributionItem[] items = site.getActionBars().getToolBarManager().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem
					&& ((ActionContributionItem) items[i]).getAction().getText().equals(text)) {
				return ((ActionContributionItem) items[i]).getAction();
			}
		}
		throw new AssertionError("no action " + text);
	}

	/** The text of the table's rows, columns joined by "|". */
	public static String rows(Table table) {
		EclipseHost.display().readAndDispatch();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < table.getItemCount(); i++) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				sb.append(table.getItem(i).getText(c)).append("|");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
