package co.midalor.sdk.internal.net.controllers;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import org.json.JSONObject;

/** An API controller: the calls of one part of a server's API, sent to the server registered for its type. */
public abstract class AbsApiController<S extends RaveServer> {

	private final ServerType serverType;

	protected AbsApiController(ServerType serverType) {
		this.serverType = serverType;
	}

	@SuppressWarnings("unchecked")
	protected S getServer() {
		return (S) GGServiceManager.getInstance().getServerByType(serverType);
	}

	protected void send(int method, String path, JSONObject body, RaveServerGateway.RaveServerJSONResponseHandler handler) {
		S server = getServer();
		server.add(server.createRequest(method, path, body, handler));
	}
}
