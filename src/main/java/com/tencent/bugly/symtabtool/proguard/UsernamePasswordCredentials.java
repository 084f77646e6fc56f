/*
 * Credentials built from one "user:password" string, split at the first colon into a UserPrincipal
 * and a password. Identity rests on the principal alone: equals and hashCode ignore the password,
 * and toString shows only the principal.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.Serializable;
import java.security.Principal;

import org.apache.http.auth.Credentials;

public final class UsernamePasswordCredentials
  implements Credentials, Serializable
{
  private final UserPrincipal principal;
  private final String password;
  
  public UsernamePasswordCredentials(String usernamePassword)
  {
    DwarfUtils.notNull(usernamePassword, "Username:password string");
    // Only the first colon splits: "u:p:q" gives user "u" and password "p:q", and ":p" gives an
    // empty user name. A string with no colon becomes the user name, with a null password.
    int colon = usernamePassword.indexOf(':');
    if (colon >= 0)
    {
      principal = new UserPrincipal(usernamePassword.substring(0, colon));
      password = usernamePassword.substring(colon + 1);
    }
    else
    {
      principal = new UserPrincipal(usernamePassword);
      password = null;
    }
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
  
  @Override
  public final int hashCode()
  {
    return principal.hashCode();
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o instanceof UsernamePasswordCredentials))
    {
      UsernamePasswordCredentials other = (UsernamePasswordCredentials)o;
      if (principal == null ? other.principal == null : principal.equals(other.principal)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final String toString()
  {
    return principal.toString();
  }
}
