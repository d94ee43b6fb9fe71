/*
 * Holds the three strings for one distribution: the class name of the data type, the URL the data
 * is fetched from and the URL feedback is posted to. Setters fill it, and buildDataType turns the
 * type name into a Class.
 */
package com.sf.bdus.dist.common.context;

/**
 * 数据上下文<br>
 * 一次分发的数据类型、数据地址和反馈地址
 * 
 */
public class DataContext {

	/**
	 * Read only by buildDataType and toString; there is no getter.
	 */
	private String dataType;
	private String dataUrl;
	private String feedbackUrl;

	/**
	 * 加载数据类型
	 * 
	 * @return 数据类型的类
	 * @throws ClassNotFoundException
	 */
	public Class<?> buildDataType() throws ClassNotFoundException {
		// Class.forName needs the binary name, so a nested class is written with $, as
		// Class.getName gives. A null name throws NullPointerException, not
		// ClassNotFoundException.
		return Class.forName(dataType);
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	public String getFeedbackUrl() {
		return feedbackUrl;
	}

	public void setFeedbackUrl(String feedbackUrl) {
		this.feedbackUrl = feedbackUrl;
	}

	@Override
	public String toString() {
		return "DataContext [dataType=" + dataType + ", dataUrl=" + dataUrl + ", feedbackUrl=" + feedbackUrl + "]";
	}

}
