package brasalor.rpc;

/**
 * The error member of a JSON-RPC 2.0 response, written out by Gson from its fields.
 */
public class RpcError {

	private final int code;
	private final String message;
	private final Object data;

	public RpcError(int code, String message) {
		this(code, message, null);
	}

	public RpcError(int code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}
}
