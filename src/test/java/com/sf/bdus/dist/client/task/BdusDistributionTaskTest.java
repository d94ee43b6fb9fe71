package com.sf.bdus.dist.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sf.bdus.dist.client.repository.DataRepository;
import com.sf.bdus.dist.common.context.DataContext;
import com.sf.bdus.dist.stub.BdusServerStub;
import com.sun.net.httpserver.HttpServer;

public class BdusDistributionTaskTest {

	public static class Item {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	private BdusServerStub server;
	private final DataContext dataContext = new DataContext();

	@Before
	public void startServer() throws IOException {
		server = new BdusServerStub("[{\"name\":\"a\"},{\"name\":\"b\",\"extra\":1}]".getBytes("UTF-8"));
		dataContext.setDataType(Item.class.getName());
		dataContext.setDataUrl(server.getDataUrl());
		dataContext.setFeedbackUrl(server.getFeedbackUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void savesItemsAndFeedsBackSuccess() {
		List<String> names = new ArrayList<>();
		DataRepository<Item> repository = (dataIterator, context) -> {
			assertSame(dataContext, context);
			dataIterator.forEachRemaining(item -> names.add(item.getName()));
		};
		new BdusDistributionTask("test-key", repository, dataContext).run();

		assertEquals(2, names.size());
		assertEquals("a", names.get(0));
		assertEquals("b", names.get(1));
		assertEquals("test-key", server.getSystemKey());
		assertEquals("{\"success\":true,\"message\":\"保存成功\"}", server.getFeedback());
	}

	@Test
	public void feedsBackFailureOfRepository() {
		DataRepository<Item> repository = (dataIterator, context) -> {
			throw new IOException("磁盘已满");
		};
		new BdusDistributionTask("test-key", repository, dataContext).run();

		assertEquals("{\"success\":false,\"message\":\"磁盘已满\"}", server.getFeedback());
	}

	@Test
	public void deletesTempFileOfBrokenDownload() throws IOException {
		// 分块发出1字节后断开连接
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/data", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write('[');
			exchange.getResponseBody().flush();
			throw new IOException("断开");
		});
		broken.start();
		dataContext.setDataUrl("http://127.0.0.1:" + broken.getAddress().getPort() + "/data");
		int tempFiles = countTempFiles();
		try {
			new BdusDistributionTask("test-key", (dataIterator, context) -> { }, dataContext).run();
		} finally {
			broken.stop(0);
		}

		assertEquals(tempFiles, countTempFiles());
		assertTrue(server.getFeedback().startsWith("{\"success\":false,"));
	}

	private static int countTempFiles() {
		return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("Item-")).length;
	}

}
