/*
 * Checked, message-only exception that WebService methods throw on parse or service failures.
 */
package biz.torvator.delivery.ws;

public class WebServiceException extends Exception {

	public WebServiceException(String msg)
	{
		super(msg);
	}
}
