// Stand-in of the host platform: runs work as a user.
package com.torneno.security.auth;

import java.util.function.Supplier;

public class SpringSecurityContext {
  private static final String ADMINISTRATOR = "Administrator";
  private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

  /** Runs the work as the user, then restores the user it ran as before. */
  public <T> T runAs(String user, Supplier<T> work) {
    String previousUser = CURRENT_USER.get();
    CURRENT_USER.set(user);
    try {
      return work.get();
    } finally {
      CURRENT_USER.set(previousUser);
    }
  }

  public <T> T runAsAdmin(Supplier<T> work) {
    return runAs(ADMINISTRATOR, work);
  }

  /** The user the current work runs as, or null outside runAs. */
  public static String getCurrentUser() {
    return CURRENT_USER.get();
  }
}
