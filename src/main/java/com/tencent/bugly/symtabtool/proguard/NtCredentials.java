/*
 * Credentials that pair an NT-style user principal with a password and a workstation name. Domain
 * and user name are read through the principal. equals and hashCode use only the principal and the
 * workstation, and toString leaves the password out.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.Serializable;
import java.security.Principal;

import org.apache.http.auth.Credentials;

public final class NtCredentials
  implements Credentials, Serializable
{
  private NtUserPrincipal principal;
  private String password;
  private String workstation;
  
  public final String getDomain()
  {
    return principal.getDomain();
  }
  
  public final String getUserName()
  {
    return principal.getUsername();
  }
  
  public final String getWorkstation()
  {
    return workstation;
  }
  
  @Override
  public final String getPassword()
  {
    return password;
  }
  
  @Override
  public final Principal getUserPrincipal()
  {
    return principal;
  }
  
  /**
   * The hash is (17 * 37 + principal hash) * 37 + workstation hash, with 0 for a null part; with
   * both null it is 629 * 37 = 23273. The password is excluded, as in equals.
   */
  @Override
  public final int hashCode()
  {
    int j = 0;
    int k;
    if (principal != null) {
      k = principal.hashCode();
    } else {
      k = 0;
    }
    int i = 17 * 37 + k;
    if (workstation != null) {
      j = workstation.hashCode();
    }
    return i * 37 + j;
  }
  
  /**
   * Two credentials with the same principal and workstation are equal even when their passwords
   * differ.
   */
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o instanceof NtCredentials))
    {
      NtCredentials other = (NtCredentials)o;
      if (principal == null ? other.principal != null : !principal.equals(other.principal)) {
        return false;
      }
      if (workstation == null ? other.workstation == null : workstation.equals(other.workstation)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final String toString()
  {
    // Only the principal and the workstation appear, never the password.
    StringBuilder builder = new StringBuilder();
    builder.append("[principal: ");
    builder.append(principal);
    builder.append("][workstation: ");
    builder.append(workstation);
    builder.append("]");
    return builder.toString();
  }
}
