package com.ixvetro.SSL;

import com.ixvetro.cert.X509;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Checks the certificate chain received from the peer. Subclasses may override
 * verifyCertificate to apply their own checks.
 */
public class SSLCertificateVerifier
{
	private static final String[] RESULTS = {"valid", "invalid signature", "unsupported key",
		"revoked", "expired or not yet valid"};

	private boolean debug;
	private PrintStream debugOut = System.out;

	/**
	 * Checks each certificate of the chain (bottom first): its key type, its signature with the
	 * next certificate's key (the last one, when self-signed, with its own) and its validity period.
	 * No revocation source is configured, so 3 (revoked) is never returned here.
	 * @return 0 valid, 1 invalid signature, 2 unsupported key (neither RSA nor DSA), 3 revoked,
	 * 4 expired or not yet valid
	 */
	public int verifyCertificate(SSLCertificate cert)
	{
		Vector chain = cert.getCertificateList();
		int result = 0;
		for (int i = 0; i < chain.size() && result == 0; i++)
		{
			X509Certificate c = ((X509)chain.elementAt(i)).getCertificate();
			String alg = c.getPublicKey().getAlgorithm();
			if (!"RSA".equals(alg) && !"DSA".equals(alg))
				result = 2;
			else try
			{
				if (i + 1 < chain.size())
					c.verify(((X509)chain.elementAt(i + 1)).getCertificate().getPublicKey());
				else if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
					c.verify(c.getPublicKey());
				c.checkValidity();
			}
			catch (CertificateExpiredException e) { result = 4; }
			catch (CertificateNotYetValidException e) { result = 4; }
			catch (GeneralSecurityException e) { result = 1; }
		}
		if (debug) debugOut.println("Certificate verification: " + result + " (" + RESULTS[result] + ")");
		return result;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setDebugOutputStream(OutputStream out)
	{
		debugOut = out instanceof PrintStream ? (PrintStream)out : new PrintStream(out, true);
	}
}
