/*
 * Owns one TransferSession and passes every event it raises on to an optional TransferListener,
 * dropping events while no listener is set. The constructor builds the session with this object as
 * its event sink and applies defaults while the session's initializing flag is raised.
 * sendCommand, sendRequest and runScript hand work to the session and turn its checked
 * EngineException into an unchecked EngineRuntimeException that wraps the original.
 */
package VelroRia;

public class ConfigurableForwarder implements TransferEvents {
	private TransferSession client = null;
	private TransferListener listener = null;

	public ConfigurableForwarder() {
		this(null);
	}

	public ConfigurableForwarder(TransferListener listener) {
		// The cast to Object selects the three-argument constructor.
		this(listener, (Object) null);
	}

	public ConfigurableForwarder(TransferListener listener, Object owner) {
		this.listener = listener;

		try {
			// A null owner makes this forwarder the session's owner as well as its event sink.
			this.client = new TransferSession(this, owner == null ? this : owner);
			// initializing stays true while the defaults are applied and is cleared after the try
			// block, whether or not a setter threw.
			this.client.initializing = true;
			// The defaults are: disconnected, empty user, password, host, local file, proxy
			// settings and file mask, remote path ./, mode 0, passive off, timeout 60 and 3
			// retries.
			this.client.setConnected(false);
			this.client.setUser("");
			this.client.setPassword("");
			this.client.setHost("");
			this.client.setRemotePath("./");
			this.client.setMode(0);
			this.client.setPassive(false);
			this.client.setLocalFile("");
			this.client.setProxyHost("");
			this.client.setProxyUser("");
			this.client.setProxyPassword("");
			this.client.setTimeout(60);
			this.client.setRetryCount(3);
			this.client.setFileMask("");
		} catch (EngineException e) {
			;
		}

		this.client.initializing = false;
	}

	public void sendCommand(String command) {
		try {
			// The whole string is wrapped in one Command and executed by the session.
			this.client.execute(new Command(command));
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	public void sendRequest(int code, String first, String second, String third) {
		try {
			// The code and the three string arguments are passed to Command as they are.
			this.client.execute(new Command(code, first, second, third));
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	public String runScript(String script) {
		try {
			// Returns whatever text the session's evaluate produces for the script.
			return this.client.evaluate(script);
		} catch (EngineException e) {
			throw new EngineRuntimeException(e);
		}
	}

	@Override
	public void onRecordBegin(String name, String path, String owner, String group, boolean[] flags,
			String[] values, boolean[] states, int[] sizes, String[] names) {
		// This callback, like every other callback below, forwards its arguments unchanged and
		// does nothing while no listener is set.
		if (this.listener != null) {
			this.listener.onRecordBegin(name, path, owner, group, flags, values, states, sizes, names);
		}

	}

	@Override
	public void onCount(String name, int count) {
		if (this.listener != null) {
			this.listener.onCount(name, count);
		}

	}

	@Override
	public void onTable(String name, String catalog, String schema, String type, String remarks, int count,
			String label, String[] columns, String key, int flags) {
		if (this.listener != null) {
			this.listener.onTable(name, catalog, schema, type, remarks, count, label, columns, key, flags);
		}

	}

	@Override
	public void onColumn(int index, String name, String table, String schema, String typeName, String label,
			int size, String format, long length, String defaultValue, boolean[] flags) {
		if (this.listener != null) {
			this.listener.onColumn(index, name, table, schema, typeName, label, size, format, length, defaultValue,
					flags);
		}

	}

	@Override
	public void onMessage(int code, String message) {
		if (this.listener != null) {
			this.listener.onMessage(code, message);
		}

	}

	@Override
	public void onWarning(int code, String message, String detail) {
		if (this.listener != null) {
			this.listener.onWarning(code, message, detail);
		}

	}

	@Override
	public void onData(int direction, byte[] data, int length, String name) {
		if (this.listener != null) {
			this.listener.onData(direction, data, length, name);
		}

	}

	@Override
	public void onBinary(byte[] data, String first, String second, String third, boolean[] flags) {
		if (this.listener != null) {
			this.listener.onBinary(data, first, second, third, flags);
		}

	}

	@Override
	public void onText(String text) {
		if (this.listener != null) {
			this.listener.onText(text);
		}

	}

	@Override
	public void onHeader(int code, String[] names, String first, String second, String third, String fourth) {
		if (this.listener != null) {
			this.listener.onHeader(code, names, first, second, third, fourth);
		}

	}

	@Override
	public void onRow(int index, String first, String second, String third, String fourth, String fifth,
			long size, byte[] data) {
		if (this.listener != null) {
			this.listener.onRow(index, first, second, third, fourth, fifth, size, data);
		}

	}
}
