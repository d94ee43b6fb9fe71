/*
 * Runs one distribution job: it builds the record type from the data context, downloads the data
 * URL into a temp file, and parses that file with Jackson into an iterator of that type for the
 * repository to save. Success, or the exception's message, goes into a Feedback. The iterator,
 * stream and temp file are released in finally, and only then is the Feedback posted as JSON to
 * the context's feedback URL, so it is sent whether or not saving worked. A single static mapper
 * is shared by all tasks.
 */
package com.sf.bdus.dist.client.task;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.sf.bdus.dist.client.repository.DataRepository;
import com.sf.bdus.dist.common.context.DataContext;
import com.sf.bdus.dist.common.context.Feedback;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bdus分发处理<br>
 * 1. 下载分发的数据并保存<br>
 * 2. 使用反馈通道，告诉bdus server保存是否成功<br>
 * 
 */
public class BdusDistributionTask implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(BdusDistributionTask.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	
	static {
		// Extra JSON fields are ignored, so records still map onto the type built from the
		// context.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}
	
	private String systemKey;
	/**
	 * Raw type, so save can be handed the wildcard MappingIterator built in run.
	 */
	private DataRepository dataRepository;
	private DataContext dataContext;
	
	public BdusDistributionTask(String systemKey, DataRepository<?> dataRepository, DataContext dataContext) {
		super();
		this.systemKey = systemKey;
		this.dataRepository = dataRepository;
		this.dataContext = dataContext;
	}

	@Override
	public void run() {
		Feedback feedback = new Feedback();
		
		File tempFile = null;
		InputStream inStream = null;
		MappingIterator<?> dataIterator = null;
		try {
			//下载文件
			Class<?> dataType = dataContext.buildDataType();
			
			String namePrefix = dataType.getSimpleName() + "-";
			// For a type named Order, temp files are named like "Order-….tmp".
			tempFile = downloadFile(dataContext.getDataUrl(), namePrefix);
			inStream = new FileInputStream(tempFile);
			
			// 转换为迭代器
			ObjectReader objectReader = getObjectReader(dataType);
			// Records are parsed lazily as the repository iterates, so inStream must stay open
			// until save returns.
			dataIterator = objectReader.readValues(inStream);

			//持久化数据
			dataRepository.save(dataIterator, dataContext);
			feedback.setSuccess(true);
			feedback.setMessage("保存成功");
		} catch (Exception ex) {
			logger.error("BdusDistributionTask.run: 保存分发数据出错, context = " + this.dataContext, ex);
			
			feedback.setSuccess(false);
			feedback.setMessage(ex.getMessage());
		} finally {
			// The iterator is closed before the stream it reads, and the temp file is deleted only
			// after both are closed.
			close(dataIterator);
			close(inStream);
			if (tempFile != null) tempFile.delete();
		}
		
		// Sent outside the try block, so a failed save is still reported; errors in sending are
		// only logged.
		feedback(dataContext.getFeedbackUrl(), feedback);
	}
	
	/**
	 * 处理反馈
	 * 
	 * @param feedbackUrl 反馈地址
	 * @param feedback
	 */
	private void feedback(String feedbackUrl, Feedback feedback) {
		logger.info("BdusDistributionTask.feedback: 反馈分发处理结果, url = {}, feedback = {}", feedbackUrl, feedback);
		
		OutputStream outStream = null;
		
		try {
			byte[] dataBytes = mapper.writeValueAsBytes(feedback);
			URL notifyUrl = new URL(feedbackUrl);
			
			HttpURLConnection conn = (HttpURLConnection) notifyUrl.openConnection();
			conn.setRequestProperty("System-Key", systemKey);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			// Enabling output makes HttpURLConnection send the JSON body as a POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			outStream = conn.getOutputStream();
			outStream.write(dataBytes);

			int statusCode = conn.getResponseCode();
			String responseText = getResponseText(conn);

			// A status of 400 or more is only logged; nothing is retried or thrown.
			if (statusCode >= 400) {
				logger.error("BdusDistributionTask.feedback: 反馈分发处理结果出错, status code = {}, response text = {}", statusCode, responseText);
			} else {
				logger.info("BdusDistributionTask.feedback: 反馈分发处理结果成功，status code = {}, response text = {}", statusCode, responseText);
			}
		} catch (Exception ex) {
			logger.error("BdusDistributionService.feedback: 反馈分发处理结果出错", ex);
		} finally {
			close(outStream);
		}
	}

	/**
	 * 下载
	 * 
	 * @param dataUrl
	 * @param namePrefix
	 * @return
	 * @throws IOException
	 */
	private static File downloadFile(String dataUrl, String namePrefix) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;
		File tempFile = null;
		try {
			URL url = new URL(dataUrl);

			// 获取链接
			URLConnection conn = url.openConnection();
			// 从链接获取输入流
			inStream = conn.getInputStream();

			// A null suffix makes File.createTempFile use ".tmp".
			tempFile = File.createTempFile(namePrefix, null);
			outStream = new FileOutputStream(tempFile);

			byte[] buf = new byte[4048];
			int len = 0;

			// 读取
			while ((len = inStream.read(buf)) != -1) {
				outStream.write(buf, 0, len);
			}

			outStream.flush();
			return tempFile;
		} catch (IOException ex) {
			// 下载失败，删除不完整的临时文件
			close(outStream);
			if (tempFile != null) tempFile.delete();
			throw ex;
		} finally {
			close(outStream);
			close(inStream);
		}
	}
	
	private static ObjectReader getObjectReader(Class<?> dataType) {
		ObjectReader or = null;
		try {
			// If the Jackson on the classpath has no readerFor, the call throws NoSuchMethodError
			// and reader(Class) is used instead.
			or = mapper.readerFor(dataType);
		} catch(NoSuchMethodError ex) {
			logger.warn("Jackson版本过低，jackson版本号：{}", ObjectMapper.class.getPackage().getImplementationVersion());
			or = mapper.reader(dataType);
		}
		
		return or;
	}
	
	/**
	 * 获取反馈内容
	 * 
	 * @param conn
	 * @return
	 * @throws IOException
	 */
	private static String getResponseText(URLConnection conn) throws IOException {
		InputStream inStream = null;
		InputStreamReader inReader = null;
		BufferedReader bufferReader = null;
		
		try {
			// 错误响应的内容只能从错误流读取
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400) {
				inStream = ((HttpURLConnection) conn).getErrorStream();
			} else {
				inStream = conn.getInputStream();
			}
			// getErrorStream may return null when the error response has no body.
			if (inStream == null) {
				return "";
			}
			inReader = new InputStreamReader(inStream);
			bufferReader = new BufferedReader(inReader);
			
			StringBuilder sb = new StringBuilder();
			String line = null;
			while((line = bufferReader.readLine())!=null){
			    // Lines are joined without separators, so a multi-line response is logged as one
			    // line.
			    sb.append(line);
			}
			
			return sb.toString();
		} finally {
			close(bufferReader);
			close(inReader);
			close(inStream);
		}
	}
	
	/**
	 * Null is skipped and close failures are only logged, so cleanup in finally never replaces the
	 * outcome of the main work.
	 */
	private static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch(IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

}
