/*
 * Runs a receive loop on a DatagramSocket owned by the engine. Each datagram is parsed by
 * MessagePacketFactory and passed to the engine's processMessage. The loop continues until
 * stopReceive sets the stop flag, and it closes the socket itself on the way out.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class MessageReceiveThread extends Thread {
	
	/**
	 * Bytes of a longer datagram beyond this size are discarded by DatagramSocket.receive, so the
	 * factory sees a cut message.
	 */
	private static final int BUF_SIZE = 8192;
	
	private IPMessengerEngine ipMessenger;
	
	/**
	 * Volatile because stopReceive is called from another thread and run must see the change.
	 */
	private volatile boolean fStop;

	private DatagramSocket socket;
	
	/**
	 * @param ipMessenger
	 * @param socket
	 */
	public MessageReceiveThread(IPMessengerEngine ipMessenger, DatagramSocket socket) {
		super();
		this.ipMessenger = ipMessenger;
		this.socket = socket;
		this.fStop = false;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (true) {
			try {
				while (true) {
					// stopReceive closes the socket, so a blocked receive ends with an IOException
					// and the thread sees the stop at once.
					if (fStop) {
						socket.close();
						System.out.println("Socket closed.");
						return;
					}
					try {
						byte[] buf = new byte[BUF_SIZE];
						DatagramPacket packet = new DatagramPacket(buf, BUF_SIZE);
					
						// A malformed datagram throws IllegalMessageException, which is printed,
						// and the loop moves on to the next datagram.
						socket.receive(packet);
						MessagePacket messagePacket = new MessagePacketFactory().create(packet);
						ipMessenger.processMessage(messagePacket);
					} catch (IllegalMessageException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// After stopReceive, the IOException from the closed socket is expected and not
				// printed; the outer loop returns to the flag check, which exits the thread.
				// Otherwise the error is printed and receiving resumes.
				if (!fStop) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closing the socket here breaks a blocked receive, and run's own later close on the
	 * already-closed socket has no further effect.
	 */
	public synchronized void stopReceive() {
		fStop = true;
		socket.close();
	}
	
	public boolean isStopReceive() {
		return fStop;
	}
}
