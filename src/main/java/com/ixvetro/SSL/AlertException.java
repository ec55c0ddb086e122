package com.ixvetro.SSL;

/**
 * An error to report to the peer with an alert. An alert may be given for both protocols
 * ("SSL_TLS") or one for each ("TLS1", "SSL3"); the sender picks by the version in use.
 */
public class AlertException
extends SSLException
{
	private Alert alertSSL_TLS, alertTLS1, alertSSL3;
	private int exceptionType;

	public AlertException(String msg, String protocol, Alert alert)
	{
		this(msg, protocol, alert, 0);
	}

	/**
	 * @param exceptionType what the caller throws after sending the alert: 0 SSLException,
	 * 1 BadMACException
	 */
	public AlertException(String msg, String protocol, Alert alert, int exceptionType)
	{
		super(msg);
		this.exceptionType = exceptionType;
		addAlert(protocol, alert);
	}

	public void addAlert(String protocol, Alert alert)
	{
		if ("TLS1".equals(protocol)) alertTLS1 = alert;
		else if ("SSL3".equals(protocol)) alertSSL3 = alert;
		else alertSSL_TLS = alert;
	}

	public Alert getAlertSSL_TLS() { return alertSSL_TLS; }

	public Alert getAlertTLS1() { return alertTLS1; }

	public Alert getAlertSSL3() { return alertSSL3; }

	public int getExceptionType() { return exceptionType; }
}
