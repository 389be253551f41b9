/*
 * Checked failure type for git operations, carrying a message and, where one exists, the
 * underlying cause.
 */
package com.telralix.nexus.git.utils.api;

/**
 * Checked exception thrown by the {@link GitApi} implementations when a git operation fails.
 */
public class GitException extends Exception {

  public GitException(final String message) {
    super(message);
  }

  public GitException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
