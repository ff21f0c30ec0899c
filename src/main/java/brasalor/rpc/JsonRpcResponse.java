package brasalor.rpc;

/**
 * One JSON-RPC 2.0 response, written out by Gson from its fields; either result or error is set.
 */
public class JsonRpcResponse {

	private final String jsonrpc = "2.0";
	private final Object result;
	private final RpcError error;
	private final Object id;

	private JsonRpcResponse(Object id, Object result, RpcError error) {
		this.id = id;
		this.result = result;
		this.error = error;
	}

	public static JsonRpcResponse success(Object id, Object result) {
		return new JsonRpcResponse(id, result, null);
	}

	public static JsonRpcResponse error(Object id, RpcError err) {
		return new JsonRpcResponse(id, null, err);
	}
}
