package org.cocos2dx.sandbox.billing;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only 0 counts. Store codes such as 3 and the helper's negative codes are all failures.
	 */
	public boolean isSuccess() {
		return response == 0;
	}
}
