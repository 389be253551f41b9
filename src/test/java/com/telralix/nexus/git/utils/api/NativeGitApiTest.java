/*
 * JUnit tests for the native git implementation against a seeded bare repository. They cover a
 * sparse clone, pulls that discard local work, the url check, branch creation, and masking of the
 * token in error and log messages.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

public class NativeGitApiTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SeededRemote remote;

  private NativeGitApi gitApi;

  private File work;

  @Before
  public void setUp() throws Exception {
    remote = new SeededRemote(tmp);
    gitApi = new NativeGitApi(remote.url, "TOKEN");
    work = tmp.newFolder("work");
  }

  @Test
  public void cloneIsSparseAndReturnsTip() throws Exception {
    assertEquals(remote.mainTip, gitApi.cloneOrPullRepository(work, "main"));

    // Only .git and pom.xml remain after sorting, so the clone checks out pom.xml but not
    // other.txt.
    final String[] files = work.list();
    Arrays.sort(files);
    assertEquals(Arrays.asList(".git", "pom.xml"), Arrays.asList(files));
  }

  @Test
  public void pullResetsToNewTipAndDiscardsLocalChanges() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    final String newTip = remote.commit("main", "other.txt", "changed\n");
    final File untracked = new File(work, "untracked.txt");
    Files.write(untracked.toPath(), "x".getBytes(UTF_8));
    final File pom = new File(work, "pom.xml");
    // The test makes an untracked file and an edit to the tracked pom.xml; the pull must delete
    // the first and restore pom.xml to its seeded content.
    Files.write(pom.toPath(), "edited\n".getBytes(UTF_8));

    assertEquals(newTip, gitApi.cloneOrPullRepository(work, "main"));
    assertFalse(untracked.exists());
    assertEquals("<project/>\n", new String(Files.readAllBytes(pom.toPath()), UTF_8));
  }

  @Test
  public void pullRefusesCloneOfAnotherUrl() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    assertThrows(IllegalArgumentException.class,
        () -> new NativeGitApi(remote.url + "-other", "TOKEN").cloneOrPullRepository(work, "main"));
  }

  @Test
  public void branchCreatesRef() throws Exception {
    // Before any clone the work folder holds no repository, so branching must fail.
    assertThrows(GitException.class, () -> gitApi.branch(work, "feature", true));
    gitApi.cloneOrPullRepository(work, "main");

    assertEquals(remote.mainTip, gitApi.branch(work, "feature", true));
    try (Git git = Git.open(work)) {
      assertNotNull(git.getRepository().findRef("refs/heads/feature"));
    }
    // Creating the same branch a second time fails.
    assertThrows(GitException.class, () -> gitApi.branch(work, "feature", true));
  }

  @Test
  public void failedCommandRedactsToken() {
    // A distinctive token makes any leak easy to find. No message along the cause chain may
    // contain it, while the cause shows the environment entry masked.
    final String token = "s3cr3t-t0ken-42";
    final GitException e = assertThrows(GitException.class,
        () -> new NativeGitApi(remote.url, token).cloneOrPullRepository(work, "nope"));

    for (Throwable t = e; t != null; t = t.getCause()) {
      assertThat(String.valueOf(t.getMessage()), not(containsString(token)));
    }
    assertThat(e.getCause().getMessage(), containsString("GIT_TOKEN=<redacted>"));
  }

  @Test
  public void messageLoggerRedactsToken() {
    final List<String> messages = new ArrayList<>();
    final NativeGitApi.NativeGitMessageLogger messageLogger = new NativeGitApi.NativeGitMessageLogger();
    // The logger field is replaced with a lambda that records each message, so the test sees the
    // text after masking.
    messageLogger.logger = (log, message, args) -> messages.add(message);

    // Only the token value is masked; the PATH entry and the brace layout pass through unchanged.
    messageLogger.message(LoggerFactory.getLogger(NativeGitApiTest.class), "env {GIT_TOKEN=abc, PATH=/bin}");
    assertEquals(Arrays.asList("env {GIT_TOKEN=<redacted>, PATH=/bin}"), messages);
  }
}
