/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer). The backend's side of the
 * chat server (prosody on 127.0.0.1:5222, domain chat.messaging.example), configured as the app's
 * XmppManager configures its own connection (no TLS, no SASL, so legacy plain login):
 * - createAccount registers a new user's chat account in band (user = user id, password = the
 *   md5 the app stores and logs in with);
 * - deliver sends a chat message from the backend's own account server@chat.messaging.example
 *   (registered on first use) to <toId>@chat.messaging.example, the body being the JSON object the
 *   app's message listener reads.
 * When the chat server cannot be reached this logs and gives up; HTTP keeps working.
 */
package obar.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

final class ChatRelay {

	static final String DOMAIN = "chat.messaging.example";
	static final String SERVER_USER = "server";
	static final String SERVER_PASSWORD = "server";

	private final String host;
	private final int port;
	private XMPPConnection serverConnection;
	private boolean serverAccountChecked;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	ChatRelay(String host, int port) {
		this.host = host;
		this.port = port;
	}

	private XMPPConnection newConnection() {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(false);
		config.setCompressionEnabled(false);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		return new XMPPConnection(config);
	}

	/** Registers user/password on the chat server; true when created (or already there). */
	boolean createAccount(String user, String password) {
		XMPPConnection conn = newConnection();
		try {
			conn.connect();
			new AccountManager(conn).createAccount(user, password);
			log("chat account created: " + user);
			return true;
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && (e.getXMPPError().getCode() == 409
					|| "conflict".equals(e.getXMPPError().getCondition()))) {
				log("chat account exists: " + user);
				return true;
			}
			log("chat account not created for " + user + ": " + e.getMessage());
			return false;
		} finally {
			if (conn.isConnected()) {
				conn.disconnect();
			}
		}
	}

	/** Queues one message for delivery; the HTTP answer does not wait for the chat server. */
	void deliver(final String toId, final String body) {
		sender.execute(new Runnable() {
			public void run() {
				try {
					XMPPConnection conn = serverConnection();
					Message message = new Message(toId + "@" + DOMAIN, Message.Type.chat);
					message.setBody(body);
					conn.sendPacket(message);
					log("chat delivered to " + toId);
				} catch (Exception e) {
					log("chat not delivered to " + toId + ": " + e.getMessage());
				}
			}
		});
	}

	private synchronized XMPPConnection serverConnection() throws XMPPException {
		if (serverConnection != null && serverConnection.isConnected()
				&& serverConnection.isAuthenticated()) {
			return serverConnection;
		}
		closeServerConnection();
		if (!serverAccountChecked) {
			// registering first: a legacy login to a missing account gets no answer from prosody
			serverAccountChecked = createAccount(SERVER_USER, SERVER_PASSWORD);
		}
		XMPPConnection conn = newConnection();
		conn.connect();
		conn.login(SERVER_USER, SERVER_PASSWORD, "backend");
		serverConnection = conn;
		return conn;
	}

	private synchronized void closeServerConnection() {
		if (serverConnection != null && serverConnection.isConnected()) {
			serverConnection.disconnect();
		}
		serverConnection = null;
	}

	/** Waits for queued messages, then closes the backend's chat connection. */
	void close() {
		sender.shutdown();
		try {
			sender.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		closeServerConnection();
	}

	private static void log(String text) {
		System.out.println("[backend/xmpp] " + text);
	}
}
