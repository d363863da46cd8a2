/*
 * Covers how blob and clob attributes are stored and read back. The first test writes an
 * attachment's binary data and notes, reads them as a data-source-backed blob and a clob, and gets
 * length and MD5 checksum through the data source's BlobReader. It then replaces both values
 * through persister updates and checks that a failed insert still closes the caller's stream. The
 * second test runs with useClobs off, and the third uses a MariaDB-backed domain with its MySQL
 * blob reader.
 */
package com.cyderex.data.hibernate.persisters.lob;

import static com.cyderex.example.Shop.bytes;
import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.data;
import static com.cyderex.example.Shop.key;
import static com.cyderex.example.Shop.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.BinaryStreamBlob;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.data.blob.DataSourceBlob;
import com.cyderex.data.clob.TextClob;
import com.cyderex.data.ds.persisters.BlobReader;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.DefaultDomainModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.example.Attachment;
import com.cyderex.example.ExampleDomain;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;

import org.junit.Test;

public class DatabaseLobTest {

	@Test
	public void blobAndClobAttributesAreStoredInColumnsAndReadBack() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("lobs");
		DomainModel domain = dataSource.getDomainModel();
		HibernateSession session = (HibernateSession) dataSource.openSession();
		try {
			create(session, "attachment", "attachmentId", 1, "attachmentData", new ByteArrayBlob("photo.png", bytes("pixels")),
					"attachmentNotes", "a long text");
			session.commit();
			ClassKey key = key(session, "attachment", 1);
			Attachment attachment = session.get(domain.getClassModel("attachment"), key);
			// The bean returned from get holds a DataSourceBlob rather than the ByteArrayBlob that
			// was written, yet it reads the same bytes.
			assertTrue(attachment.getData() instanceof DataSourceBlob);
			assertEquals("pixels", read(attachment.getData()));
			// Clob positions start at 1, so (1, 11) covers all eleven characters of the stored
			// text.
			assertEquals("a long text", attachment.getNotesClob().getSubString(1, 11));
			// newBlob resolves a blob from a name whose query string names the attribute and the
			// key value, and reads the stored bytes.
			assertEquals("pixels", read(BlobFactory.newBlob("photo.png?att=attachmentData&attachmentId=1", domain)));

			BlobAttributeModel attribute = domain.getAttributeModel("attachmentData");
			BlobReader<HibernateSession> reader = dataSource.createBlobReader(attribute);
			// 6 is the byte length of "pixels"; the reader's checksum is the hex MD5 of those
			// bytes, compared against Guava's result.
			assertEquals(6, reader.getLength(key, session));
			assertEquals(Hashing.md5().hashBytes(bytes("pixels")).toString(), reader.getChecksum(key, session));

			session.createPersister(domain.getClassModel("attachment"), null)
					.update(key, data(domain, "attachmentData", new ByteArrayBlob("photo2.png", bytes("more pixels"))));
			session.commit();
			// A selected blob comes back as a Blob in column 1 of the row array, after the key,
			// carrying the name from the update.
			Blob selected = (Blob) ((Object[]) session.list(QueryBuilder.from("attachment").select("attachmentData").build(),
					DefaultQueryContext.createNew()).get(0))[1];
			assertEquals("photo2.png", selected.getName());
			assertEquals("more pixels", read(selected));
			// Mixing an aggregate with the blob column still yields a Blob in column 1.
			Object[] counted = (Object[]) session.list(QueryBuilder.from("attachment").select("count(attachmentId)", "attachmentData").build(),
					DefaultQueryContext.createNew()).get(0);
			assertEquals("photo2.png", ((Blob) counted[1]).getName());
			// The bean was loaded before the update, so refresh reloads it before the new content
			// is checked.
			session.refresh(attachment);
			assertEquals("more pixels", read(attachment.getData()));

			session.createPersister(domain.getClassModel("attachment"), null)
					.update(key, data(domain, "attachmentNotes", new TextClob("a remark")));
			session.commit();
			session.refresh(attachment);
			assertEquals("a remark", attachment.getNotesClob().getSubString(1, 8));

			// A one-element array lets the anonymous stream record its close from inside its own
			// method.
			boolean[] closed = new boolean[1];
			InputStream content = new ByteArrayInputStream(bytes("twice")) {
				public void close() {
					closed[0] = true;
				}
			};
			try {
				// Attachment 1 already exists, so this create throws DataException, and the stream
				// passed in must be closed anyway.
				create(session, "attachment", "attachmentId", 1, "attachmentData", new BinaryStreamBlob("again.png", content, 5));
				fail();
			} catch (DataException expected) {
			}
			assertTrue(closed[0]);
			// Rolling back discards whatever the failed insert left pending.
			session.rollback();
		} finally {
			session.close();
		}
	}

	@Test
	public void textColumnStandsInForClobsWhenTheyAreOff() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("noclobs", "useClobs", "false");
		HibernateSession session = (HibernateSession) dataSource.openSession();
		try {
			create(session, "attachment", "attachmentId", 2, "attachmentMemo", "plain text");
			session.commit();
			session.clear();
			Attachment attachment = session.get(dataSource.getDomainModel().getClassModel("attachment"), key(session, "attachment", 2));
			assertEquals("plain text", attachment.getMemo());
			session.getWrappedSession().doWork(connection -> {
				// With useClobs false the memo text is stored and read back while the ATTACHMENT
				// table has no NOTES column at all.
				try (ResultSet columns = connection.getMetaData().getColumns(null, null, "ATTACHMENT", "NOTES")) {
					assertFalse(columns.next());
				}
			});
		} finally {
			session.close();
		}
	}

	@Test
	public void mysqlReaderComputesTheChecksumInMariaDb() throws Exception {
		DefaultDomainModel domain = ExampleDomain.load("maria-domain.xml");
		// This data source is built directly from the maria model rather than through
		// ExampleDomain, so the finally block disposes it as well.
		HibernateDataSource dataSource = new HibernateDataSource(domain.getDataSourceModel("maria"));
		HibernateSession session = (HibernateSession) dataSource.openSession();
		try {
			create(session, "attachment", "attachmentId", 3, "attachmentData", new ByteArrayBlob("song.mp3", bytes("tune")));
			session.commit();
			BlobReader<HibernateSession> reader = dataSource.createBlobReader((BlobAttributeModel) domain.getAttributeModel("attachmentData"));
			// For this data source createBlobReader returns the MySQL5BlobReader, whose checksum
			// must equal the MD5 of the stored bytes.
			assertTrue(reader instanceof MySQL5BlobReader);
			assertEquals(Hashing.md5().hashBytes(bytes("tune")).toString(), reader.getChecksum(key(session, "attachment", 3), session));
		} finally {
			session.close();
			dataSource.dispose();
		}
	}
}
