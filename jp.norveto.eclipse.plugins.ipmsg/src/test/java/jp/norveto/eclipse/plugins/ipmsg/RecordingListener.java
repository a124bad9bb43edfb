/*
 * Each callback is recorded as a short line of text in this instance's events list, and each new
 * instance adds itself to the shared CREATED list, so tests can reach the instance the extension
 * registry made. Tests match these texts exactly, and Peer counts "joined" followed by the local
 * user name.
 */
package jp.norveto.eclipse.plugins.ipmsg;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Contributed to the listeners extension point by the tests' own plugin.xml; keeps what it is told. */
public class RecordingListener implements IPMessengerListener {

	/**
	 * Copy-on-write lists let callbacks add entries while a test is reading or counting them.
	 */
	public static final List<RecordingListener> CREATED = new CopyOnWriteArrayList<>();

	public final List<String> events = new CopyOnWriteArrayList<>();

	public RecordingListener() {
		CREATED.add(this);
	}

	public void messageReceived(long packetNumber, String userName, String hostName, String message,
			boolean secret, InetAddress hostAddress) {
		events.add("received " + userName + " " + message);
	}

	public void messageOpened(long packetNumber, String userName, String hostName, InetAddress hostAddress) {
		events.add("opened " + packetNumber);
	}

	public void memberJoined(long packetNumber, String userName, String hostName, String nickName,
			String groupName, InetAddress hostAddress) {
		events.add("joined " + userName);
	}

	public void memberStatusChanged(long packetNumber, String userName, String hostName, String nickName,
			String groupName, InetAddress hostAddress) {
		events.add("changed " + userName);
	}

	public void memberLeft(long packetNumber, String userName, String hostName, String nickName,
			String groupName, InetAddress hostAddress) {
		events.add("left " + userName);
	}
}
