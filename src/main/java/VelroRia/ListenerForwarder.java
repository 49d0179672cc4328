/*
 * Owns one FtpSession and passes each event it raises on to an optional CommandListener, dropping
 * events while no listener is set. The constructor builds the session with this object as its
 * event sink and applies defaults while the initializing flag is raised. The three send and run
 * methods delegate to the session and rethrow its EngineException as an unchecked
 * EngineRuntimeException.
 */
package VelroRia;

public class ListenerForwarder implements CommandEvents {
	private FtpSession ftpObj = null;
	private CommandListener cmdListener = null;

	public ListenerForwarder() {
		this(null);
	}

	public ListenerForwarder(CommandListener listener) {
		// The cast to Object selects the three-argument constructor.
		this(listener, (Object) null);
	}

	public ListenerForwarder(CommandListener listener, Object owner) {
		this.cmdListener = listener;

		try {
			// A null owner makes this forwarder the session's owner as well as its event sink.
			this.ftpObj = new FtpSession(this, owner == null ? this : owner);
			// initializing is cleared after the try block, even when a setter throws.
			this.ftpObj.initializing = true;
			// The defaults are: disconnected, empty local file and remote path, mode 0, passive
			// off, start offset 0 and timeout 60.
			this.ftpObj.setConnected(false);
			this.ftpObj.setLocalFile("");
			this.ftpObj.setMode(0);
			this.ftpObj.setRemotePath("");
			this.ftpObj.setPassive(false);
			this.ftpObj.setStartOffset(0);
			this.ftpObj.setTimeout(60);
		} catch (EngineException e) {
			;
		}

		this.ftpObj.initializing = false;
	}

	public void sendCommand(String command) {
		try {
			// The command string is wrapped in a Command and executed, and failures surface as an
			// unchecked exception.
			this.ftpObj.execute(new Command(command));
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	public void sendRequest(int code, String first, String second, String third) {
		try {
			this.ftpObj.execute(new Command(code, first, second, third));
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	public String runScript(String script) {
		try {
			// Returns the session's evaluation of the script text.
			return this.ftpObj.evaluate(script);
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	@Override
	public void onStatus(int status) {
		// This callback, like every other callback below, forwards its arguments unchanged only
		// when a listener exists.
		if (this.cmdListener != null) {
			this.cmdListener.onStatus(status);
		}

	}

	@Override
	public void onMessage(int code, String message) {
		if (this.cmdListener != null) {
			this.cmdListener.onMessage(code, message);
		}

	}

	@Override
	public void onFlags(int code, int count, boolean[] flags) {
		if (this.cmdListener != null) {
			this.cmdListener.onFlags(code, count, flags);
		}

	}

	@Override
	public void onPair(String name, String value) {
		if (this.cmdListener != null) {
			this.cmdListener.onPair(name, value);
		}

	}

	@Override
	public void onWarning(int code, String message, String detail) {
		if (this.cmdListener != null) {
			this.cmdListener.onWarning(code, message, detail);
		}

	}

	@Override
	public void onProgress(int direction, long done, long total, int percent) {
		if (this.cmdListener != null) {
			this.cmdListener.onProgress(direction, done, total, percent);
		}

	}

	@Override
	public void onBinary(byte[] data, String first, String second, String third, boolean[] flags) {
		if (this.cmdListener != null) {
			this.cmdListener.onBinary(data, first, second, third, flags);
		}

	}

	@Override
	public void onText(String text) {
		if (this.cmdListener != null) {
			this.cmdListener.onText(text);
		}

	}

	@Override
	public void onCount(int count) {
		if (this.cmdListener != null) {
			this.cmdListener.onCount(count);
		}

	}

	@Override
	public void onRecord(int direction, long position, int length, byte[] data) {
		if (this.cmdListener != null) {
			this.cmdListener.onRecord(direction, position, length, data);
		}

	}
}
