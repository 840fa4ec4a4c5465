/*
 * Runs ContactManagerImpl against a content provider registered under ContactsContract.AUTHORITY
 * and checks what it passes back to the engine. Each test first puts engine records into
 * Engine.data, keyed by handle. A root record refers to its phones, emails, addresses and
 * relations through long arrays of child handles, and each child holds a value plus either an
 * integer type or a string label. The test then calls addContact, updateContact or deleteContact
 * with the root handle, reads the contact back with getContactData into another handle, and looks
 * for the expected strings in Engine.calls.
 */
package com.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Address;
import android.provider.ContactsContract;

import devices.ContactsProviderStandIn;
import engine.Engine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts (ContactManagerImpl) against the contacts provider stand-in, the engine record in Engine.data. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Kept so a test can set failDataInserts on the provider registered for it.
	 */
	ContactsProviderStandIn provider;

	@Before
	public void setUp() throws Exception {
		AppRun.start();
		provider = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// The resolver is static, so it is cleared after each new provider is registered and
		// cannot carry over from an earlier test.
		ContactManagerImpl.resolver = null;
	}

	/**
	 * Pairs alternate key then value, so an odd count throws at pairs[i + 1]. Storing under an
	 * existing handle replaces the earlier record, which the update tests depend on, and
	 * record(100) with no pairs stores an empty map.
	 */
	private static Map<String, Object> record(long handle, Object... pairs) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		Engine.data.put(handle, m);
		return m;
	}

	/**
	 * clear() zeroes every field, so the result is midnight UTC. The month is 1-based for callers,
	 * so utc(1990, 5, 17) sets Calendar month 4, which is May.
	 */
	private static long utc(int y, int m, int d) {
		java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	@Test
	public void addReadFindUpdateCountDelete() {
		Address address = new Address(Locale.ROOT);
		address.setLocality("Riga");
		address.setThoroughfare("Brivibas 1");
		// Root record 100 refers to 201 and 202 as phones, 203 as an email and 204 as an address.
		record(100, "FirstName", "Ivan", "LastName", "Petrov", "Organization", "Northwind", "Birthday", utc(1990, 5, 17),
				"PhoneNumbers", new long[] {201, 202}, "Emails", new long[] {203}, "Addresses", new long[] {204});
		record(201, "ElementValue", "+100", "ElementTypeInteger", 4);
		record(202, "ElementValue", "+200", "ElementTypeInteger", 1);
		record(203, "ElementValue", "ivan@example.org", "ElementTypeInteger", 2);
		record(204, "AddressElementValue", address, "ElementTypeInteger", 2);

		// The contact is read back into handle 300, which is kept apart from the source handle
		// 100. Each expected string is the call name, the target handle, the type or label, the
		// value and the contract column.
		long id = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		assertTrue(ContactManagerImpl.getContactData(300, id));
		assertTrue(Engine.calls.contains("SetFirstName[300, Ivan, StructuredName.GIVEN_NAME]"));
		assertTrue(Engine.calls.contains("SetLastName[300, Petrov, StructuredName.FAMILY_NAME]"));
		assertTrue(Engine.calls.contains("SetOrganization[300, Northwind, Organization.COMPANY]"));
		assertTrue(Engine.calls.contains("SetBirthday[300, " + utc(1990, 5, 17) + ", Event.START_DATE]"));
		assertTrue(Engine.calls.contains("AddPhoneNumberI[300, 4, +100, Phone.NUMBER]"));
		assertTrue(Engine.calls.contains("AddPhoneNumberI[300, 1, +200, Phone.NUMBER]"));
		assertTrue(Engine.calls.contains("AddEmailI[300, 2, ivan@example.org, Email.DATA]"));
		// Only the first AddAddressI call is checked, and only for the address's locality and
		// street text.
		String addr = Engine.calls("AddAddressI").get(0);
		assertTrue(addr, addr.startsWith("AddAddressI[300, 2, ") && addr.contains("Riga") && addr.contains("Brivibas 1"));

		// getFieldName(0) supplies the column for the name selection, and doFindQuery returns the
		// ids of the matching contacts.
		String byName = ContactManagerImpl.getFieldName(0) + "='Ivan'";
		assertArrayEquals(new long[] {id}, ContactManagerImpl.doFindQuery(byName, null));
		assertArrayEquals(new long[0], ContactManagerImpl.doFindQuery(byName, "data1='+100'"));
		assertEquals(1, ContactManagerImpl.getContactsCount());

		// Only phone 201 changes. After the update, the re-read must show +111 in the first
		// position and +200 unchanged in the second.
		record(201, "ElementValue", "+111", "ElementTypeInteger", 4);
		ContactManagerImpl.updateContact(100, id);
		// Cleared here so the phone calls from this read can be compared as one exact ordered
		// list.
		Engine.calls.clear();
		ContactManagerImpl.getContactData(301, id);
		assertEquals("[AddPhoneNumberI[301, 4, +111, Phone.NUMBER], AddPhoneNumberI[301, 1, +200, Phone.NUMBER]]",
				Engine.calls("AddPhoneNumberI").toString());

		ContactManagerImpl.deleteContact(id);
		assertEquals(0, ContactManagerImpl.getContactsCount());
		Engine.calls.clear();
		// After deletion the read reports false and makes no engine call at all.
		assertFalse(ContactManagerImpl.getContactData(302, id));
		assertTrue(Engine.calls.isEmpty());
	}

	@Test
	public void accountsAreListedOnceEach() {
		// The account is registered with AccountManager first. Of the two accounts used below,
		// each must be listed once, at indexes 0 and 1, and in this order.
		AccountManager.get(App.sActivity).addAccountExplicitly(new Account("me@example.org", "com.example"), null, null);
		record(100);
		ContactManagerImpl.addContact(100, "me@example.org", "com.example");
		ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		ContactManagerImpl.getContactAccounts(400);
		assertEquals("[InsertAccountToArray[400, 0, me@example.org, com.example], "
				+ "InsertAccountToArray[400, 1, localNameAccount, localTypeAccount]]",
				Engine.calls("InsertAccountToArray").toString());
	}

	@Test
	public void typeTablesAndDatesRoundTrip() {
		// A 1600 birthday lies before 1970, so its millisecond value is negative. Phone 203 is
		// marked as a string type and so uses the label "Dacha" instead of an integer type.
		record(100, "Birthday", utc(1600, 3, 15), "PhoneNumbers", new long[] {201, 202, 203}, "Relations", new long[] {204});
		record(201, "ElementValue", "1", "ElementTypeInteger", 5);
		record(202, "ElementValue", "2", "ElementTypeInteger", 0);
		record(203, "ElementValue", "3", "isElementStringType", true, "ElementTypeString", "Dacha");
		record(204, "ElementValue", "Anna", "ElementTypeInteger", 1);
		long id = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		// a relation of a type the table lacks, written by another app, without a label
		android.content.ContentValues referred = new android.content.ContentValues();
		// These data rows are inserted through the resolver directly, without going through
		// ContactManagerImpl. A relation with no label must come back as AddRelationS with a null
		// label.
		referred.put("raw_contact_id", id);
		referred.put("mimetype", ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
		referred.put("data1", "Boris");
		referred.put("data2", ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY);
		App.sActivity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, referred);
		// an IM row written by another app, with an empty protocol
		android.content.ContentValues im = new android.content.ContentValues();
		im.put("raw_contact_id", id);
		im.put("mimetype", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		im.put("data1", "ivan");
		im.put("data2", ContactsContract.CommonDataKinds.Im.TYPE_HOME);
		// An empty protocol column must reach AddIMI as null.
		im.put("data5", "");
		App.sActivity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, im);

		assertTrue(ContactManagerImpl.getContactData(300, id));
		assertTrue(Engine.calls.contains("SetBirthday[300, " + utc(1600, 3, 15) + ", Event.START_DATE]"));
		assertTrue(Engine.calls.contains("AddPhoneNumberI[300, 5, 1, Phone.NUMBER]"));
		assertTrue(Engine.calls.contains("AddPhoneNumberI[300, 0, 2, Phone.NUMBER]"));
		assertTrue(Engine.calls.contains("AddPhoneNumberS[300, Dacha, 3, Phone.NUMBER]"));
		assertTrue(Engine.calls.contains("AddRelationI[300, 1, Anna, Relation.NAME]"));
		assertTrue(Engine.calls.contains("AddRelationS[300, null, Boris, Relation.NAME]"));
		assertTrue(Engine.calls.contains("AddIMI[300, 2, null, ivan, Im.DATA]"));
	}

	@Test
	public void updateReachesARawContactJoinedIntoAnotherContact() {
		record(100, "FirstName", "Ivan");
		long first = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		long second = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		// Setting CONTACT_ID moves the second raw contact into the first contact. An update and a
		// read by the second id must still reach its own rows.
		android.content.ContentValues joined = new android.content.ContentValues();
		joined.put(ContactsContract.RawContacts.CONTACT_ID, first);
		App.sActivity.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, joined, "_id=?",
				new String[] {String.valueOf(second)});

		record(100, "FirstName", "Olga");
		ContactManagerImpl.updateContact(100, second);
		ContactManagerImpl.getContactData(300, second);
		assertTrue(Engine.calls.contains("SetFirstName[300, Olga, StructuredName.GIVEN_NAME]"));
	}

	@Test
	public void dataRowsThatCannotBeWrittenAreReported() {
		record(100, "FirstName", "Ivan");
		long id = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		// With data inserts failing, addContact must throw IllegalStateException, and the count
		// staying at 1 shows that no contact without data was left behind. updateContact must
		// throw for the same reason.
		provider.failDataInserts = true;
		try {
			ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
			fail("a contact without its data rows was added");
		} catch (IllegalStateException expected) {
		}
		assertEquals(1, ContactManagerImpl.getContactsCount());
		try {
			ContactManagerImpl.updateContact(100, id);
			fail("an update that wrote no data rows succeeded");
		} catch (IllegalStateException expected) {
		}
	}
}
