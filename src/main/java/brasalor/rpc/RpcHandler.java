package brasalor.rpc;

import java.util.Map;

/**
 * Handler for a single RPC method. Implementations perform the actual work
 * and return a result that will be wrapped in a JSON-RPC success response.
 * <p>
 * Handlers may throw {@link IllegalArgumentException} to signal invalid params
 * (error code -32602). Other exceptions yield -32603 Internal error.
 * <p>
 * Handle is invoked on a worker thread; blocking and CPU-intensive work are allowed.
 */
public interface RpcHandler {

	/**
	 * Execute the RPC method and return the result.
	 *
	 * @param method The method name as sent in the request
	 * @param params Parsed params map (empty if not provided)
	 * @return Result object to include as "result" in the response (e.g. Map, String, number)
	 * @throws IllegalArgumentException if params are invalid (maps to error -32602)
	 * @throws Exception                 any other error (maps to -32603 Internal error)
	 */
	Object handle(String method, Map<String, Object> params) throws Exception;
}
