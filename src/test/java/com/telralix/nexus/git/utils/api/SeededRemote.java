/*
 * Test fixture holding a bare repository and a separate seed work tree. Commits are made in the
 * seed and pushed to the bare repository, which tests reach through a file url. Tests read branch
 * tips back with tipOf.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.rules.TemporaryFolder;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Test fixture: a bare repository in a temporary folder that stands in for the hosted git server,
 * seeded with a commit holding pom.xml and other.txt on main. Every seed commit sets its own author
 * and committer, so no git identity is needed.
 */
class SeededRemote {

  private static final PersonIdent SEEDER = new PersonIdent("Seeder", "seeder@example.com");

  final File bareDir;

  final String url;

  final String mainTip;

  private final Git seed;

  SeededRemote(final TemporaryFolder tmp) throws IOException, GitAPIException {
    bareDir = tmp.newFolder("remote.git");
    Git.init().setBare(true).setDirectory(bareDir).call().close();
    // Both implementations use this file url as their remote.
    url = "file://" + bareDir.getAbsolutePath();
    seed = Git.init().setInitialBranch("main").setDirectory(tmp.newFolder("seed")).call();
    // pom.xml is written before the first commit, so that commit, with message "other.txt", holds
    // both files.
    write("pom.xml", "<project/>\n");
    mainTip = commit("main", "other.txt", "other\n");
  }

  /**
   * Writes a file on the given branch of the seed (created from the current one if missing), commits
   * it and pushes the branch to the bare repository.
   * @return the new tip of the branch
   */
  String commit(final String branch, final String file, final String content) throws IOException, GitAPIException {
    final boolean exists = seed.getRepository().findRef("refs/heads/" + branch) != null;
    // Before the first commit HEAD resolves to nothing, so checkout is skipped and the commit
    // lands on the initial branch, main.
    if (seed.getRepository().resolve("HEAD") != null) {
      // A missing branch is created from the branch the seed last committed on; for example,
      // release/1.0 created right after the constructor starts at mainTip.
      seed.checkout().setName(branch).setCreateBranch(!exists).call();
    }
    write(file, content);
    seed.add().addFilepattern(".").call();
    final String sha = seed.commit().setAuthor(SEEDER).setCommitter(SEEDER).setSign(false).setMessage(file).call().name();
    // The refspec pushes the branch under the same name; a branch the bare repository lacks is
    // created there.
    seed.push().setRemote(url).setRefSpecs(new RefSpec("refs/heads/" + branch + ":refs/heads/" + branch)).call();
    return sha;
  }

  /**
   * @return the sha the bare repository holds for the branch, or null when it lacks the branch
   */
  String tipOf(final String branch) throws IOException {
    try (Git bare = Git.open(bareDir)) {
      final ObjectId tip = bare.getRepository().resolve("refs/heads/" + branch);
      return tip == null ? null : tip.name();
    }
  }

  private void write(final String file, final String content) throws IOException {
    Files.write(new File(seed.getRepository().getWorkTree(), file).toPath(), content.getBytes(UTF_8));
  }
}
