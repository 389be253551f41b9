/*
 * Command-line driver for the git API. The first argument picks the native or JGit implementation,
 * and both are built from the url and token. The fifth argument then selects one call on the
 * target folder, and its result is printed. Any exception, including one from a missing argument,
 * ends the run with its cause chain on stderr and exit code 1.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;

import org.apache.commons.lang3.Validate;

/**
 * Example caller: creates the chosen {@link GitApi} with a repository url and a token, runs one
 * command on the target folder and prints what it returns.
 * <p>
 * Usage: {@code <jgit|native> <repositoryUrl> <token> <targetDir> <command> [args]}, where command is
 * {@code clone <branch>}, {@code branch <name> <true|false>}, {@code commit <user> <email> <message>}
 * or {@code push}.
 */
public final class GitApiExample {

  private GitApiExample() {
  }

  public static void main(final String[] args) {
    // Only the five fixed arguments are checked here; a missing command argument surfaces as an
    // index exception that the catch below handles.
    if (args.length < 5) {
      System.err.println("Usage: <jgit|native> <repositoryUrl> <token> <targetDir> "
          + "<clone <branch> | branch <name> <true|false> | commit <user> <email> <message> | push>");
      System.exit(2);
    }
    try {
      final GitApi gitApi;
      if ("native".equals(args[0])) {
        gitApi = new NativeGitApi(args[1], args[2]);
      }
      else {
        // Any value other than "native" must be exactly "jgit"; otherwise Validate throws and the
        // run exits with code 1.
        Validate.isTrue("jgit".equals(args[0]), "Unknown implementation: %s", args[0]);
        gitApi = new JGitApi(args[1], args[2]);
      }
      final File target = new File(args[3]);
      final String result;
      switch (args[4]) {
        case "clone":
          result = gitApi.cloneOrPullRepository(target, args[5]);
          break;
        case "branch":
          // parseBoolean yields true only for "true" in any letter case; any other text passes
          // false.
          result = gitApi.branch(target, args[5], Boolean.parseBoolean(args[6]));
          break;
        case "commit":
          result = gitApi.commit(target, args[5], args[6], args[7]);
          break;
        case "push":
          result = gitApi.push(target);
          break;
        default:
          throw new IllegalArgumentException("Unknown command: " + args[4]);
      }
      System.out.println(result);
    }
    catch (final Exception e) {
      System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
      for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
        System.err.println("Caused by: " + cause.getMessage());
      }
      System.exit(1);
    }
  }
}
