package com.telralix.nexus.git.utils.api;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum NativeGitCommands {
  // Used to verify whether repository exists
  REPO_EXISTS("git", "rev-parse", "--is-inside-work-tree"),
  GET_ORIGIN("git", "remote", "get-url", "origin"),

  // Below are used to run a git pull, split into multiple commands
  CLEAN("git", "clean", "--force", "-d", "-x"),
  CHECKOUT("git", "checkout"),
  /**
   * Depth 1 fetches only the tip commit, matching the shallow clone.
   */
  FETCH("git", "fetch", "--depth", "1", "origin"),
  HARD_RESET("git", "reset", "--hard"),

  // Used to get head sha
  HEAD_REF("git", "rev-parse", "HEAD"),

  // Clone command, and commands customizing the clone
  CLONE("git", "clone", "--depth", "1", "--no-checkout", "--branch"),
  /**
   * This only turns sparse checkout on. The pattern file is written separately.
   */
  SPARSE_CHECKOUT("git", "config", "core.sparseCheckout", "true"),

  // Branch command
  CREATE_BRANCH("git", "branch"),
  /**
   * --verify needs a full ref name, so callers prefix it with "refs/heads/".
   */
  HEAD_EXISTS("git", "show-ref", "--verify");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    // Arrays.asList gives a fixed-size list. with() builds a new list, so the constant's list
    // never changes.
    this.commands = Arrays.asList(commands);
  }

  public List<String> getCommands() {
    return commands;
  }

  /**
   * Copy, add, and return any additional arguments specified.
   */
  public List<String> with(final String... additionalCommands) {
    // For example, CHECKOUT.with("main") returns [git, checkout, main].
    return Stream.concat(commands.stream(), Arrays.stream(additionalCommands)).collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return String.join(" ", commands);
  }
}
