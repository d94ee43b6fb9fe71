/*
 * Result of one distribution, as sent back: a success flag that stays false until set, and a
 * free-text message.
 */
package com.sf.bdus.dist.common.context;

/**
 * 分发处理结果的反馈
 * 
 */
public class Feedback {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "Feedback [success=" + success + ", message=" + message + "]";
	}

}
