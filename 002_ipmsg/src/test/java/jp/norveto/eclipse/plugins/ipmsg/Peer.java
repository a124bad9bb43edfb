package jp.norveto.eclipse.plugins.ipmsg;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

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

	/** Starts the IP Messenger plug-in once, with the tests' own listener contribution. */
	public static synchronized IPreferenceStore host() throws Exception {
		if (store == null) {
			EclipseHost.contribute("test.listener", Peer.class.getResourceAsStream("/listener-plugin.xml"));
			File root = new File("../002_ipmsg").getCanonicalFile();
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
