package brasalor.rpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Dispatches JSON-RPC 2.0 requests to registered handlers with timeout control.
 * <p>
 * Only JSON-RPC style body is accepted (method in body); there is no URL-based
 * parsing such as {@code POST /rpc/{method}}. Thread-safe.
 */
public final class RpcDispatcher {

	/** JSON-RPC standard error codes */
	public static final int CODE_PARSE_ERROR = -32700;
	public static final int CODE_METHOD_NOT_FOUND = -32601;
	public static final int CODE_INVALID_PARAMS = -32602;
	public static final int CODE_INTERNAL_ERROR = -32603;
	public static final int CODE_TIMEOUT = -32000;

	private final Gson gson;
	private final RpcRegistry registry;
	private final int timeoutSeconds;
	private final ExecutorService executor;

	/**
	 * Creates a dispatcher with the given registry and timeout.
	 *
	 * @param registry       Handler registry
	 * @param timeoutSeconds Maximum seconds to wait for a method to complete (0 or less = default of 300 seconds)
	 */
	public RpcDispatcher(RpcRegistry registry, int timeoutSeconds) {
		// Whole JSON numbers in params become Long, so tools expecting an integer string get "500", not "500.0".
		this.gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		this.registry = registry;
		this.timeoutSeconds = timeoutSeconds <= 0 ? 300 : timeoutSeconds; // default 5 min if not set
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TBtools-RPC-" + r.getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Handles a single JSON-RPC request body (single object, not batch).
	 *
	 * @param body Raw JSON string from the client
	 * @return Response to send back
	 */
	public JsonRpcResponse handle(String body) {
		Object requestId = null;
		try {
			if (body == null || body.trim().isEmpty()) {
				return JsonRpcResponse.error(null, new RpcError(CODE_PARSE_ERROR, "Empty request body"));
			}
			JsonRpcRequest req;
			try {
				req = gson.fromJson(body, JsonRpcRequest.class);
			} catch (JsonSyntaxException e) {
				return JsonRpcResponse.error(null, new RpcError(CODE_PARSE_ERROR, "Parse error", e.getMessage()));
			}
			if (req == null) {
				return JsonRpcResponse.error(null, new RpcError(CODE_PARSE_ERROR, "Invalid JSON"));
			}
			requestId = req.getId();
			String method = req.getMethod();
			if (method == null || method.trim().isEmpty()) {
				logTaskFinished(method, requestId, false);
				return JsonRpcResponse.error(requestId, new RpcError(CODE_INVALID_PARAMS, "method is required"));
			}
			method = method.trim();
			RpcHandler handler = registry.getHandler(method);
			if (handler == null) {
				logTaskFinished(method, requestId, false);
				return JsonRpcResponse.error(requestId, new RpcError(CODE_METHOD_NOT_FOUND, "Method not found: " + method));
			}
			Map<String, Object> params = req.getParams();
			if (params == null) {
				params = new HashMap<>();
			}
			System.err.println("[RPC] Task received: method=" + method + "" + requestId);
			final String methodFinal = method;
			final Map<String, Object> paramsFinal = params;
			Callable<Object> callable = () -> handler.handle(methodFinal, paramsFinal);
			Future<Object> future = executor.submit(callable);
			Object result;
			try {
				result = future.get(timeoutSeconds, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				future.cancel(true);
				logTaskFinished(method, requestId, false);
				return JsonRpcResponse.error(requestId, new RpcError(CODE_TIMEOUT,
						"Request timeout after " + timeoutSeconds + ""));
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof IllegalArgumentException) {
					Map<String, Object> data = new HashMap<>();
					data.put("reason", cause.getMessage());
					logTaskFinished(method, requestId, false);
					return JsonRpcResponse.error(requestId, new RpcError(CODE_INVALID_PARAMS, cause.getMessage(), data));
				}
				Map<String, Object> data = new HashMap<>();
				data.put("message", cause.getMessage());
				logTaskFinished(method, requestId, false);
				return JsonRpcResponse.error(requestId, new RpcError(CODE_INTERNAL_ERROR, "Internal error", data));
			}
			logTaskFinished(method, requestId, true);
			return JsonRpcResponse.success(requestId, result);
		} catch (Exception e) {
			Map<String, Object> data = new HashMap<>();
			data.put("message", e.getMessage());
			logTaskFinished(null, requestId, false);
			return JsonRpcResponse.error(requestId, new RpcError(CODE_INTERNAL_ERROR, "Internal error", data));
		}
	}

	private static void logTaskFinished(String method, Object requestId, boolean success) {
		System.err.println("[RPC] Task finished: method=" + (method != null ? method : "(none)") + "" + requestId + ", status=" + (success ? "" : "error"));
	}
}
