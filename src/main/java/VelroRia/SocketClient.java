/*
 * Wraps a SocketConnection for command-and-reply traffic and relays its events to an optional
 * SocketEventListener. The constructor applies a fixed default configuration. The send, timeout
 * and receive calls turn the checked SocketError into the unchecked SocketRuntimeException, and
 * each callback forwards to the listener only when one was given.
 */
package VelroRia;

import javax.net.ssl.SSLSocket;

/*
 * Socket access class.
 *
 * It is a wrapper for SocketConnection. We can create a socket connection, send
 * commands and receive replies. It handles registering callbacks.
 */
 public class SocketClient implements SocketCallback {
	// The socket
  private SocketConnection m_rsock = null;
	
  private SocketEventListener m_listener = null;

 	public SocketClient() {
		this(null);
	}
	
 	/**
 	 * A null listener is allowed; events are then dropped.
 	 */
 	public SocketClient(SocketEventListener listener) {
		this(listener, null);
	}
	
 	/**
 	 * Without an owner, the client itself is passed as the connection's owner.
 	 */
 	public SocketClient(SocketEventListener listener, Object owner) {
		m_listener = listener;

		try {
  		m_rsock = new SocketConnection(this, (owner==null ? this : owner));

	  	// configuring is true only while these defaults are applied, and it is reset after the try
	  	// block even when a setter throws.
	  	m_rsock.configuring = true;
		  m_rsock.setEbcdic(false);
  		m_rsock.setCipherKey(new byte[0]);
	  	m_rsock.setUseSsl(false);
  		// Defaults: no SSL, auto-reconnect on, three retries, keep-alive 60, no cipher key, an
  		// empty host and port 0.
  		m_rsock.setAutoReconnect(true);
		  m_rsock.setTraceLevel(0);
  		m_rsock.setHost("");
	  	m_rsock.setPort(0);
  		m_rsock.setTimeout(0);
		  m_rsock.setRetryCount(3);
  		m_rsock.setKeepAlive(60);
  	} catch (SocketError se) {
  		// configuration errors are ignored
    }
    m_rsock.configuring = false;
	}

	public void sendCommand(String cmd) {
		try {
			// The text is wrapped in a Command; a SocketError surfaces as SocketRuntimeException,
			// so callers handle no checked exception.
			m_rsock.send(new Command(cmd));
		} catch (SocketError se) {
			throw new SocketRuntimeException(se);
		}
	}
	
	public void sendMessage(int main_type, String sub_type, String sub_sub_type, String message) {
		try {
			m_rsock.send(new Command(main_type, sub_type, sub_sub_type, message));
		} catch (SocketError se) {
			throw new SocketRuntimeException(se);
		}
	}
	
	public void setTimeout(int timeout){
		try {
			m_rsock.setTimeout(timeout);
		} catch (SocketError se) {
			throw new SocketRuntimeException(se);
		}
	}

	public javax.net.ssl.SSLSocket getSocket() {
		return m_rsock.getSslSocket();
	}

	public String receiveReply(String pt) {
		try {
			// Returns what the connection receives for pt; failures are rethrown unchecked, as in
			// sendCommand.
			return m_rsock.receive(pt);
		} catch (SocketError se) {
			throw new SocketRuntimeException(se);
		}
	}

	//API Allowing callbacks
	@Override
	public void onProgress(int total, String text) {
		// Every callback checks for a listener, because construction allows none.
		if (m_listener != null)
			m_listener.onProgress(total, text);
	}
	
	@Override
	public void onStatus(String status, int code, String detail) {
		if (m_listener != null)
			m_listener.onStatus(status, code, detail);
	}

	@Override
	public void onData(byte[] data, boolean complete) {
		if (m_listener != null)
			m_listener.onData(data, complete);
	}
	
	@Override
	public void onLevelStart(int level, String name) {
		if (m_listener != null)
			m_listener.onLevelStart(level, name);
	}
	
	@Override
	public void onLevelEnd(int level, String name) {
		if (m_listener != null)
			m_listener.onLevelEnd(level, name);
	}

  @Override
  public void onFinished() {
		if(m_listener != null)
			m_listener.onFinished();
	}
	
	@Override
	public void onRecord(byte[] data, String first, String second, String third, boolean[] flags) {
		if (m_listener != null)
			m_listener.onRecord(data, first, second, third, flags);
	}
	
	@Override
	public void onMessage(String message){
		if(m_listener != null)
			m_listener.onMessage(message);
	}
}
