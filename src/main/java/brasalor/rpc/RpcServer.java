package brasalor.rpc;

import brasalor.rpc.config.RpcConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.javalin.Javalin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP server that exposes TBtools RPC (JSON-RPC 2.0 over HTTP) for programmatic
 * access to built-in plugins (e.g. GXF Fix, FASTA Stat).
 * <p>
 * The server listens on a configurable port and the path {@code /rpc}.
 * Only JSON-RPC style is supported: POST body with a single JSON object containing
 * {@code method} and optional {@code params}, {@code id}, and {@code jsonrpc}.
 * No URL-based routing (e.g. {@code POST /rpc/{method}}).
 */
public final class RpcServer {

	private static final Logger LOG = Logger.getLogger(RpcServer.class.getName());

	private final RpcConfig config;
	private final Gson gson = new GsonBuilder().create();

	private Javalin javalin;

	/**
	 * Creates a new RPC server instance with default configuration.
	 */
	public RpcServer() {
		this(new RpcConfig());
	}

	/**
	 * Creates a new RPC server instance with the given configuration.
	 *
	 * @param config Server configuration (port, bind address, request timeout); if null, uses defaults
	 */
	public RpcServer(RpcConfig config) {
		this.config = config != null ? config : new RpcConfig();
	}

	/**
	 * Starts the HTTP server. POST /rpc accepts JSON-RPC 2.0 requests.
	 * Call {@link #stop()} to shut down the server.
	 */
	public synchronized void start() {
		if (javalin != null) {
			LOG.warning("RPC server already started");
			return;
		}
		RpcRegistry.getInstance().registerDefaultHandlers();
		RpcDispatcher dispatcher = new RpcDispatcher(RpcRegistry.getInstance(), config.getRequestTimeoutSeconds());
		javalin = Javalin.create(javalinConfig -> {
			javalinConfig.showJavalinBanner = false;
		})
			.post("/rpc", ctx -> {
				String body = ctx.body();
				JsonRpcResponse response = dispatcher.handle(body);
				ctx.contentType("application/json")
					.result(gson.toJson(response));
			})
			.exception(Exception.class, (e, ctx) -> {
				LOG.log(Level.WARNING, "Uncaught in /rpc", e);
				JsonRpcResponse err = JsonRpcResponse.error(null,
						new RpcError(RpcDispatcher.CODE_INTERNAL_ERROR, "Internal error", e.getMessage()));
				ctx.contentType("application/json").result(gson.toJson(err));
			});

		try {
			int port = config.getPort();
			javalin.start(config.getBindAddress(), port);
			LOG.info("TBtools RPC server started at http://" + config.getBindAddress() + ":" + port + "/rpc");
		} catch (Exception e) {
			javalin = null;
			throw new RuntimeException("Failed to start RPC server", e);
		}
	}

	/**
	 * Stops the HTTP server. Safe to call even if not started.
	 */
	public synchronized void stop() {
		if (javalin != null) {
			try {
				javalin.stop();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Error stopping RPC server", e);
			}
			javalin = null;
			LOG.info("TBtools RPC server stopped");
		}
	}

	/**
	 * Returns whether the server is currently running.
	 */
	public boolean isRunning() {
		return javalin != null;
	}

	/**
	 * Returns whether the given port is already in use (e.g. by another RPC server instance).
	 *
	 * @param host  Host to bind (e.g. "localhost")
	 * @param port  Port number
	 * @return true if the port is in use, false if available
	 */
	public static boolean isPortInUse(String host, int port) {
		if (host == null || host.isEmpty()) {
			host = "";
		}
		try {
			ServerSocket ss = new ServerSocket(port, 0, InetAddress.getByName(host));
			ss.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Standalone entry point for launching the RPC server without the GUI.
	 * Supply classpath with all required jars and resources, then run:
	 * {@code java -cp <jars:resources> brasalor.rpc.RpcServer [--port=<port>] [--host=<host>]}.
	 * The process runs until terminated (e.g. Ctrl+C).
	 */
	public static void main(String[] args) {
		RpcConfig config = new RpcConfig();
		for (String arg : args) {
			if (arg.startsWith("--port=")) {
				config.setPort(Integer.parseInt(arg.substring("--port=".length()).trim()));
			} else if (arg.startsWith("--host=") || arg.startsWith("--bind=")) {
				String key = arg.startsWith("--host=") ? "--host=" : "--bind=";
				config.setBindAddress(arg.substring(key.length()).trim());
			}
		}
		RpcServer server = new RpcServer(config);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
