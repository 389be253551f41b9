package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.Validate;

public interface GitApi {

  /**
   * Timeout in seconds, used by the implementations' two-argument constructors.
   */
  int DEFAULT_TIMEOUT_IN_SECONDS = 300;

  /**
   * Clones or pulls a repo into the target directory and checks out the defined branch.
   * @return the new sha the target directory is at after the clone/pull
   */
  String cloneOrPullRepository(File target, String branch) throws GitException;

  /**
   * checkout a new or existing branch in the repository at the target directory
   * @param branch the branch to check out
   * @param create whether the branch should be created; fails if it already exists
   * @return the new sha the target directory is at after the checkout
   */
  String branch(File target, String branch, boolean create) throws GitException;

  /**
   * Commit changes in the repository
   * @return the sha that the branch should be pushed to
   */
  String commit(File target, String gitUser, String gitEmail, String commitMsg) throws GitException;

  /**
   * Push the local changes to the remote branch
   * @return the commit sha the branch is now at
   */
  String push(File target) throws GitException;

  /**
   * Checks if a directory is empty
   * @return true if dir is empty, otherwise false
   * @throws IOException if the directory cannot be read or doesn't exist
   */
  default boolean isDirEmpty(final Path directory) throws IOException {
    // Try-with-resources closes the stream, so the directory handle is released once the check is
    // done.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
      // Only the first entry is read, so the cost of the check does not depend on directory size.
      return !dirStream.iterator().hasNext();
    }
  }

  /**
   * Throws IllegalArgumentException for a null, missing or non-directory target. The message shows
   * the absolute path, or "null" when the target is null.
   */
  default void validateTarget(File target) {
    Validate.isTrue(target != null && target.exists() && target.isDirectory(),
                    "Target must already exist and be a directory: %s", target != null ? target.getAbsolutePath() : null);
  }
}
