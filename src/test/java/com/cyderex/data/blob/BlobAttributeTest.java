/*
 * Exercises blob attributes of the example document class, stored as files of blob repositories
 * under a temporary folder. The first case follows one document through create, an update with new
 * blobs, an update that passes back its own blob, and delete, checking stored references and which
 * files exist after each step. The second runs updates and deletes through a TransactionHandler
 * and checks that rollback restores overwritten files and keeps deleted ones, even after repeated
 * overwrites, while commit applies both.
 */
package com.cyderex.data.blob;

import static com.cyderex.example.Shop.bytes;
import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.data;
import static com.cyderex.example.Shop.key;
import static com.cyderex.example.Shop.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.model.UpdatePolicy;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.PojoDataSource;
import com.cyderex.data.tx.DefaultTransactionHandler;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.example.Document;
import com.cyderex.example.ExampleDomain;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobAttributeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DomainModel domain;
	private PojoDataSource dataSource;

	@Before
	public void open() throws Exception {
		domain = ExampleDomain.withFiles(folder.getRoot());
		ClassBeanRepository repository = new ClassBeanRepository();
		// The repository lookup ignores the id it is given and always hands back one shared
		// in-memory ClassBeanRepository.
		dataSource = new PojoDataSource((PojoDataSourceModel) domain.getDataSourceModel("mem"), id -> repository);
	}

	/**
	 * The files repository of this domain keeps its content under files/ in the temporary folder.
	 */
	private File file(String path) {
		return new File(folder.getRoot(), "files/" + path);
	}

	@Test
	public void blobAttributesAreStoredAsFilesOfTheirRepository() throws Exception {
		DataSourceSession session = dataSource.openSession();
		Document document = create(session, "document", "documentId", 1, "documentContent", new ByteArrayBlob("a.txt", bytes("first")),
				"documentAttachment", new ByteArrayBlob("b.txt", bytes("attached")));
		// The content path is expected to carry a numbered folder, 1 for the first write, and the
		// blob's own reference adds repo=files to name its repository.
		assertEquals("docs/1/a.txt", document.getContentRef());
		assertEquals("first", read(document.getContent()));
		assertEquals("docs/1/a.txt?repo=files", document.getContent().getReference());
		// The attachment sits at a fixed path with no numbered folder.
		assertEquals("attachments/b.txt", document.getAttachmentRef());

		ClassPersister documents = session.createPersister(domain.getClassModel("document"), null);
		// Updating both blobs is expected to move the content to docs/2 and remove the docs/1
		// file, while the attachment is rewritten at the same path.
		documents.update(key(session, "document", 1), data(domain, "documentContent", new ByteArrayBlob("a.txt", bytes("second")),
				"documentAttachment", new ByteArrayBlob("b.txt", bytes("replaced"))));
		assertEquals("docs/2/a.txt", document.getContentRef());
		assertFalse(file("docs/1/a.txt").exists());
		assertEquals("replaced", read(document.getAttachment()));

		// Passing the attribute's current blob back must leave its reference and its bytes as they
		// were.
		documents.update(key(session, "document", 1), data(domain, "documentAttachment", document.getAttachment()));
		assertEquals("attachments/b.txt", document.getAttachmentRef());
		assertEquals("replaced", read(document.getAttachment()));

		// Deleting the document removes the files of both blob attributes.
		documents.delete(key(session, "document", 1));
		assertFalse(file("docs/2/a.txt").exists());
		assertFalse(file("attachments/b.txt").exists());

		BlobRepository files = domain.getBlobRepository("files");
		// A leading slash makes no difference: both paths are expected to land directly under the
		// repository root.
		for (String path : Arrays.asList("x.txt", "/y.txt")) {
			DefaultBlobRepositoryHandler.INSTANCE.createResourceForUpdate(path, null, UpdatePolicy.OVERWRITE, files);
		}
		assertTrue(file("x.txt").isFile() && file("y.txt").isFile());
	}

	@Test
	public void handlerUndoesOrKeepsOverwritesAndDeletes() throws Exception {
		DataSourceSession session = dataSource.openSession();
		// Documents 1 and 2 are created outside any handler, so their files exist before the
		// transaction starts.
		create(session, "document", "documentId", 1, "documentAttachment", new ByteArrayBlob("b.txt", bytes("old")));
		create(session, "document", "documentId", 2, "documentAttachment", new ByteArrayBlob("c.txt", bytes("kept")));

		TransactionHandler handler = DefaultTransactionHandler.createNew();
		DataSourceSession tx = dataSource.openSession(handler);
		tx.createPersister(domain.getClassModel("document"), null)
				.update(key(tx, "document", 1), data(domain, "documentAttachment", new ByteArrayBlob("b.txt", bytes("new"))));
		tx.createPersister(domain.getClassModel("document"), null).delete(key(tx, "document", 2));
		// The delete of document 2 inside the handled session must not remove its file before the
		// handler ends.
		assertTrue(file("attachments/c.txt").exists());
		// Rollback brings back the old bytes of b.txt and keeps c.txt with its content.
		handler.rollback();
		assertEquals("old", read(new FileBlob(file("attachments/b.txt"))));
		assertEquals("kept", read(new FileBlob(file("attachments/c.txt"))));

		tx = dataSource.openSession(handler);
		ClassPersister documents = tx.createPersister(domain.getClassModel("document"), null);
		// Two overwrites of one file, plus document 3 created and then overwritten, must all be
		// undone: b.txt returns to its first value and g.txt disappears.
		documents.update(key(tx, "document", 1), data(domain, "documentAttachment", new ByteArrayBlob("b.txt", bytes("v2"))));
		documents.update(key(tx, "document", 1), data(domain, "documentAttachment", new ByteArrayBlob("b.txt", bytes("v3"))));
		create(tx, "document", "documentId", 3, "documentAttachment", new ByteArrayBlob("g.txt", bytes("g1")));
		documents.update(key(tx, "document", 3), data(domain, "documentAttachment", new ByteArrayBlob("g.txt", bytes("g2"))));
		handler.rollback();
		assertEquals("old", read(new FileBlob(file("attachments/b.txt"))));
		String[] files = file("attachments").list();
		// File.list gives names in no fixed order, so they are sorted before comparing.
		Arrays.sort(files);
		assertEquals(Arrays.asList("b.txt", "c.txt"), Arrays.asList(files));

		// Document 2 is created again through the plain session before the same update and delete
		// run once more, this time to be committed.
		create(session, "document", "documentId", 2, "documentAttachment", new ByteArrayBlob("c.txt", bytes("kept")));
		tx = dataSource.openSession(handler);
		tx.createPersister(domain.getClassModel("document"), null)
				.update(key(tx, "document", 1), data(domain, "documentAttachment", new ByteArrayBlob("b.txt", bytes("new"))));
		tx.createPersister(domain.getClassModel("document"), null).delete(key(tx, "document", 2));
		// commit returns true here; afterwards the overwrite holds and the deleted attachment's
		// file is gone.
		assertTrue(handler.commit());
		assertEquals("new", read(new FileBlob(file("attachments/b.txt"))));
		assertFalse(file("attachments/c.txt").exists());
	}
}
