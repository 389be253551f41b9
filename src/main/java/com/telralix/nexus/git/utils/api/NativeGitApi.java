/*
 * Performs the same operations by running the git executable as a child process in the target
 * directory, one process per step. Each run writes a new askpass script that prints GIT_TOKEN,
 * points GIT_ASKPASS and SSH_ASKPASS at it, passes the token only through the process environment,
 * and deletes the script afterwards. A new clone is shallow (depth 1), is made without checkout
 * and is limited by sparse checkout to pom.xml before the branch is checked out. An existing clone
 * is checked against its origin url, cleaned, checked out, fetched at depth 1 and hard reset to
 * origin. Exception messages and logged lines pass through redactToken, which masks the value
 * after GIT_TOKEN=.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;

/**
 * Implementation using native git calls. The token is handed to git through an environment variable that is read
 * by a temporary askpass helper script.
 */
@SuppressWarnings("unused")
public class NativeGitApi implements GitApi {

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  static final Integer EXIT_CODE_SUCCESS = 0;

  /**
   * Git exits with 128 on fatal errors such as running outside a repository or naming an unknown
   * ref, so the existence checks accept it as a "no" answer rather than a failure.
   */
  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  /**
   * Written one path per line into .git/info/sparse-checkout, so after checkout pom.xml is the
   * only file in the working tree.
   */
  private static final List<String> SPARSE_CHECKOUT_FILES = unmodifiableList(asList("pom.xml"));

  /**
   * Git runs the askpass program for each username or password prompt and reads its standard
   * output as the answer, so each prompt receives the token; the batch version expands
   * %GIT_TOKEN%, and the shell version uses $GIT_TOKEN.
   */
  private static final List<String> WINDOWS_CREDENTIAL_CONTENTS = asList("@echo \"%GIT_TOKEN%\"");

  private static final List<String> NIX_CREDENTIAL_CONTENTS = asList("#!/bin/sh", "echo \"$GIT_TOKEN\"");

  private final int timeout;

  private final String repositoryUrl;

  /**
   * Kept as a char array and turned back into a String for each command's environment.
   */
  private final char[] token;

  /**
   * Wraps zt-exec's debug logger so that every line is redacted before it is logged.
   */
  private MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  public NativeGitApi(final String repositoryUrl, final String token) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token);
  }

  public NativeGitApi(
      int timeout,
      String repositoryUrl,
      String token)
  {
    this.timeout = timeout;
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
    // notEmpty returns the string, so toCharArray runs only after the null and empty checks pass.
    this.token = Validate.notEmpty(token, "Token is required").toCharArray();
  }

  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    validateTarget(target);
    // git rev-parse searches upward from the working directory, so a target nested inside another
    // working tree also counts as an existing repository.
    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch);
    }
    else {
      return cloneRepo(target, branch);
    }
  }

  @Override
  public String branch(final File target, final String branch, boolean create) throws GitException {
    validateTarget(target);

    if (!repositoryExists(target)) {
      throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
    }

    // show-ref --verify refs/heads/<branch> looks only at local branches, so unlike JGitApi a
    // branch that exists only on origin does not block creation.
    if (create && branchExists(target, branch)) {
      throw new GitException("Branch already exists: " + branch);
    }

    // git branch <name> creates the branch at HEAD without switching to it, so the returned sha is
    // the current HEAD.
    return gitCreateBranch(target, branch);
  }

  @Override
  public String commit(final File target, String gitUser, String gitEmail, String commitMsg) throws GitException
  {
    // not implemented for native git
    return null;
  }

  @Override
  public String push(final File target) throws GitException {
    // not implemented for native git
    return null;
  }

  private boolean repositoryExists(File target) throws GitException {
    final ProcessResult processResult = runCommand(target,
        NativeGitCommands.REPO_EXISTS.getCommands(),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));
    // Only exit codes 0 and 128 reach this line, because any other code has already thrown
    // GitException.
    return processResult.getExitValue() == EXIT_CODE_SUCCESS;
  }

  private boolean branchExists(File target, String branch) throws GitException {
    final ProcessResult processResult = runCommand(target,
        NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branch),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));
    return processResult.getExitValue() == EXIT_CODE_SUCCESS;
  }

  private String cleanResetAndPull(final File target, final String branch) throws GitException
  {
    // Each step of a pull is run as a separate git command.

    validateRepository(target);
    // The order matters: clean, then checkout, then fetch, then a hard reset to the fetched ref,
    // which takes the place of a pull's merge.
    gitClean(target);
    gitCheckout(target, branch);
    gitFetch(target);
    gitReset(target, branch);
    return getHeadRef(target);
  }

  private String cloneRepo(final File target, final String branch) throws GitException {
    try {
      // This class keeps the interface's isDirEmpty, so a missing or unreadable target surfaces as
      // GitException below, while a non-empty one throws IllegalStateException.
      if (!isDirEmpty(target.toPath())) {
        throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new GitException("Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
    }

    // Below operations are all mandatory and must be run in this order.
    shallowCloneNoCheckout(target, branch);
    // The sparse flag must be set before the first checkout, because the clone skipped checkout;
    // otherwise the full tree would be written out.
    enableSparseCheckout(target);
    // This first checkout writes only the paths listed in the sparse-checkout file.
    gitCheckout(target, branch);

    return getHeadRef(target);
  }

  /**
   * Validates that the repository's origin url is the same as what was configured in the constructor.
   */
  private void validateRepository(File target) throws GitException {
    final ProcessResult processResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    // outputUTF8 keeps git's trailing newline, and trim removes it so that only the url is
    // compared.
    final String origin = StringUtils.trim(processResult.outputUTF8());
    Validate.isTrue(origin.equals(repositoryUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s",
        origin, repositoryUrl);
  }

  private void gitClean(final File target) throws GitException {
    // The flags remove untracked files (--force), untracked directories (-d) and ignored files
    // (-x).
    runCommand(target, NativeGitCommands.CLEAN.getCommands());
  }

  private void gitCheckout(final File target, final String branch) throws GitException {
    // with appends the argument, so branch main becomes [git, checkout, main].
    runCommand(target, NativeGitCommands.CHECKOUT.with(branch));
  }

  private void gitFetch(final File target) throws GitException {
    // A depth-1 fetch keeps history shallow; after a single-branch clone, origin's refspec covers
    // only that branch.
    runCommand(target, NativeGitCommands.FETCH.getCommands());
  }

  private void gitReset(final File target, final String branch) throws GitException {
    // For branch main this runs git reset --hard origin/main, dropping local commits and edits to
    // tracked files.
    runCommand(target, NativeGitCommands.HARD_RESET.with("origin/" + branch));
  }

  private String gitCreateBranch(final File target, final String branch) throws GitException {
    runCommand(target,
        NativeGitCommands.CREATE_BRANCH.with(branch),
        Collections.singletonList(EXIT_CODE_SUCCESS));
    return getHeadRef(target);
  }

  private String getHeadRef(final File target) throws GitException {
    final ProcessResult processResult = runCommand(target, NativeGitCommands.HEAD_REF.getCommands());
    return StringUtils.trim(processResult.outputUTF8());
  }

  private void shallowCloneNoCheckout(final File target, final String branch) throws GitException {
    // Expands to git clone --depth 1 --no-checkout --branch <branch> <url> ., and the final "."
    // clones into the target directory itself, which is why it must be empty.
    runCommand(target, NativeGitCommands.CLONE.with(branch, repositoryUrl, "."));
  }

  private void enableSparseCheckout(final File target) throws GitException {
    // Only the files listed in SPARSE_CHECKOUT_FILES get checked out.

    runCommand(target, NativeGitCommands.SPARSE_CHECKOUT.getCommands());
    File dotGit = new File(target, ".git");
    File infoDir = new File(dotGit, "info");
    File sparseCheckoutFile = new File(infoDir, "sparse-checkout");

    try {
      // Files.write creates or replaces the file, one line per list entry.
      Files.write(sparseCheckoutFile.toPath(), SPARSE_CHECKOUT_FILES, UTF_8);
    }
    catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  private ProcessResult runCommand(File target,
                                   List<String> commands) throws GitException
  {
    // Only exit code 0 counts as success here.
    return runCommand(target, commands, Collections.singletonList(EXIT_CODE_SUCCESS));
  }

  private ProcessResult runCommand(File target,
                                   List<String> commands,
                                   List<Integer> exitValues) throws GitException
  {
    // A new script is made for each command and removed in the finally block, even when the
    // command fails.
    final File credentialFile = writeCredentialFile();
    try {
      final Map<String, String> env = new HashMap<>();
      // The token goes only into the environment, never into the argument list, so it is absent
      // from commandAsString and the trace log.
      env.put("GIT_TOKEN", new String(this.token));
      // Stops git from falling back to an interactive terminal prompt, so a rejected token fails
      // the command instead of waiting until the timeout.
      env.put("GIT_TERMINAL_PROMPT", "0");
      // Both variables point at the same script, so password prompts from git and from ssh get the
      // token.
      env.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
      env.put("SSH_ASKPASS", credentialFile.getAbsolutePath());

      final String commandAsString = String.join(" ", commands);
      log.trace("COMMAND: {}", commandAsString);

      final ProcessResult processResult;
      try {
        // An exit code outside exitValues raises InvalidExitValueException, and a run longer than
        // timeout seconds raises another exception; both are caught below.
        processResult = new ProcessExecutor()
            .command(commands)
            .directory(target)
            .environment(env)
            .timeout(timeout, TimeUnit.SECONDS)
            .setMessageLogger(nativeGitLogger)
            .exitValues(exitValues.stream().mapToInt(Integer::intValue).toArray())
            .readOutput(true)
            .execute();
      }
      catch (final InvalidExitValueException invalidExitValueException) {
        // Both catches go through cleanGitException, so any GIT_TOKEN=value text in the cause's
        // message is masked before it is wrapped.
        throw cleanGitException(
            String.format("Invalid exit code executing command '%s' in path '%s'.",
                commandAsString, target.getAbsolutePath()),
            invalidExitValueException);
      }
      catch (final Exception exception) {
        // Covers timeouts, interruption and failure to start the process.
        throw cleanGitException(
            String.format("Failed to run command '%s' in path '%s'.",
                commandAsString, target.getAbsolutePath()),
            exception);
      }

      if (log.isTraceEnabled()) {
        log.trace("OUTPUT: {}", processResult.outputUTF8());
      }

      return processResult;
    }
    finally {
      // always delete the askpass file.
      credentialFile.delete();
    }
  }

  /**
   * Returns a {@link GitException} with any sensitive token information redacted.
   *
   * Reflectively accesses and replaces the 'detailMessage' field of the {@link Throwable} passed in. If this fails,
   * a RuntimeException is created without the token but retains other information from the original exception.
   */
  private GitException cleanGitException(final String message,
                                         final Exception wrappedException) {
    // The redacted text is computed first so that both the success path and the fallback use it.
    final String cleanedExceptionMessage = redactToken(wrappedException.getMessage());
    try {
      // Overwrites Throwable's private message field so the wrapped cause itself reports the
      // redacted text; Java's module encapsulation can make setAccessible throw
      // InaccessibleObjectException, a RuntimeException, which the catch handles.
      Field field = Throwable.class.getDeclaredField("detailMessage");
      field.setAccessible(true);
      field.set(wrappedException, cleanedExceptionMessage);
    }
    catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
      String runtimeExceptionMessage = "An exception occurred but the git token was unable to be " +
          "redacted so the exception has been suppressed\n" +
          "The original exception type was: " + wrappedException.getClass().getName() + "\n" +
          "The original exception message (with token redacted) was: " + cleanedExceptionMessage + "\n" +
          "The original exception stacktrace was: ";

      // The original exception is not attached as a cause; only its class name, redacted message
      // and stack trace are carried over.
      RuntimeException redactedException = new RuntimeException(runtimeExceptionMessage);
      redactedException.setStackTrace(wrappedException.getStackTrace());

      return new GitException(message, redactedException);
    }

    return new GitException(message, wrappedException);
  }

  private File writeCredentialFile() throws GitException {
    try {
      // Created in the default temp directory with .bat on Windows so cmd runs it as a batch file,
      // and .sh elsewhere.
      File tempFile = File.createTempFile("nexus-iq-git-helper",
          NativeGitUtils.IS_OS_WINDOWS ? ".bat" : ".sh");
      Files.write(tempFile.toPath(),
          NativeGitUtils.IS_OS_WINDOWS ? WINDOWS_CREDENTIAL_CONTENTS : NIX_CREDENTIAL_CONTENTS,
          UTF_8);

      // Git must be able to run the askpass script directly, which on Unix-like systems needs the
      // execute bit.
      tempFile.setExecutable(true);
      return tempFile;
    }
    catch (IOException e) {
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  private static String redactToken(final String message) {
    // Example: "{GIT_TOKEN=abc, PATH=/x}" becomes "{GIT_TOKEN=<redacted>, PATH=/x}". A message
    // without a match is returned unchanged, and a null message (e.g. an interruption) stays null.
    return message == null ? null : message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  @SuppressWarnings("unused")
  static class NativeGitMessageLogger implements MessageLogger {

    /**
     * Lines are logged at debug level after redaction.
     */
    MessageLogger logger = MessageLoggers.DEBUG;

    @Override
    public void message(final Logger log, final String message, final Object... args) {
      // Only the format string is redacted; the args are passed on unchanged.
      logger.message(log, redactToken(message), args);
    }
  }
}
