/*
 * A principal holding a user name, a domain and a separate name. equals and hashCode use only the
 * user name and the domain, so two principals that differ only in name are equal. getName and
 * toString return that name.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.Serializable;
import java.security.Principal;

public final class NtUserPrincipal
  implements Serializable, Principal
{
  private String username;
  private String domain;
  private String name;
  
  public final String getDomain()
  {
    return domain;
  }
  
  @Override
  public final String getName()
  {
    return name;
  }
  
  public final String getUsername()
  {
    return username;
  }
  
  /**
   * Same scheme as NtCredentials: (629 + user-name hash) * 37 + domain hash, with 0 for a null
   * part.
   */
  @Override
  public final int hashCode()
  {
    int j = 0;
    int k;
    if (username != null) {
      k = username.hashCode();
    } else {
      k = 0;
    }
    int i = 17 * 37 + k;
    if (domain != null) {
      j = domain.hashCode();
    }
    return i * 37 + j;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o instanceof NtUserPrincipal))
    {
      NtUserPrincipal other = (NtUserPrincipal)o;
      if (username == null ? other.username != null : !username.equals(other.username)) {
        return false;
      }
      if (domain == null ? other.domain == null : domain.equals(other.domain)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final String toString()
  {
    return name;
  }
}
