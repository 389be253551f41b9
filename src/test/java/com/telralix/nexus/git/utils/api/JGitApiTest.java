/*
 * JUnit tests for the JGit implementation against a freshly seeded bare repository in each test.
 * They cover cloning and pulling a branch, creating and checking out branches, committing tracked
 * changes and pushing. Most tests first clone main into the work folder, because the other calls
 * work on that checkout. Each test then compares the returned sha with the tips the remote
 * recorded.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class JGitApiTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SeededRemote remote;

  private JGitApi gitApi;

  private File work;

  @Before
  public void setUp() throws Exception {
    // A new remote is seeded for every test, so mainTip always names the single seed commit
    // holding pom.xml and other.txt.
    remote = new SeededRemote(tmp);
    gitApi = new JGitApi(remote.url, "TOKEN");
    work = tmp.newFolder("work");
  }

  @Test
  public void cloneReturnsTipOfBranch() throws Exception {
    // The release branch starts from main, so main's tip stays unchanged and the two clones must
    // return different shas.
    final String releaseTip = remote.commit("release/1.0", "release.txt", "release\n");

    assertEquals(remote.mainTip, gitApi.cloneOrPullRepository(work, "main"));
    assertTrue(new File(work, "pom.xml").isFile());
    // Both seeded files appear, so the JGit clone checks out the whole tree.
    assertTrue(new File(work, "other.txt").isFile());

    assertEquals(releaseTip, gitApi.cloneOrPullRepository(tmp.newFolder("release"), "release/1.0"));
  }

  @Test
  public void cloneRefusesBadTargetsAndMissingBranch() throws Exception {
    // The stray file makes the folder non-empty, which must be refused with IllegalStateException;
    // a missing branch gives GitException, and a folder that does not exist gives
    // IllegalArgumentException.
    Files.write(new File(work, "stray.txt").toPath(), "x".getBytes(UTF_8));
    assertThrows(IllegalStateException.class, () -> gitApi.cloneOrPullRepository(work, "main"));
    assertThrows(GitException.class, () -> gitApi.cloneOrPullRepository(tmp.newFolder("missing"), "nope"));
    assertThrows(IllegalArgumentException.class,
        () -> gitApi.cloneOrPullRepository(new File(tmp.getRoot(), "absent"), "main"));
  }

  @Test
  public void pullResetsToNewTipAndRemovesUntrackedFiles() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    final String newTip = remote.commit("main", "other.txt", "changed\n");
    final File untracked = new File(work, "untracked.txt");
    Files.write(untracked.toPath(), "x".getBytes(UTF_8));

    // The pull must land on the remote's newer tip and also delete the untracked file written
    // after the first clone.
    assertEquals(newTip, gitApi.cloneOrPullRepository(work, "main"));
    assertFalse(untracked.exists());
  }

  @Test
  public void pullRefusesCloneOfAnotherUrl() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    // Same folder, different url: the existing clone must be refused rather than pulled.
    assertThrows(IllegalArgumentException.class,
        () -> new JGitApi(remote.url + "-other", "TOKEN").cloneOrPullRepository(work, "main"));
  }

  @Test
  public void branchCreatesOrChecksOut() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");

    assertEquals(remote.mainTip, gitApi.branch(work, "feature", true));
    assertEquals("feature", currentBranch());
    // Creating a branch whose name already exists fails; with false, the existing main is checked
    // out and its tip returned.
    assertThrows(GitException.class, () -> gitApi.branch(work, "main", true));

    assertEquals(remote.mainTip, gitApi.branch(work, "main", false));
    assertEquals("main", currentBranch());
  }

  @Test
  public void commitRecordsTrackedChanges() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    // A fresh clone has nothing to commit, so commit must fail until pom.xml is edited.
    assertThrows(GitException.class, () -> gitApi.commit(work, "Bob", "bob@example.com", "nothing"));

    editPom();
    final String sha = gitApi.commit(work, "Bob", "bob@example.com", "Edit pom");

    try (Git git = Git.open(work)) {
      final RevCommit head = git.log().setMaxCount(1).call().iterator().next();
      assertEquals(head.name(), sha);
      assertEquals("Bob", head.getAuthorIdent().getName());
      assertEquals("bob@example.com", head.getAuthorIdent().getEmailAddress());
      assertEquals("Edit pom", head.getFullMessage());
    }
  }

  @Test
  public void pushSendsBranchToRemote() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    gitApi.branch(work, "feature", true);
    editPom();
    final String sha = gitApi.commit(work, "Bob", "bob@example.com", "Edit pom");

    assertEquals(sha, gitApi.push(work));
    assertEquals(sha, remote.tipOf("feature"));
  }

  @Test
  public void pushRejectedWhenRemoteMovedOn() throws Exception {
    gitApi.cloneOrPullRepository(work, "main");
    editPom();
    gitApi.commit(work, "Bob", "bob@example.com", "Edit pom");
    // The remote gets its own commit on main after the clone, so the local commit no longer
    // descends from the remote tip. The push must be rejected, and the remote tip must stay as it
    // was.
    final String remoteTip = remote.commit("main", "other.txt", "meanwhile\n");

    assertThrows(GitException.class, () -> gitApi.push(work));
    assertEquals(remoteTip, remote.tipOf("main"));
  }

  private void editPom() throws Exception {
    Files.write(new File(work, "pom.xml").toPath(), "<project></project>\n".getBytes(UTF_8));
  }

  private String currentBranch() throws Exception {
    try (Git git = Git.open(work)) {
      return git.getRepository().getBranch();
    }
  }
}
