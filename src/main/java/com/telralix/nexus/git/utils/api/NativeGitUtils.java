/*
 * Holds platform facts for the native git implementation; the private constructor keeps this
 * constant holder from being instantiated.
 */
package com.telralix.nexus.git.utils.api;

import org.apache.commons.lang3.SystemUtils;

/**
 * Platform facts used by {@link NativeGitApi}.
 */
final class NativeGitUtils {

  /**
   * Chooses the askpass helper: a ".bat" script on Windows, a ".sh" script elsewhere.
   */
  static final boolean IS_OS_WINDOWS = SystemUtils.IS_OS_WINDOWS;

  private NativeGitUtils() {
  }
}
