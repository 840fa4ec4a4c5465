package engine;

import android.location.Address;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for ContactManagerImpl's natives. The getters answer from the contact record a run or test put into
 * Engine.data for the handle (or element id): a Map from the getter's name without "Get" (FirstName, PhoneNumbers,
 * ElementValue, ElementTypeInteger, isElementStringType, ...) to its value; a missing value is null, an empty list,
 * Long.MIN_VALUE ("no date"), -1 (no special phone type) or 0. The setters and adders are recorded in Engine.calls.
 */
@Implements(className = "com.app.mobile.ContactManagerImpl")
public class ShadowContactManagerImpl {
	private static Object field(long handle, String name) {
		Map<?, ?> record = (Map<?, ?>) Engine.data.get(handle);
		return record == null ? null : record.get(name);
	}

	@Implementation
	protected static void InsertAccountToArray(long handle, int i, String accName, String accType) {
		Engine.record("InsertAccountToArray", handle, i, accName, accType);
	}

	@Implementation
	protected static void SetContactAccount(long handle, String accName, String accType) {
		Engine.record("SetContactAccount", handle, accName, accType);
	}

	@Implementation
	protected static void SetAccountData(long handle, String accName, String accType) {
		Engine.record("SetAccountData", handle, accName, accType);
	}

	@Implementation
	protected static void SetFirstName(long handle, String name, String str) {
		Engine.record("SetFirstName", handle, name, str);
	}

	@Implementation
	protected static void SetMiddleName(long handle, String name, String str) {
		Engine.record("SetMiddleName", handle, name, str);
	}

	@Implementation
	protected static void SetLastName(long handle, String name, String str) {
		Engine.record("SetLastName", handle, name, str);
	}

	@Implementation
	protected static void SetPhoneticFirstName(long handle, String name, String str) {
		Engine.record("SetPhoneticFirstName", handle, name, str);
	}

	@Implementation
	protected static void SetPhoneticMiddleName(long handle, String name, String str) {
		Engine.record("SetPhoneticMiddleName", handle, name, str);
	}

	@Implementation
	protected static void SetPhoneticLastName(long handle, String name, String str) {
		Engine.record("SetPhoneticLastName", handle, name, str);
	}

	@Implementation
	protected static void SetSuffix(long handle, String name, String str) {
		Engine.record("SetSuffix", handle, name, str);
	}

	@Implementation
	protected static void SetPrefix(long handle, String name, String str) {
		Engine.record("SetPrefix", handle, name, str);
	}

	@Implementation
	protected static String GetFirstName(long handle) {
		Object v = field(handle, "FirstName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetMiddleName(long handle) {
		Object v = field(handle, "MiddleName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetLastName(long handle) {
		Object v = field(handle, "LastName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetPhoneticFirstName(long handle) {
		Object v = field(handle, "PhoneticFirstName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetPhoneticMiddleName(long handle) {
		Object v = field(handle, "PhoneticMiddleName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetPhoneticLastName(long handle) {
		Object v = field(handle, "PhoneticLastName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetSuffix(long handle) {
		Object v = field(handle, "Suffix");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetPrefix(long handle) {
		Object v = field(handle, "Prefix");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static void SetOrganization(long handle, String name, String str) {
		Engine.record("SetOrganization", handle, name, str);
	}

	@Implementation
	protected static void SetDepartment(long handle, String name, String str) {
		Engine.record("SetDepartment", handle, name, str);
	}

	@Implementation
	protected static void SetJobTitle(long handle, String name, String str) {
		Engine.record("SetJobTitle", handle, name, str);
	}

	@Implementation
	protected static void SetNote(long handle, String name, String str) {
		Engine.record("SetNote", handle, name, str);
	}

	@Implementation
	protected static void SetNickName(long handle, String name, String str) {
		Engine.record("SetNickName", handle, name, str);
	}

	@Implementation
	protected static void SetPhoto(long handle, byte[] photo, String str) {
		Engine.record("SetPhoto", handle, photo, str);
	}

	@Implementation
	protected static void SetBirthday(long handle, long time, String str) {
		Engine.record("SetBirthday", handle, time, str);
	}

	@Implementation
	protected static String GetOrganization(long handle) {
		Object v = field(handle, "Organization");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetDepartment(long handle) {
		Object v = field(handle, "Department");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetJobTitle(long handle) {
		Object v = field(handle, "JobTitle");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetNote(long handle) {
		Object v = field(handle, "Note");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetNickName(long handle) {
		Object v = field(handle, "NickName");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static byte[] GetPhoto(long handle) {
		Object v = field(handle, "Photo");
		return v == null ? null : (byte[]) v;
	}

	@Implementation
	protected static long GetBirthday(long handle) {
		Object v = field(handle, "Birthday");
		return v == null ? Long.MIN_VALUE : (Long) v;
	}

	@Implementation
	protected static long[] GetEmails(long handle) {
		Object v = field(handle, "Emails");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static String GetElementValue(long element) {
		Object v = field(element, "ElementValue");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static boolean isElementStringType(long element) {
		Object v = field(element, "isElementStringType");
		return v == null ? false : (Boolean) v;
	}

	@Implementation
	protected static int GetElementTypeInteger(long element) {
		Object v = field(element, "ElementTypeInteger");
		return v == null ? 0 : (Integer) v;
	}

	@Implementation
	protected static String GetElementTypeString(long element) {
		Object v = field(element, "ElementTypeString");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static int GetElementTypeSpec(long element) {
		Object v = field(element, "ElementTypeSpec");
		return v == null ? -1 : (Integer) v;
	}

	@Implementation
	protected static void AddEmailS(long handle, String label, String email, String str) {
		Engine.record("AddEmailS", handle, label, email, str);
	}

	@Implementation
	protected static void AddEmailI(long handle, int id, String email, String str) {
		Engine.record("AddEmailI", handle, id, email, str);
	}

	@Implementation
	protected static long[] GetPhoneNumbers(long handle) {
		Object v = field(handle, "PhoneNumbers");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static void AddPhoneNumberS(long handle, String label, String phone, String str) {
		Engine.record("AddPhoneNumberS", handle, label, phone, str);
	}

	@Implementation
	protected static void AddPhoneNumberI(long handle, int id, String phone, String str) {
		Engine.record("AddPhoneNumberI", handle, id, phone, str);
	}

	@Implementation
	protected static void AddPhoneNumberSpec(long handle, int id, String phone, String str, int spec) {
		Engine.record("AddPhoneNumberSpec", handle, id, phone, str, spec);
	}

	@Implementation
	protected static long[] GetEvents(long handle) {
		Object v = field(handle, "Events");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static void AddEvent(long handle, String label, long time, String str) {
		Engine.record("AddEvent", handle, label, time, str);
	}

	@Implementation
	protected static long GetEventElementValue(long element) {
		Object v = field(element, "EventElementValue");
		return v == null ? Long.MIN_VALUE : (Long) v;
	}

	@Implementation
	protected static long[] GetURLs(long handle) {
		Object v = field(handle, "URLs");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static void AddURLI(long handle, int id, String str1, String str2) {
		Engine.record("AddURLI", handle, id, str1, str2);
	}

	@Implementation
	protected static void AddURLS(long handle, String label, String str1, String str2) {
		Engine.record("AddURLS", handle, label, str1, str2);
	}

	@Implementation
	protected static long[] GetRelations(long handle) {
		Object v = field(handle, "Relations");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static void AddRelationI(long handle, int id, String str1, String str2) {
		Engine.record("AddRelationI", handle, id, str1, str2);
	}

	@Implementation
	protected static void AddRelationS(long handle, String label, String str1, String str2) {
		Engine.record("AddRelationS", handle, label, str1, str2);
	}

	@Implementation
	protected static long[] GetAddresses(long handle) {
		Object v = field(handle, "Addresses");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static Address GetAddressElementValue(long element) {
		Object v = field(element, "AddressElementValue");
		return v == null ? null : (Address) v;
	}

	@Implementation
	protected static void AddAddressS(long handle, String label, Address address, String str) {
		Engine.record("AddAddressS", handle, label, address, str);
	}

	@Implementation
	protected static void AddAddressI(long handle, int id, Address address, String str) {
		Engine.record("AddAddressI", handle, id, address, str);
	}

	@Implementation
	protected static long[] GetIMs(long handle) {
		Object v = field(handle, "IMs");
		return v == null ? new long[0] : (long[]) v;
	}

	@Implementation
	protected static boolean isImElementStringType(long element) {
		Object v = field(element, "isImElementStringType");
		return v == null ? false : (Boolean) v;
	}

	@Implementation
	protected static int GetImElementTypeInteger(long element) {
		Object v = field(element, "ImElementTypeInteger");
		return v == null ? 0 : (Integer) v;
	}

	@Implementation
	protected static String GetImElementTypeString(long element) {
		Object v = field(element, "ImElementTypeString");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetImElementImType(long element) {
		Object v = field(element, "ImElementImType");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static String GetImElementId(long element) {
		Object v = field(element, "ImElementId");
		return v == null ? null : (String) v;
	}

	@Implementation
	protected static void AddIMS(long handle, String label, String protocol, String id, String str) {
		Engine.record("AddIMS", handle, label, protocol, id, str);
	}

	@Implementation
	protected static void AddIMI(long handle, int pid, String protocol, String id, String str) {
		Engine.record("AddIMI", handle, pid, protocol, id, str);
	}
}
