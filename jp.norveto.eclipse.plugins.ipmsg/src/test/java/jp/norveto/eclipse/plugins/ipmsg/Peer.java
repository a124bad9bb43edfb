package jp.norveto.eclipse.plugins.ipmsg;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

import jp.norveto.eclipse.plugins.ipmsg.internal.IPMessengerPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The second member of the network: a UDP socket of the test's own on 127.0.0.1. The engine joins
 * on enginePort; after {@link #listen()} the configured port is the peer's, so every telegram the
 * engine sends from then on (answers, messages, broadcasts) reaches this socket, as it would reach a
 * peer on another host.
 */
public class Peer {

	private static int nextPort = 24100;

	private static IPreferenceStore store;

	public final int enginePort;

	public final int peerPort;

	private final DatagramSocket socket;

	private final int ownEntries = ownEntries();

	/** Starts the IP Messenger plug-in once, with the tests' own listener contribution. */
	public static synchronized IPreferenceStore host() throws Exception {
		if (store == null) {
			EclipseHost.contribute("test.listener", Peer.class.getResourceAsStream("/listener-plugin.xml"));
			File root = new File("../jp.norveto.eclipse.plugins.ipmsg").getCanonicalFile();
			store = EclipseHost.start(new IPMessengerPlugin(), "jp.norveto.eclipse.plugins.ipmsg", root);
		}
		return store;
	}

	public Peer() throws Exception {
		host();
		enginePort = nextPort++;
		peerPort = nextPort++;
		store.setValue("portNumber", enginePort);
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", peerPort));
		socket.setSoTimeout(20);
	}

	public void listen() {
		store.setValue("portNumber", peerPort);
	}

	/** How often the engine's own BR_ENTRY or ANSENTRY has come back to it. */
	private static int ownEntries() {
		return RecordingListener.CREATED.isEmpty() ? 0 : Collections.frequency(
				RecordingListener.CREATED.get(0).events, "joined " + System.getProperty("user.name"));
	}

	/**
	 * Once the engine's own BR_ENTRY and the answer to it have come back, so that no answer of the
	 * engine to itself is left to reach the peer's port, turns to that port and enters the network
	 * as nick "Peer" of group "Grp", user "peer" on host "peerhost".
	 */
	public void enter() throws IOException {
		EclipseHost.waitFor("own entry", () -> ownEntries() > ownEntries + 1);
		listen();
		send(1, 1, "Peer\0Grp\0");
		expect(3);
		EclipseHost.waitFor("peer member", () -> IPMessengerCore.getMemberList().getMember("peer", "peerhost") != null);
	}

	public void send(long packetNumber, long command, String extra) throws IOException {
		byte[] bytes = ("1:" + packetNumber + ":peer:peerhost:" + command + ":" + extra).getBytes("MS932");
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), enginePort));
	}

	/** The next telegram whose command (low byte) is the one given, as its six fields. */
	public String[] expect(long command) throws IOException {
		String[] fields = poll(5000);
		while (fields != null && (Long.parseLong(fields[4]) & 0xFF) != command) {
			fields = poll(5000);
		}
		if (fields == null) {
			throw new AssertionError("no telegram with command " + command);
		}
		return fields;
	}

	/** Fails if a telegram arrives within the time given. */
	public void quiet(long millis) throws IOException {
		String[] fields = poll(millis);
		if (fields != null) {
			throw new AssertionError("unexpected telegram " + String.join(":", fields));
		}
	}

	/** The next telegram within the time given, or null. */
	public String[] poll(long millis) throws IOException {
		long deadline = System.currentTimeMillis() + millis;
		byte[] buf = new byte[8192];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (System.currentTimeMillis() < deadline) {
			try {
				socket.receive(packet);
				return new String(buf, 0, packet.getLength(), "MS932").split(":", 6);
			} catch (SocketTimeoutException e) {
				EclipseHost.display().readAndDispatch();
			}
		}
		return null;
	}

	public void close() {
		socket.close();
	}
}
