/*
 * Telegram parsing is checked directly through MessagePacketFactory on MS932 bytes, and the
 * running engine over loopback, with Peer's socket as the other member. Engine tests create a
 * Peer, join with IPMessengerCore.init, and in finally turn the port to the peer's before destroy,
 * so the leave telegram reaches the peer's socket.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import jp.norveto.eclipse.plugins.ipmsg.EclipseHost;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.Peer;
import jp.norveto.eclipse.plugins.ipmsg.RecordingListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

/**
 * The rules the views rest on: the six fields of a telegram, nick and group in an entry's extra part,
 * listeners added to an engine, the port released by leave, and preferences stored while nobody
 * has joined.
 */
public class EngineRulesTest {

	/**
	 * setData replaces the 8192-byte buffer, so the packet's length is exactly the telegram's; the
	 * loopback address is what getHostAddress must report.
	 */
	private MessagePacket parse(String telegram) throws Exception {
		byte[] bytes = telegram.getBytes("MS932");
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		packet.setData(bytes);
		packet.setAddress(InetAddress.getByName("127.0.0.1"));
		return new MessagePacketFactory().create(packet);
	}

	@Test
	public void onlyTheFirstFiveColonsSplitAndMS932IsDecoded() throws Exception {
		// The first five colons give the fields: version 1, packet 5, user u, host h, command 288.
		// The extra part keeps its own colons and the NUL terminator.
		MessagePacket packet = parse("1:5:u:h:288:日本語:a:b\0");
		assertEquals(5, packet.getPacketNumber());
		assertEquals(288, packet.getCommand());
		assertEquals("日本語:a:b\0", packet.getAdditionalPart());
		assertEquals(InetAddress.getByName("127.0.0.1"), packet.getHostAddress());
	}

	@Test
	public void malformedTelegramsAreRejected() throws Exception {
		// Rejected in turn: only five fields, a non-numeric packet number, a non-numeric command,
		// an empty user name, an empty extra part, and an empty telegram.
		String[] bad = {"1:5:u:h:32", "1:x:u:h:32:a", "1:5:u:h:cmd:a", "1:5::h:32:a", "1:5:u:h:32:", ""};
		for (int i = 0; i < bad.length; i++) {
			try {
				parse(bad[i]);
				fail("accepted: " + bad[i]);
			} catch (IllegalMessageException expected) {
			}
		}
	}

	@Test
	public void entryExtraPartGivesNickAndGroup() throws Exception {
		Peer peer = new Peer();
		IPMessengerCore.init();
		try {
			// An entry (command 1) whose nick, before the first NUL, is empty, with the group
			// after it.
			peer.send(1, 1, "\0OnlyGroup\0");
			EclipseHost.waitFor("member", () -> IPMessengerCore.getMemberList().getMember("peer", "peerhost") != null
					&& "OnlyGroup".equals(IPMessengerCore.getMemberList().getMember("peer", "peerhost").getGroupName()));
			Member member = IPMessengerCore.getMemberList().getMember("peer", "peerhost");
			assertEquals("", member.getNickName());
			assertEquals("OnlyGroup", member.getGroupName());
			// An answer entry (command 3) with a nick and no NUL: the member takes the nick and
			// its group becomes empty.
			peer.send(2, 3, "OnlyNick");
			EclipseHost.waitFor("answer", () -> "OnlyNick".equals(
					IPMessengerCore.getMemberList().getMember("peer", "peerhost").getNickName()));
			assertEquals("", IPMessengerCore.getMemberList().getMember("peer", "peerhost").getGroupName());
		} finally {
			peer.listen();
			IPMessengerCore.destroy();
			peer.close();
		}
	}

	@Test
	public void listenerAddedToTheEngineIsTold() throws Exception {
		Peer peer = new Peer();
		IPMessengerEngine engine = new IPMessengerEngine();
		RecordingListener listener = new RecordingListener();
		// Constructing the listener added it to CREATED; removing it keeps index 0 for the
		// contributed instance that Peer.ownEntries and the view test read.
		RecordingListener.CREATED.remove(listener);
		engine.addMessengerListener(listener);
		IPMessengerCore.init();
		try {
			peer.send(3, 0x20, "to the engine\0");
			EclipseHost.waitFor("told", () -> listener.events.contains("received peer to the engine"));
		} finally {
			engine.removeMessengerListener(listener);
			peer.listen();
			IPMessengerCore.destroy();
			peer.close();
		}
	}

	@Test
	public void leaveReleasesThePortWithoutWaitingForAnotherDatagram() throws Exception {
		Peer peer = new Peer();
		try {
			IPMessengerCore.init();
			peer.enter();
			// BR_EXIT goes to the peer, so no datagram reaches the engine's port after it leaves.
			IPMessengerCore.destroy();
			// enter() had switched the port to the peer's; setting it back makes init bind the
			// very port just released.
			Peer.host().setValue("portNumber", peer.enginePort);
			// init is retried until it binds or five seconds pass; an IOException counts as the
			// port still being taken.
			EclipseHost.waitFor("join on the same port", () -> {
				try {
					IPMessengerCore.init();
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			IPMessengerCore.destroy();
		} finally {
			peer.close();
		}
	}

	@Test
	public void preferencesAreStoredWhileNotJoined() throws Exception {
		IPreferenceStore store = Peer.host();
		IPMessengerPlugin plugin = IPMessengerPlugin.getInstance();
		IPMessengerConfig config = plugin.getIPMessengerConfiguration();
		config.setPortNumber(config.getPortNumber() + 1);
		config.setNickName("Offline");
		plugin.storePreferences(config);
		assertEquals(config.getPortNumber(), store.getInt("portNumber"));
		assertEquals("Offline", store.getString("nickName"));
		store.setToDefault("nickName");
	}
}
