/*
 * A principal identified by its user name alone, which the constructor passes to notNull and which
 * drives equals, hashCode and toString.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.Serializable;
import java.security.Principal;

public final class UserPrincipal
  implements Serializable, Principal
{
  private final String name;
  
  public UserPrincipal(String name)
  {
    DwarfUtils.notNull(name, "User name");
    this.name = name;
  }
  
  @Override
  public final String getName()
  {
    return name;
  }
  
  @Override
  public final int hashCode()
  {
    int i;
    if (name != null) {
      i = name.hashCode();
    } else {
      i = 0;
    }
    // 629 plus the name's hash, e.g. "a" (hash 97) gives 726.
    return 17 * 37 + i;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o instanceof UserPrincipal))
    {
      UserPrincipal other = (UserPrincipal)o;
      if (name == null ? other.name == null : name.equals(other.name)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final String toString()
  {
    // Produces "[principal: name]", e.g. "[principal: u1]".
    StringBuilder builder = new StringBuilder();
    builder.append("[principal: ");
    builder.append(name);
    builder.append("]");
    return builder.toString();
  }
}
