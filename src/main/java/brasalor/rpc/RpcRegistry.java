package brasalor.rpc;

import brasalor.rpc.handler.AmazingFastaExtractHandler;
import brasalor.rpc.handler.AmazingHeatMapHandler;
import brasalor.rpc.handler.BlastCompareTwoSeqSetHandler;
import brasalor.rpc.handler.FastaSeqManipulatorHandler;
import brasalor.rpc.handler.FastaStatHandler;
import brasalor.rpc.handler.GXFFixHandler;
import brasalor.rpc.handler.GffCdsPhaseHandler;
import brasalor.rpc.handler.GxfSeqExtractHandler;
import brasalor.rpc.handler.OneStepBuildATreeHandler;
import brasalor.rpc.handler.SendEmailHandler;
import brasalor.rpc.handler.SystemHandler;
import brasalor.rpc.handler.TodoListHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry that maps JSON-RPC method names to {@link RpcHandler} implementations.
 * <p>
 * Default handlers are registered via {@link #registerDefaultHandlers()}. You can
 * register custom handlers with {@link #register(RpcHandler, String)}.
 * Thread-safe for lookup; registration is typically done at startup.
 */
public final class RpcRegistry {

	private static final RpcRegistry INSTANCE = new RpcRegistry();

	private final Map<String, RpcHandler> handlers = new ConcurrentHashMap<>();

	private RpcRegistry() {
	}

	/**
	 * Returns the singleton instance. Call {@link #registerDefaultHandlers()} once before use.
	 */
	public static RpcRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the built-in handlers (FastaStat, GXFFix, BlastCompareTwoSeqSet, OneStepBuildATree, system.*, TodoList.*, etc.).
	 * Does nothing if any handler is already registered.
	 */
	public void registerDefaultHandlers() {
		if (!handlers.isEmpty()) {
			return;
		}
		register(new AmazingFastaExtractHandler(), "AmazingFastaExtract.process");
		register(new BlastCompareTwoSeqSetHandler(), "BlastCompareTwoSeqSet.process");
		register(new FastaSeqManipulatorHandler(), "FastaSeqManipulator.process");
		register(new GffCdsPhaseHandler(), "GffCdsPhase.process");
		register(new GXFFixHandler(), "GXFFix.process");
		register(new FastaStatHandler(), "FastaStat.process");
		register(new GxfSeqExtractHandler(), "GxfSeqExtract.process");
		register(new AmazingHeatMapHandler(), "AmazingHeatMap.process");
		register(new OneStepBuildATreeHandler(), "OneStepBuildATree.process");
		register(new SendEmailHandler(), "SendEmail.process");
		SystemHandler systemHandler = new SystemHandler(this);
		register(systemHandler, "system.listMethods");
		register(systemHandler, "system.describeMethod");
		TodoListHandler todoHandler = new TodoListHandler();
		register(todoHandler, "TodoList.listTasks");
		register(todoHandler, "TodoList.addTask");
		register(todoHandler, "TodoList.updateTask");
		register(todoHandler, "TodoList.moveTask");
	}

	/**
	 * Registers a handler for the given method name.
	 *
	 * @param handler The handler to invoke
	 * @param method  Method name (e.g. "FastaStat.process")
	 */
	public void register(RpcHandler handler, String method) {
		handlers.put(method, handler);
	}

	/**
	 * Returns the handler for the given method, or null if not found.
	 *
	 * @param method The method name from the JSON-RPC request
	 * @return The handler or null
	 */
	public RpcHandler getHandler(String method) {
		return handlers.get(method);
	}

	/**
	 * Returns an unmodifiable set of registered method names.
	 */
	public Set<String> getRegisteredMethods() {
		return Collections.unmodifiableSet(handlers.keySet());
	}
}
