/*
 * Runnable demo that serves the file named in args[0] from the local server stub and distributes
 * it as the class named in args[1]. Each record is printed instead of saved. It then prints the
 * System-Key header and the feedback body the stub recorded.
 */
package com.sf.bdus.dist.client.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.sf.bdus.dist.client.repository.DataRepository;
import com.sf.bdus.dist.client.task.BdusDistributionTask;
import com.sf.bdus.dist.common.context.DataContext;
import com.sf.bdus.dist.stub.BdusServerStub;

/**
 * 示例：用BDUS server的替身分发一个数据文件<br>
 * 参数：数据文件路径 数据类型
 * 
 */
public class DistributionExample {

	public static void main(String[] args) throws Exception {
		BdusServerStub server = new BdusServerStub(Files.readAllBytes(Paths.get(args[0])));
		try {
			DataContext dataContext = new DataContext();
			dataContext.setDataType(args[1]);
			dataContext.setDataUrl(server.getDataUrl());
			dataContext.setFeedbackUrl(server.getFeedbackUrl());

			// The counter starts at 1, so the first record prints as 第1条. The class named in
			// args[1] must be on the classpath.
			DataRepository<Object> repository = (dataIterator, context) -> {
				for (int i = 1; dataIterator.hasNext(); i++) {
					System.out.println("第" + i + "条: " + dataIterator.next());
				}
			};
			new BdusDistributionTask("example", repository, dataContext).run();

			System.out.println("System-Key: " + server.getSystemKey());
			System.out.println("反馈: " + server.getFeedback());
		} finally {
			// Stopping in finally frees the port even when the task throws or args[1] is missing.
			server.stop();
		}
	}

}
