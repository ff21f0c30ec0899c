package brasalor.rpc;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * One JSON-RPC 2.0 request as read by Gson. The id is kept as the JSON element that was sent, so it
 * is written back unchanged (a number stays a number, a string a string).
 */
public class JsonRpcRequest {

	private String method;
	private Map<String, Object> params;
	private JsonElement id;

	public String getMethod() {
		return method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Object getId() {
		return id;
	}
}
