// Small replacement for the maker's com.ixvetro.cert library, doing the work through the JDK.
package com.ixvetro.cert;

import java.util.Arrays;
import java.util.List;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name.
 */
public class X500Name {
	private final X500Principal principal;

	/** Parses the DER encoded name. */
	public X500Name(byte[] der) {
		principal = new X500Principal(der);
	}

	public X500Name(X500Principal principal) {
		this.principal = principal;
	}

	/** The most specific common name (CN), or null when there is none. */
	public String getCommonName() {
		try {
			List<Rdn> rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--) {
				Attribute cn = rdns.get(i).toAttributes().get("CN");
				if (cn != null)
					return String.valueOf(cn.get());
			}
			return null;
		} catch (NamingException e) {
			return null;
		}
	}

	/** The DER encoding. */
	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	public boolean equals(Object o) {
		return o instanceof X500Name && Arrays.equals(getEncoded(), ((X500Name) o).getEncoded());
	}

	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}

	public String toString() {
		return principal.getName();
	}
}
