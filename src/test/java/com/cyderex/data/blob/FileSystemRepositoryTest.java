/*
 * Tests the file-system blob repositories of the example domain: creating, writing, reading,
 * copying, listing, measuring and deleting resources, and refusing a path that climbs out of the
 * root. Further cases check that a folder delete does not reach through a symbolic link out of the
 * repository and reports false on a file it cannot remove, that blobs rebuilt from their
 * references read the same bytes in both the named and the default repository, and that a volatile
 * resource whose path is taken gets a numbered folder instead.
 */
package com.cyderex.data.blob;

import static com.cyderex.example.Shop.bytes;
import static com.cyderex.example.Shop.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.example.ExampleDomain;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesReadsCopiesListsAndDeletesResources() throws Exception {
		DomainModel domain = ExampleDomain.withFiles(folder.getRoot());
		BlobRepository files = domain.getBlobRepository("files");
		// createEmpty gives true only when it makes the resource, so a second call on the same
		// path gives false.
		assertTrue(files.createEmpty("a/one.txt", null));
		assertFalse(files.createEmpty("a/one.txt", null));
		files.write("a/one.txt", new ByteArrayBlob("one.txt", bytes("hello")));
		assertArrayEquals(bytes("hello"), ByteStreams.toByteArray(files.getInputStream("a/one.txt")));
		files.copy("a/one.txt", "a/two.txt");
		Set<String> paths = new TreeSet<String>();
		// Listed resources are expected to report paths that include the folder prefix; the
		// TreeSet makes the check ignore listing order.
		for (BlobRepository.Resource resource : files.list("a")) {
			paths.add(resource.getPath());
		}
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("a/one.txt", "a/two.txt")), paths);
		BlobRepository.Resource two = files.getResource("a/two.txt");
		assertEquals(5, two.getLength());
		// The checksum is expected as the lowercase hex MD5 of the content, in the form Guava's
		// HashCode.toString gives.
		assertEquals(Hashing.md5().hashBytes(bytes("hello")).toString(), two.getChecksum());
		try {
			// A path with .. that leaves the root is refused with IllegalArgumentException, even
			// for a plain exists check.
			files.exists("../outside.txt");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Deleting a folder removes its contents too and returns true.
		assertTrue(files.delete("a"));
		assertFalse(files.exists("a/one.txt"));
	}

	@Test(timeout = 20000)
	public void folderDeleteStaysInsideTheRepositoryAndEndsOnAFileItCannotDelete() throws Exception {
		BlobRepository files = ExampleDomain.withFiles(folder.getRoot()).getBlobRepository("files");
		File outside = folder.newFolder("outside");
		files.createEmpty("a/one.txt", null);
		new File(outside, "keep.txt").createNewFile();
		// The link inside the folder points at a directory outside the repository; after the
		// folder delete, keep.txt must still exist.
		java.nio.file.Files.createSymbolicLink(new File(folder.getRoot(), "files/a/link").toPath(), outside.toPath());
		assertTrue(files.delete("a"));
		assertTrue(new File(outside, "keep.txt").exists());

		files.createEmpty("b/locked.txt", null);
		File locked = new File(folder.getRoot(), "files/b/locked.txt");
		// chattr +i makes the file immutable where the file system supports it; where the command
		// fails, Assume skips the rest instead of failing.
		Assume.assumeTrue(new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor() == 0);
		try {
			// The folder delete must report false and leave the locked file, and the timeout
			// catches a delete that keeps retrying on it.
			assertFalse(files.delete("b"));
			assertTrue(locked.exists());
		} finally {
			// The flag is cleared in finally so TemporaryFolder can remove the file afterwards.
			new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
		}
	}

	@Test
	public void blobsAreRebuiltFromTheirReferences() throws Exception {
		DomainModel domain = ExampleDomain.withFiles(folder.getRoot());
		BlobRepository files = domain.getBlobRepository("files");
		BlobRepository defaults = domain.getBlobRepository(DomainModel.DEFAULT_BLOB_REPOSITORY_ID);
		files.createEmpty("b.txt", null);
		files.write("b.txt", new BlobWithName("b.txt", new ByteArrayBlob("x", bytes("named"))));
		defaults.createEmpty("res/c.txt", null);
		// A FileBlob over the file of b.txt copies its bytes into the default repository.
		defaults.write("res/c.txt", new FileBlob(new File(folder.getRoot(), "files/b.txt")));

		Blob named = BlobFactory.newRepositoryBlob(files, "b.txt");
		// A blob of a named repository carries repo=files in its reference, while one in the
		// default repository has the bare path, and newBlob turns either back into a readable
		// blob.
		assertEquals("b.txt?repo=files", named.getReference());
		assertEquals("named", read(BlobFactory.newBlob(named.getReference(), domain)));
		Blob byDefault = BlobFactory.newRepositoryBlob(defaults, "res/c.txt");
		assertEquals("res/c.txt", byDefault.getReference());
		assertEquals("named", read(BlobFactory.newBlob(byDefault.getReference(), domain)));
		// An extra query parameter such as v=2 still resolves to the default repository's file.
		assertEquals("named", read(BlobFactory.newBlob("res/c.txt?v=2", domain)));
		// The default repository is expected to keep its files under default/ in the same root.
		assertTrue(new File(folder.getRoot(), "default/res/c.txt").isFile());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serializing a stream blob of length 5 writes exactly the five stored bytes.
		BlobSerializer.of(new BinaryStreamBlob("s", files.getInputStream("b.txt"), 5)).writeTo(out);
		assertEquals("named", out.toString("UTF-8"));
	}

	@Test
	public void volatileResourceLandsInsideARepositoryWithoutResourcePath() throws Exception {
		BlobRepository files = ExampleDomain.withFiles(folder.getRoot()).getBlobRepository("files");
		VolatileResource resource = VolatileResourceBuilder.on(files).path("tmp/v.txt").duration(Duration.VOLATILE_SESSION)
				.write(new ByteArrayBlob("v.txt", bytes("short lived")));
		assertEquals("short lived", read(resource.getBlob()));
		assertTrue(new File(folder.getRoot(), "files/tmp/v.txt").isFile());
		// The path tmp/v.txt is already in use, so the second resource is expected under tmp/1/
		// beside the first.
		VolatileResource second = VolatileResourceBuilder.on(files).path("tmp/v.txt").write(EmptyBlob.INSTANCE);
		assertTrue(new File(folder.getRoot(), "files/tmp/1/v.txt").isFile());
		// Deleting both volatile resources removes the first one's file.
		resource.delete();
		second.delete();
		assertFalse(new File(folder.getRoot(), "files/tmp/v.txt").exists());
	}
}
