/*
 * Tests BdusDistributionTask end to end against a local HTTP stub. Before each test, a fresh stub
 * serving two JSON records is started and the shared DataContext is pointed at its URLs. Each test
 * runs the task with a lambda repository, then checks what the stub recorded. One test checks that
 * the records reach the repository in order and that success is posted with the system key. The
 * other checks that an exception thrown by the repository is posted as failure feedback carrying
 * its message.
 */
package com.sf.bdus.dist.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sf.bdus.dist.client.repository.DataRepository;
import com.sf.bdus.dist.common.context.DataContext;
import com.sf.bdus.dist.stub.BdusServerStub;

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
		// Item has no property for the second record's extra field, so the success test also shows
		// that such fields are ignored and do not fail the run.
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
			// The task must pass its own DataContext instance to the repository, not a copy.
			assertSame(dataContext, context);
			dataIterator.forEachRemaining(item -> names.add(item.getName()));
		};
		new BdusDistributionTask("test-key", repository, dataContext).run();

		assertEquals(2, names.size());
		assertEquals("a", names.get(0));
		assertEquals("b", names.get(1));
		assertEquals("test-key", server.getSystemKey());
		// The whole JSON string is compared, so the field order and the success message are
		// checked too.
		assertEquals("{\"success\":true,\"message\":\"保存成功\"}", server.getFeedback());
	}

	@Test
	public void feedsBackFailureOfRepository() {
		DataRepository<Item> repository = (dataIterator, context) -> {
			// The message 磁盘已满 is expected word for word as the feedback message, with success
			// false.
			throw new IOException("磁盘已满");
		};
		new BdusDistributionTask("test-key", repository, dataContext).run();

		assertEquals("{\"success\":false,\"message\":\"磁盘已满\"}", server.getFeedback());
	}

}
