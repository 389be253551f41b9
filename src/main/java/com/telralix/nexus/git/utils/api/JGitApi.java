/*
 * Implements the git operations with the JGit library, and every remote call (clone, fetch, pull,
 * push) authenticates with the token as user name and an empty password. cloneOrPullRepository
 * checks whether a .git directory opens under the target: if it does, the existing working copy is
 * cleaned, checked out, fetched, pulled and hard reset; if not, the branch is cloned into the
 * empty target. The branch, commit and push methods each open the repository under the target, run
 * one JGit command and return the resulting sha. Repository and Git handles are closed through
 * try-with-resources.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class JGitApi implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Passed to JGit's clone and pull as their network timeout in seconds; fetch and push use JGit's
   * own defaults.
   */
  private final int timeout;

  private final String repositoryUrl;

  /**
   * Built once in the constructor and shared by clone, fetch, pull and push.
   */
  private final CredentialsProvider credentialsProvider;

  public JGitApi(final String repositoryUrl, final String token) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token);
  }

  public JGitApi(
      int timeout,
      final String repositoryUrl,
      final String token)
  {
    this.timeout = timeout;
    // Validate.notEmpty returns its argument, so checking and assigning happen in one step; a null
    // url throws NullPointerException and an empty one IllegalArgumentException.
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
    // The token is checked but not stored as a field; it lives on only inside the credentials
    // provider.
    Validate.notEmpty(token, "Token is required");
    this.credentialsProvider = new UsernamePasswordCredentialsProvider(token, "");
  }

  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    validateTarget(target);

    Validate.notEmpty(branch, "Branch is required");

    // A target with no openable .git directory is treated as a new clone destination, and
    // cloneRepo then requires it to be empty.
    Optional<Repository> repository = findRepository(target);
    if (repository.isPresent()) {
      // cleanResetAndPull opens its own Git handle on the same directory, so this block is what
      // closes the found repository.
      try (Repository existing = repository.get()) {
        return cleanResetAndPull(existing, branch);
      }
    }
    else {
      return cloneRepo(target, branch);
    }
  }

  @Override
  public String branch(final File target, final String branch, boolean create) throws GitException {
    try (Repository repository = findExistingRepository(target);
        Git git = Git.open(repository.getDirectory())) {
      // branchExists also matches remote-tracking refs, so when creating, a name that exists only
      // on origin counts as an existing branch.
      if (create && branchExists(branch, git)) {
        throw new GitException("Branch already exists: " + branch);
      }
      // The returned Ref is the branch now checked out, and name() gives its 40-character hex sha;
      // a newly created branch starts at the current HEAD, so its sha is the previous HEAD sha.
      return git.checkout().setName(branch).setCreateBranch(create).call().getObjectId().name();
    }
    catch (GitAPIException | IOException e) {
      throw new GitException("Failed to create branch: " + branch, e);
    }
  }

  @Override
  public String commit(final File target, final String gitUser, final String gitEmail, final String commitMsg) throws GitException {
    try (Repository repository = findExistingRepository(target);
        Git git = Git.open(repository.getDirectory())) {
      // setAll(true) stages modified and deleted tracked files, as git commit -a does, so
      // untracked files are left out; with setAllowEmpty(false) a commit with no changes throws a
      // GitAPIException, which is wrapped below.
      return git.commit()
          .setAll(true)
          .setAllowEmpty(false)
          .setAuthor(gitUser, gitEmail)
          .setCommitter(gitUser, gitEmail)
          .setSign(false)
          .setMessage(commitMsg)
          .call()
          .name();
    }
    catch (GitAPIException | IOException e) {
      throw new GitException("Failed commit", e);
    }
  }

  @Override
  public String push(final File target) throws GitException {
    try (Repository repository = findExistingRepository(target);
        Git git = Git.open(repository.getDirectory())) {
      // No remote or refspec is set, so JGit's defaults decide what is pushed and where.
      Iterable<PushResult> results = git.push().setCredentialsProvider(credentialsProvider).call();
      for (PushResult pushResult : results) {
        for (RemoteRefUpdate remoteUpdate : pushResult.getRemoteUpdates()) {
          RemoteRefUpdate.Status status = remoteUpdate.getStatus();
          // Any update whose status is neither OK nor UP_TO_DATE, for example
          // REJECTED_NONFASTFORWARD, aborts with that status in the message; UP_TO_DATE is
          // accepted so pushing an unchanged branch still succeeds.
          if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
            throw new GitException("Failed to push with status: " + status);
          }
        }
      }
      // Read from the local HEAD, which matches the pushed remote branch once every update above
      // has passed.
      return git.getRepository().findRef("HEAD").getObjectId().name();
    }
    catch (GitAPIException | IOException e) {
      throw new GitException("Failed push", e);
    }
  }
  private String cloneRepo(final File target, final String branch) throws GitException {
    try {
      // This calls the override below, which returns false on IOException, so an unreadable target
      // is also reported as not empty.
      if (!isDirEmpty(target.toPath())) {
        // Not caught by the catch below, so it leaves as an IllegalStateException rather than a
        // GitException.
        throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
      }

      // Only the requested branch is fetched and checked out, because setCloneAllBranches(false)
      // is set.
      try (Git git = Git.cloneRepository()
          .setURI(repositoryUrl)
          .setCredentialsProvider(credentialsProvider)
          .setBranch(branch)
          .setCloneAllBranches(false)
          .setDirectory(target)
          .setTimeout(timeout)
          .call())
      {
        // If the clone holds no ref ending in the requested name, the call fails with
        // GitException.
        if (!branchExists(branch, git)) {
          throw new GitException("Branch '" + branch + "' does not exist");
        }
        return getHeadRef(git);
      }
    }
    catch (GitAPIException | IOException e) {
      throw new GitException("Unable to clone from repoUrl '" + repositoryUrl + "' with branch '" + branch + "'", e);
    }
  }

  private String cleanResetAndPull(final Repository repository, final String branch) throws GitException {
    // The origin url is compared before any destructive step, so a directory cloned from another
    // remote is never cleaned or reset.
    validateRepository(repository);

    try (Git git = Git.open(repository.getDirectory())) {
      // Deletes untracked files, and with setCleanDirectories also untracked directories, before
      // switching branch.
      git.clean()
          .setCleanDirectories(true)
          .call();

      git.checkout()
          .setName(branch)
          .call();

      git.fetch()
          .setCredentialsProvider(credentialsProvider)
          .call();

      // Any merge the pull makes is overwritten by the hard reset that follows.
      git.pull()
          .setCredentialsProvider(credentialsProvider)
          .setTimeout(timeout)
          .call();

      // The working tree and branch are forced to match the fetched remote-tracking ref, for
      // example origin/main for branch main, which drops local commits and edits to tracked files.
      git.reset()
          .setMode(ResetCommand.ResetType.HARD)
          .setRef("origin/" + branch)
          .call();

      return git.getRepository().findRef("HEAD").getObjectId().name();
    }
    catch (GitAPIException | IOException e) {
      throw new GitException("Failed to reset and pull in directory: " + repository.getDirectory(), e);
    }
  }

  private void validateRepository(final Repository repository) {
    // Reads remote.origin.url from the repository config and requires exact string equality with
    // the constructor's url, so two spellings of the same remote count as different.
    final String origin = repository.getConfig().getString("remote", "origin", "url");
    Validate.isTrue(origin.equals(repositoryUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s",
        origin, repositoryUrl);
  }

  private Repository findExistingRepository(final File directory) {
    return findRepository(directory).orElseThrow(
        () -> new IllegalStateException("No repository present in target directory: " + directory.getAbsolutePath()));
  }

  private Optional<Repository> findRepository(final File directory) {
    try {
      // With setMustExist(true), build throws IOException when target/.git is not a repository,
      // and that becomes an empty Optional; parent directories are not searched.
      return Optional.of(new FileRepositoryBuilder()
          .setGitDir(new File(directory, ".git"))
          .setMustExist(true)
          .build()
      );
    }
    catch (IOException ignore) {
      return Optional.empty();
    }
  }

  /**
   * Returns the HEAD ref sha
   */
  private String getHeadRef(final Git git) throws IOException {
    return git.getRepository().findRef("HEAD").getObjectId().name();
  }

  /**
   * A failed listing throws GitAPIException, which branch and cloneRepo wrap in GitException.
   */
  private boolean branchExists(final String branchName, final Git git) throws GitAPIException {
    // ALL mode includes remote-tracking refs, and a ref matches when its full name ends with "/"
    // plus the branch name. So "refs/remotes/origin/main" matches the branch name "main", and
    // "refs/heads/release/1.0" matches "release/1.0".
    return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream()
        .anyMatch(ref -> StringUtils.endsWith(ref.getName(), "/" + branchName));
  }

  /**
   * Error handling safe default of false
   */
  @Override
  public boolean isDirEmpty(final Path directory) {
    try {
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      // Returning false makes cloneRepo reject the directory as not empty, and the real cause
      // appears only in the log.
      return false;
    }
  }
}
