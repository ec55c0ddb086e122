package com.ixvetro.https;

import com.ixvetro.SSL.Peers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLParameters;

/**
 * Shared https test helper: the JDK's HttpsServer on a loopback port, allowing TLS 1.0.
 */
public class Servers {
	public final HttpsServer server;
	/** The client ports seen, one per TCP connection. */
	public final Set<Integer> clients = ConcurrentHashMap.newKeySet();

	/** Starts a server with handlers given as path, handler, path, handler... */
	public Servers(Object... contexts) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Peers.jsse(Peers.rsa())) {
			public void configure(HttpsParameters p) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				sp.setProtocols(Peers.TLSV1);
				p.setSSLParameters(sp);
			}
		});
		for (int i = 0; i < contexts.length; i += 2) {
			HttpHandler h = (HttpHandler) contexts[i + 1];
			server.createContext((String) contexts[i], x -> {
				clients.add(x.getRemoteAddress().getPort());
				h.handle(x);
			});
		}
		server.start();
	}

	public String url(String path) {
		return "https://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
