package com.sf.bdus.dist.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * BDUS server的替身，供示例和测试使用<br>
 * 在127.0.0.1上，GET /data 返回数据文件，POST /feedback 记下反馈和System-Key
 * 
 */
public class BdusServerStub {

	private final HttpServer server;
	private volatile String feedback;
	private volatile String systemKey;

	public BdusServerStub(byte[] data) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> reply(exchange, data));
		server.createContext("/feedback", exchange -> {
			systemKey = exchange.getRequestHeaders().getFirst("System-Key");
			feedback = new String(readBody(exchange.getRequestBody()), "UTF-8");
			reply(exchange, "ok".getBytes("UTF-8"));
		});
		server.start();
	}

	public String getDataUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
	}

	public String getFeedbackUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
	}

	public String getFeedback() {
		return feedback;
	}

	public String getSystemKey() {
		return systemKey;
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] readBody(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = inStream.read(buf)) != -1) {
			outStream.write(buf, 0, len);
		}
		return outStream.toByteArray();
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

}
