package brasalor.rpc.config;

/**
 * Settings of the RPC server: port, bind address and per-request timeout.
 */
public class RpcConfig {

	private int port = 8765;
	private String bindAddress = "127.0.0.1";
	/** 0 or less means the dispatcher's default of 300 seconds. */
	private int requestTimeoutSeconds = 0;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public int getRequestTimeoutSeconds() {
		return requestTimeoutSeconds;
	}
}
