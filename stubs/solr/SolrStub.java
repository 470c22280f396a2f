/*
 * Stand-in for Solr's DataImportHandler, which can't be had here; not Solr itself.
 * It serves GET /solr/dataimport on loopback from its own state: the status ("idle", or
 * "busy" while an import runs), and command=delta-import, which starts an import when idle.
 * Run: java stubs/solr/SolrStub.java [port, default 8080] [busy-ms, default 3000]
 */
package solr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SolrStub {
	private final HttpServer m_server;
	private final long m_busyMillis;
	private long m_busyUntil;
	private int m_imports;

	public SolrStub(int port, long busyMillis) throws IOException {
		m_busyMillis = busyMillis;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public synchronized int getImports() {
		return m_imports;
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int code = 404;
		String body = "not found";
		if ("GET".equals(exchange.getRequestMethod())
				&& "/solr/dataimport".equals(exchange.getRequestURI().getPath())) {
			String status;
			synchronized (this) {
				boolean busy = System.currentTimeMillis() < m_busyUntil;
				// Only delta-import starts an import here. Any other command, such as full-import
				// or abort, just gets the status back, unlike Solr's DataImportHandler, which
				// carries those commands out.
				if (!busy && null != query && Arrays.asList(query.split("&")).contains("command=delta-import")) {
					m_imports++;
					m_busyUntil = System.currentTimeMillis() + m_busyMillis;
					busy = true;
					System.out.println("delta-import " + m_imports + " started, busy for " + m_busyMillis + " ms");
				}
				status = busy ? "busy" : "idle";
			}
			code = 200;
			// QTime is fixed at 0 here, whereas Solr reports the real handling time.
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><lst name=\"responseHeader\">"
					+ "<int name=\"status\">0</int><int name=\"QTime\">0</int></lst>"
					+ "<str name=\"status\">" + status + "</str></response>\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		long busyMillis = args.length > 1 ? Long.parseLong(args[1]) : 3000;
		SolrStub stub = new SolrStub(port, busyMillis);
		System.out.println("Solr stand-in at http://localhost:" + stub.getPort() + "/solr/dataimport");
	}
}
