/*
 * Describes where a set of credentials applies: a host, a port, a realm and an authentication
 * scheme. Any of these may be null, or -1 for the port, meaning "any". The constructors lower-case
 * the host, upper-case the scheme and turn negative ports into -1, so host and scheme compare
 * case-insensitively while the realm stays case-sensitive. match ranks how well two scopes fit,
 * and equals and hashCode use the same four fields, leaving origin out.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Locale;

import org.apache.http.HttpHost;

public final class AuthScope
{
  public static final String ANY = null;
  /**
   * Never assigned, so both are null; a null host or scheme therefore acts as a wildcard in match.
   */
  private static String ANY_HOST;
  private static String ANY_SCHEME;
  private final String host;
  private final HttpHost origin;
  private final int port;
  private final String realm;
  private final String scheme;
  
  public AuthScope(String host, int port, String realm, String scheme)
  {
    if (host == null) {
      host = ANY_HOST;
    } else {
      host = host.toLowerCase(Locale.ROOT);
    }
    this.host = host;
    int i;
    // Any negative port becomes -1, the value match treats as "any port".
    if (port < 0) {
      i = -1;
    } else {
      i = port;
    }
    this.port = i;
    if (realm == null) {
      realm = ANY;
    }
    this.realm = realm;
    if (scheme == null) {
      scheme = ANY_SCHEME;
    } else {
      scheme = scheme.toUpperCase(Locale.ROOT);
    }
    this.scheme = scheme;
    origin = null;
  }
  
  public AuthScope(HttpHost origin, String realm, String scheme)
  {
    DwarfUtils.notNull(origin, "Host");
    String hostName = origin.getHostName().toLowerCase(Locale.ROOT);
    host = hostName;
    int i;
    if (origin.getPort() < 0) {
      i = -1;
    } else {
      i = origin.getPort();
    }
    port = i;
    if (realm == null) {
      realm = ANY;
    }
    this.realm = realm;
    if (scheme == null) {
      scheme = ANY_SCHEME;
    } else {
      scheme = scheme.toUpperCase(Locale.ROOT);
    }
    this.scheme = scheme;
    this.origin = origin;
  }
  
  public AuthScope(HttpHost origin)
  {
    this(origin, null, null);
  }
  
  /**
   * Returns -1 when a field is set on both sides but differs. Otherwise it adds 1 for scheme, 2
   * for realm, 4 for port and 8 for host when they are equal, and two nulls count as equal. A null
   * or -1 on only one side neither scores nor conflicts. Example: this is BASIC, realm "r", port
   * 80, host "a"; other has null scheme and realm, port 80, host "a"; the score is 0 + 0 + 4 + 8 =
   * 12. A host match outweighs all lower fields combined.
   */
  public final int match(AuthScope other)
  {
    int score = 0;
    if (scheme == null ? other.scheme == null : scheme.equals(other.scheme))
    {
      score++;
    }
    else if ((scheme != null) && (other.scheme != null))
    {
      return -1;
    }
    if (realm == null ? other.realm == null : realm.equals(other.realm))
    {
      score += 2;
    }
    else if ((realm != null) && (other.realm != null))
    {
      return -1;
    }
    if (port == other.port)
    {
      score += 4;
    }
    else if ((port != -1) && (other.port != -1))
    {
      return -1;
    }
    if (host == null ? other.host == null : host.equals(other.host))
    {
      score += 8;
    }
    else if ((host != null) && (other.host != null))
    {
      return -1;
    }
    return score;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if (o == this) {
      return true;
    }
    // For an object that is not an AuthScope this falls to Object identity, already ruled out
    // above, so it yields false.
    if (!(o instanceof AuthScope)) {
      return super.equals(o);
    }
    AuthScope other = (AuthScope)o;
    if ((host == null ? other.host == null : host.equals(other.host)) && (port == other.port))
    {
      if (realm == null ? other.realm == null : realm.equals(other.realm))
      {
        if (scheme == null ? other.scheme == null : scheme.equals(other.scheme)) {
          return true;
        }
      }
    }
    return false;
  }
  
  @Override
  public final String toString()
  {
    StringBuilder builder = new StringBuilder();
    if (scheme != null)
    {
      builder.append(scheme.toUpperCase(Locale.ROOT));
      builder.append(' ');
    }
    if (realm != null)
    {
      builder.append('\'');
      builder.append(realm);
      builder.append('\'');
    }
    else
    {
      builder.append("<any realm>");
    }
    if (host != null)
    {
      builder.append('@');
      builder.append(host);
      // The port is shown only after a host and only when it is not -1, giving for example "BASIC
      // 'r'@a:80" or "<any realm>".
      if (port >= 0)
      {
        builder.append(':');
        builder.append(port);
      }
    }
    return builder.toString();
  }
  
  @Override
  public final int hashCode()
  {
    int hash = 17;
    hash = hash * 37 + (host != null ? host.hashCode() : 0);
    hash = hash * 37 + port;
    hash = hash * 37 + (realm != null ? realm.hashCode() : 0);
    hash = hash * 37 + (scheme != null ? scheme.hashCode() : 0);
    return hash;
  }
}
