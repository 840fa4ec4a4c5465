/*
 * Copies contact records between native code, which addresses them through a long handle, and the
 * Android contacts provider. To write a record, addContact creates a raw contact, and
 * insertContactData pulls each field and list element through the native getters and turns them
 * into Data rows inside one batch. updateContact deletes the row kinds this class manages and then
 * re-inserts them from the record. To read a record, getContactData queries those same twelve row
 * kinds, picks a branch for each row through mimeKinds, and hands the values back through the
 * native setters. The static type tables work in both directions: a native type number indexes
 * them on write, and findTypeIndex searches them to recover that number on read. Every provider
 * call goes through one ContentResolver, which is cached on first use, so App.sActivity must be
 * set before that first call.
 */
package com.app.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * All members are static and share only the cached resolver and the tables built at class load, so
 * no instance is ever needed.
 */
class ContactManagerImpl {

    /**
     * Stays null until the first getContentResolver call and is never reset after that, so later
     * calls keep the first resolver.
     */
    public static ContentResolver resolver = null;
    /**
     * getFieldName indexes this array from 0 to 23. Several kinds keep their main value in the
     * same generic column, which is why "data1" appears many times.
     */
    public static final String[] columnNames = {"data2", "data5", "data3", "data7", "data8", "data9",
        "data1", "data4", "data6", "data1", "data5", "data4", "data1", "data1",
        "data1", "data1", "data1", "data1", "data1", "data1", "data1",
        "account_type", "account_name", "data15"};

    /**
     * The index is the phone type number the native side reports, and the value is the provider
     * type written for it. Slots 0 and 5 hold 0, so those numbers are told apart only by the
     * labels "TypeUndefined" and "IPhone". For example, native type 4 is written as
     * Phone.TYPE_MOBILE, and findTypeIndex turns TYPE_MOBILE back into 4 on read.
     */
    public static final int[] phoneTypes = new int[] {
        0,
        Phone.TYPE_WORK,
        Phone.TYPE_HOME,
        Phone.TYPE_OTHER,
        Phone.TYPE_MOBILE,
        0,            //IPhone
        Phone.TYPE_MAIN,
        Phone.TYPE_FAX_HOME,
        Phone.TYPE_FAX_WORK,
        Phone.TYPE_OTHER_FAX,
        Phone.TYPE_WORK_MOBILE
    };
    /**
     * Slot 0 is the placeholder for an undefined type, so native email type 2 is written as
     * Email.TYPE_HOME and read back as index 2.
     */
    public static final int[] emailTypes = new int[] {
        0,
        Email.TYPE_WORK,
        Email.TYPE_HOME,
        Email.TYPE_MOBILE,
        Email.TYPE_OTHER
    };
    /**
     * Postal addresses use the same index-to-provider-type layout, and findTypeIndex skips slot 0
     * when it searches.
     */
    public static final int[] postalTypes = new int[] {
        0,
        StructuredPostal.TYPE_WORK,
        StructuredPostal.TYPE_HOME,
        StructuredPostal.TYPE_OTHER
    };
    /**
     * Indexes native IM type numbers. These are separate from the protocol indexes in imProtocols.
     */
    public static final int[] imTypes = new int[] {
        0,
        Im.TYPE_WORK,
        Im.TYPE_HOME,
        Im.TYPE_OTHER
    };
    /**
     * URL types use slots 1 to 7. Any native number outside the table is written as type 0 by
     * valueAt.
     */
    public static final int[] urlTypes = new int[] {
        0,
        Website.TYPE_WORK,
        Website.TYPE_HOME,
        Website.TYPE_HOMEPAGE,
        Website.TYPE_OTHER,
        Website.TYPE_BLOG,
        Website.TYPE_PROFILE,
        Website.TYPE_FTP
    };

    /**
     * Slots 1 to 13 hold the relation types. The read path uses index 14 for a type-0 row labelled
     * "Other" or "Другой". On write, valueAt(relationTypes, 14) returns 0, which again produces
     * that labelled type-0 row, so the pair survives a round trip.
     */
    public static final int[] relationTypes = new int[] {
        0,
        Relation.TYPE_MOTHER,
        Relation.TYPE_FATHER,
        Relation.TYPE_PARENT,
        Relation.TYPE_SISTER,
        Relation.TYPE_BROTHER,
        Relation.TYPE_CHILD,
        Relation.TYPE_FRIEND,
        Relation.TYPE_SPOUSE,
        Relation.TYPE_PARTNER,
        Relation.TYPE_MANAGER,
        Relation.TYPE_ASSISTANT,
        Relation.TYPE_DOMESTIC_PARTNER,
        Relation.TYPE_RELATIVE
    };
    /**
     * The position of each name matches the provider's predefined IM protocol codes, 0 for AIM up
     * to 8 for NetMeeting. insertContactData stores the position as the PROTOCOL string, and
     * getContactData uses that number to index back into this array.
     */
    public static final String[] imProtocols = { "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING" };
    /**
     * Index 1 is written for dated events and index 3 for year-less ones. On read the patterns are
     * tried in this order, so the variants with a time of day come first, before a date-only
     * pattern can parse the leading date and drop the time.
     */
    public static final String[] datePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "--MM-dd HH:mm:ss", "--MM-dd" };
    /**
     * Position plus one is the provider event type, so "Anniversary" gives 1 (TYPE_ANNIVERSARY)
     * and "Other" gives 2 (TYPE_OTHER). Events are matched and written by these names.
     */
    public static final String[] eventTypes = { "Anniversary", "Other" };
    /**
     * These are the same two names used when the default locale's language is "ru". Both arrays
     * must keep the same order so that position plus one stays the same type code.
     */
    public static final String[] eventTypesRu = { "Юбилей", "Другой" };

    /**
     * Maps each Data MIME type to the case number of the switch in getContactData. The codes 0 to
     * 11 must match those cases exactly.
     */
    public static final HashMap<String, CodeHolder> mimeKinds = new HashMap<String, CodeHolder>();

    static
    {
        // The code values are arbitrary but unique, and CodeHolder.code is the only part the
        // switch reads.
        mimeKinds.put(Website.CONTENT_ITEM_TYPE, new CodeHolder(0));
        mimeKinds.put(Event.CONTENT_ITEM_TYPE, new CodeHolder(1));
        mimeKinds.put(Relation.CONTENT_ITEM_TYPE, new CodeHolder(2));
        mimeKinds.put(StructuredName.CONTENT_ITEM_TYPE, new CodeHolder(3));
        mimeKinds.put(Nickname.CONTENT_ITEM_TYPE, new CodeHolder(4));
        mimeKinds.put(Organization.CONTENT_ITEM_TYPE, new CodeHolder(5));
        mimeKinds.put(Note.CONTENT_ITEM_TYPE, new CodeHolder(6));
        mimeKinds.put(Photo.CONTENT_ITEM_TYPE, new CodeHolder(7));
        mimeKinds.put(Phone.CONTENT_ITEM_TYPE, new CodeHolder(8));
        mimeKinds.put(Email.CONTENT_ITEM_TYPE, new CodeHolder(9));
        mimeKinds.put(StructuredPostal.CONTENT_ITEM_TYPE, new CodeHolder(10));
        mimeKinds.put(Im.CONTENT_ITEM_TYPE, new CodeHolder(11));
    }

    /**
     * The resolver comes from App.sActivity on the first call, which must therefore be non-null at
     * that point, and is reused afterwards.
     */
    public static ContentResolver getContentResolver()
    {
        if (resolver == null)
            resolver = App.sActivity.getContentResolver();
        return resolver;
    }

    /**
     * A bounds-checked table lookup in which a negative or too-large index gives 0, the same value
     * as an undefined slot. For example, valueAt(emailTypes, 7) returns 0.
     */
    public static int valueAt(int[] a, int i)
    {
        if (i < 0 || i >= a.length)
            return 0;
        return a[i];
    }

    /**
     * Appends key only if no equal string is already present, using a linear scan, so the list
     * keeps first-seen order with no duplicates.
     */
    public static void addUnique(String key, ArrayList<String> list)
    {
        for (int i = 0, n = list.size(); i < n; ++i)
        {
            String k = list.get(i);
            if (k.equals(key))
                return;
        }
        list.add(key);
    }

    /**
     * Holds the union of every column that the kinds read by getContactData need, with the MIME
     * type column first. It is filled once by the static block below, which runs after mimeKinds
     * has been built.
     */
    public static String[] projection;
    static {
        // Many kind constants name the same generic column; Phone.NUMBER, Email.DATA and Im.DATA
        // are all "data1". Because of this, addUnique keeps each column name in the projection
        // only once.
        ArrayList<String> list = new ArrayList<String>();
        addUnique(ContactsContract.Data.MIMETYPE, list);

        addUnique(StructuredName.GIVEN_NAME, list);
        addUnique(StructuredName.MIDDLE_NAME, list);
        addUnique(StructuredName.FAMILY_NAME, list);
        addUnique(StructuredName.PHONETIC_GIVEN_NAME, list);
        addUnique(StructuredName.PHONETIC_MIDDLE_NAME, list);
        addUnique(StructuredName.PHONETIC_FAMILY_NAME, list);
        addUnique(StructuredName.SUFFIX, list);
        addUnique(StructuredName.PREFIX, list);

        addUnique(Nickname.NAME, list);

        addUnique(Organization.COMPANY, list);
        addUnique(Organization.DEPARTMENT, list);
        addUnique(Organization.TITLE, list);

        addUnique(Note.NOTE, list);
        addUnique(Photo.PHOTO, list);

        addUnique(Phone.LABEL, list);
        addUnique(Phone.TYPE, list);
        addUnique(Phone.NUMBER, list);

        addUnique(Email.LABEL, list);
        addUnique(Email.TYPE, list);
        addUnique(Email.DATA, list);

        addUnique(StructuredPostal.CITY, list);
        addUnique(StructuredPostal.REGION, list);
        addUnique(StructuredPostal.POSTCODE, list);
        addUnique(StructuredPostal.COUNTRY, list);
        addUnique(StructuredPostal.STREET, list);
        addUnique(StructuredPostal.LABEL, list);
        addUnique(StructuredPostal.TYPE, list);

        addUnique(Im.LABEL, list);
        addUnique(Im.TYPE, list);
        addUnique(Im.DATA, list);
        addUnique(Im.PROTOCOL, list);

        addUnique(Website.LABEL, list);
        addUnique(Website.TYPE, list);
        addUnique(Website.URL, list);

        addUnique(Event.TYPE, list);
        addUnique(Event.START_DATE, list);
        addUnique(Event.LABEL, list);

        addUnique(Relation.LABEL, list);
        addUnique(Relation.TYPE, list);
        addUnique(Relation.NAME, list);

        // Photo bytes for reading are actually opened by URI in getContactData, so these photo id
        // columns are only carried along in the projection.
        addUnique(Photo.PHOTO_FILE_ID, list);
        addUnique(Contacts.PHOTO_ID, list);

        projection = list.toArray(new String[list.size()]);
    }

    /**
     * Every Data insert starts from the raw contact id. Phone.RAW_CONTACT_ID names the same Data
     * column for all kinds, so callers only add the MIME type and the kind's own values.
     */
    public static Builder newDataInsert(long id)
    {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Phone.RAW_CONTACT_ID, id);
    }

    /**
     * Builds one batch of inserts from the native record for raw contact contactId and applies it
     * in a single applyBatch call. Name, organization, nickname and note rows are always added,
     * even when their values are null. Photo and birthday rows are added only when present. A
     * batch failure writes no rows and is thrown on as an IllegalStateException.
     */
    public static void insertContactData(long contactHandle, long contactId)
    {
        // The batch applies its operations in list order, so the rows are written in the order the
        // blocks below add them.
        ArrayList<ContentProviderOperation> items = new ArrayList<ContentProviderOperation>();
        {
            // Every name field is set even when a getter returns null, so the name row always
            // exists, possibly with null columns.
            items.add(newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, GetFirstName(contactHandle))
                    .withValue(StructuredName.MIDDLE_NAME, GetMiddleName(contactHandle))
                    .withValue(StructuredName.FAMILY_NAME, GetLastName(contactHandle))
                    .withValue(StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(contactHandle))
                    .withValue(StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(contactHandle))
                    .withValue(StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(contactHandle))
                    .withValue(StructuredName.SUFFIX, GetSuffix(contactHandle))
                    .withValue(StructuredName.PREFIX, GetPrefix(contactHandle))
                    .build());
        }
        {
            items.add(newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, GetOrganization(contactHandle))
                    .withValue(Organization.DEPARTMENT, GetDepartment(contactHandle))
                    .withValue(Organization.TITLE, GetJobTitle(contactHandle))
                    .build());
        }
        {
            items.add(newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, GetNickName(contactHandle))
                    .build());
        }
        {
            items.add(newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, GetNote(contactHandle))
                    .build());
        }
        {
            // A null from the native side means the record has no photo, and then no photo row is
            // written.
            byte[] photo = GetPhoto(contactHandle);
            if (photo != null)
            {
                items.add(newDataInsert(contactId)
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, photo)
                        .build());
            }
        }
        {
            // Long.MIN_VALUE is the native value for "no birthday"; any other value is taken as
            // epoch milliseconds.
            long value = GetBirthday(contactHandle);
            if (value != Long.MIN_VALUE)
            {
                Date d = new Date(value);
                // A year of 1600 marks a birthday stored without a year and selects "--MM-dd". For
                // example, March 5 of 1600 is written as "--03-05".
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // This formatter first holds a time-only pattern for a check in UTC and is then
                // reused as the date formatter for the row.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat(" HH:mm:ss");
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String pattern;
                if (c.get(Calendar.YEAR) == 1600)
                    pattern = datePatterns[3];
                else
                    pattern = datePatterns[1];
                if (dateTimeFormat.format(c.getTime()).equalsIgnoreCase("00:00:00"))
                    pattern += dateTimeFormat.toPattern();
                // applyPattern replaces the time-only pattern, so d is formatted in UTC with the
                // chosen date pattern. For example, midnight UTC on 14 July 1990 gives
                // "1990-07-14", stored with type TYPE_BIRTHDAY.
                dateTimeFormat.applyPattern(pattern);
                items.add(newDataInsert(contactId)
                        .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                        .withValue(Event.START_DATE, dateTimeFormat.format(d))
                        .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                        .build());
            }
        }
        {
            // These labels must match the strings that findTypeIndex compares against, or type-0
            // phone rows will not map back to native types 5 and 0.
            final String IPhone = "IPhone";
            final String TypeUndefined = "TypeUndefined";
            for (long element: GetPhoneNumbers(contactHandle))
            {
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, GetElementValue(element));
                // A type given as a string becomes TYPE_CUSTOM with that string as the label, and
                // on read it reaches addPhoneNumberByLabel through the type-0 or label path.
                boolean stringType = isElementStringType(element);
                if (stringType)
                {
                    builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
                    builder.withValue(Phone.LABEL, GetElementTypeString(element));
                }
                else
                {
                    // A special type of -1 means none. Otherwise it replaces the table value only
                    // when that value is TYPE_OTHER. For example, native type 3 with special type
                    // 6 (TYPE_PAGER) is written as 6, and on read findTypeIndex returns -111,
                    // which is turned back into index 3 with spec 6.
                    int specialType = GetElementTypeSpec(element);
                    int type = GetElementTypeInteger(element);
                    int aType = valueAt(phoneTypes, type);
                    if (specialType != -1 && aType == Phone.TYPE_OTHER)
                        aType = specialType;
                    builder.withValue(Phone.TYPE, aType);
                    // Slots 5 and 0 both map to type 0, so the label is the only thing that tells
                    // them apart on read.
                    if (type == 5)
                        builder.withValue(Phone.LABEL, IPhone);
                    else if (type == 0)
                        builder.withValue(Phone.LABEL, TypeUndefined);
                }
                items.add(builder.build());
            }
        }
        {
            for (long element: GetEmails(contactHandle))
            {
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, GetElementValue(element));
                // The same split applies as for phones: a string type gives TYPE_CUSTOM plus a
                // label, and a numeric type goes through emailTypes.
                if (isElementStringType(element))
                {
                    builder.withValue(Email.TYPE, Email.TYPE_CUSTOM);
                    builder.withValue(Email.LABEL, GetElementTypeString(element));
                }
                else
                {
                    int type = GetElementTypeInteger(element);
                    builder.withValue(Email.TYPE, valueAt(emailTypes, type));
                    // The "TypeUndefined" label makes findTypeIndex return index 0 for this type-0
                    // row when it is read back.
                    if (type == 0)
                    {
                        final String TypeUndefined = "TypeUndefined";
                        builder.withValue(Email.LABEL, TypeUndefined);
                    }
                }
                items.add(builder.build());
            }
        }
        {
            for (long element: GetAddresses(contactHandle))
            {
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                // Only locality, admin area, postal code, country name and thoroughfare are copied
                // into the row. Other Address fields are not stored.
                Address address = GetAddressElementValue(element);
                builder.withValue(StructuredPostal.CITY, address.getLocality())
                    .withValue(StructuredPostal.REGION, address.getAdminArea())
                    .withValue(StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(StructuredPostal.COUNTRY, address.getCountryName())
                    .withValue(StructuredPostal.STREET, address.getThoroughfare());
                if (isElementStringType(element))
                {
                    builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
                    builder.withValue(StructuredPostal.LABEL, GetElementTypeString(element));
                }
                else
                {
                    int type = GetElementTypeInteger(element);
                    builder.withValue(StructuredPostal.TYPE, valueAt(postalTypes, type));
                    if (type == 0)
                    {
                        final String TypeUndefined = "TypeUndefined";
                        builder.withValue(StructuredPostal.LABEL, TypeUndefined);
                    }
                }
                items.add(builder.build());
            }
        }
        {
            for (long element: GetIMs(contactHandle))
            {
                // The protocol name is matched case-insensitively against imProtocols. The index
                // found, or -1 if there is no match, is stored as a decimal string in PROTOCOL.
                String protocolStr = GetImElementImType(element);
                int code = -1;
                for (int i = 0, n = imProtocols.length; i < n; ++i)
                {
                    String s = imProtocols[i];
                    if (s.equalsIgnoreCase(protocolStr))
                    {
                        code = i;
                        break;
                    }
                }
                // For example, "skype" gives code 3 and PROTOCOL "3". A name not in the list gives
                // "-1", which is the provider's custom-protocol code, and the name itself goes
                // into CUSTOM_PROTOCOL.
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.DATA, GetImElementId(element))
                    .withValue(Im.PROTOCOL, String.valueOf(code));
                if (code == -1)
                {
                    builder.withValue(Im.CUSTOM_PROTOCOL, protocolStr);
                }
                // IM elements have their own type getters, but the type handling otherwise matches
                // the other list kinds, with imTypes as the table.
                if (isImElementStringType(element))
                {
                    builder.withValue(Im.TYPE, Im.TYPE_CUSTOM);
                    builder.withValue(Im.LABEL, GetImElementTypeString(element));
                }
                else
                {
                    int type = GetImElementTypeInteger(element);
                    builder.withValue(Im.TYPE, valueAt(imTypes, type));
                    if (type == 0)
                    {
                        final String TypeUndefined = "TypeUndefined";
                        builder.withValue(Im.LABEL, TypeUndefined);
                    }
                }
                items.add(builder.build());
            }
        }
        {
            for (long element: GetURLs(contactHandle))
            {
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                    .withValue(Website.URL, GetElementValue(element));
                if (isElementStringType(element))
                {
                    builder.withValue(Website.TYPE, Website.TYPE_CUSTOM);
                    builder.withValue(Website.LABEL, GetElementTypeString(element));
                }
                else
                {
                    int type = GetElementTypeInteger(element);
                    builder.withValue(Website.TYPE, valueAt(urlTypes, type));
                    if (type == 0)
                    {
                        final String TypeUndefined = "TypeUndefined";
                        builder.withValue(Website.LABEL, TypeUndefined);
                    }
                }
                items.add(builder.build());
            }
        }

        {
            for (long element: GetRelations(contactHandle))
            {
                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
                    .withValue(Relation.NAME, GetElementValue(element));
                if (isElementStringType(element))
                {
                    builder.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
                    builder.withValue(Relation.LABEL, GetElementTypeString(element));
                }
                else
                {
                    // Index 0 and any index outside the table both give type 0 from valueAt. Such
                    // rows are labelled with the localized "Other" word so that the read path can
                    // map them to index 14.
                    int specType = GetElementTypeInteger(element);
                    int type = valueAt(relationTypes, specType);
                    if (type != 0)
                        builder.withValue(Relation.TYPE, type);
                    else
                    {
                        builder.withValue(Relation.TYPE, 0);
                        // Only the language code is compared, so any "ru" locale, whatever its
                        // country, writes "Другой", and every other language writes "Other".
                        String locale = java.util.Locale.getDefault().getLanguage();
                        String TypeUndefined;
                        if (locale.equalsIgnoreCase("ru"))
                            TypeUndefined = "Другой";
                        else
                            TypeUndefined = "Other";
                        builder.withValue(Relation.LABEL, TypeUndefined);
                    }
                }
                items.add(builder.build());
            }
        }

        {
            for (long element: GetEvents(contactHandle))
            {
                // Long.MIN_VALUE marks an event without a date, and such an element produces no
                // row.
                long date = GetEventElementValue(element);
                if (date == Long.MIN_VALUE)
                    continue;
                Date d = new Date(date);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // A date of January 1 of year 1 at midnight, as read in the default time zone, is
                // treated as empty and skipped.
                if (c.get(Calendar.YEAR) == 1 && c.get(Calendar.MONTH) == 0 &&
                    c.get(Calendar.DATE) == 1 && c.get(Calendar.HOUR) == 0 &&
                    c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0)
                    continue;
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat(" HH:mm:ss");
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String pattern;
                // Unlike the birthday block, which checks for year 1600 exactly, any year up to
                // 1600 here is written as year-less "--MM-dd".
                if (c.get(Calendar.YEAR) <= 1600)
                    pattern = datePatterns[3];
                else
                    pattern = datePatterns[1];
                if (dateTimeFormat.format(c.getTime()).equalsIgnoreCase("00:00:00"))
                    pattern += dateTimeFormat.toPattern();
                dateTimeFormat.applyPattern(pattern);

                Builder builder = newDataInsert(contactId)
                    .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, dateTimeFormat.format(d));

                // The type string is matched against the localized names. A match stores position
                // plus one as the event type. For example, with language "ru", the value "Юбилей"
                // gives type 1. Without a match, type 0 is stored and the raw string goes into the
                // label.
                String value = GetElementTypeString(element);
                String locale = java.util.Locale.getDefault().getLanguage();
                int type = 0;
                String[] types;
                if (locale.equalsIgnoreCase("ru"))
                    types = eventTypesRu;
                else
                    types = eventTypes;
                for (int i = 0, n = types.length; i < n; i++)
                {
                    if (types[i].equalsIgnoreCase(value))
                    {
                        type = i + 1;
                        break;
                    }
                }

                builder.withValue(Event.TYPE, type);
                if (type == 0)
                    builder.withValue(Event.LABEL, value);
                items.add(builder.build());
            }
        }

        try
        {
            // Rows from this batch are either all written or none are written. A failure is
            // passed on to the caller.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, items);
        }
        catch (Exception e)
        {
            // Any failure from applyBatch, checked or not, reaches callers as this unchecked
            // exception with the original as its cause. addContact relies on catching it.
            throw new IllegalStateException("Contact data not written", e);
        }

    }

    /**
     * Turns a provider type back into a table index. Type 0 is resolved by label only: "IPhone"
     * gives 5 for phones, "TypeUndefined" gives 0, and anything else gives -1, meaning "use the
     * label". Other types are searched from slot 1, because slot 0 holds the placeholder 0. For
     * example, Email TYPE_MOBILE with emailTypes returns 3.
     */
    public static int findTypeIndex(int type, String label, int[] types)
    {
        if (type == 0)
        {
            if (types == phoneTypes)
            {
                final String IPhone = "IPhone";
                if (IPhone.equals(label))
                    return 5;
            }
            final String TypeUndefined = "TypeUndefined";
            if (TypeUndefined.equals(label))
                return 0;
            return -1;
        }

        int i = 1;
        for (int n = types.length; i < n; ++i)
        {
            if (type == types[i])
               return i;
        }
        // -111 means a nonzero provider type that the table lacks. The phone branch re-maps it
        // through TYPE_OTHER, relations treat it like -1, and the email, postal, IM and URL
        // branches pass it on unchanged to their ByType calls.
        return -111; //custom type
    }

    /**
     * Gathers (name, type) pairs from every raw contact row, then from every device account, then
     * adds the fixed local pair. It removes repeats and hands each remaining pair to the native
     * side with its position.
     */
    public static void getContactAccounts(long contactHandle)
    {
        ArrayList<StringPair> accounts = new ArrayList<StringPair>();
        // There is one row per raw contact, so the same account usually appears many times here
        // before duplicates are removed.
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"account_name", "account_type"}, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                    String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                    accounts.add(new StringPair(accountName, accountType));
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        Account[] googleAccounts = AccountManager.get(App.sActivity).getAccounts();
        for (Account a: googleAccounts)
            accounts.add(new StringPair(a.name, a.type));
        // These two strings are the same pair that getLocalContactAccount sets, so the local
        // account is always offered.
        accounts.add(new StringPair("localNameAccount", "localTypeAccount"));
        //delete copy accounts
        ArrayList<StringPair> refinedAccounts = new ArrayList<StringPair>();
        // List.contains compares with StringPair.equals, and the first occurrence of each pair
        // keeps its place.
        for (StringPair pair: accounts)
        {
            if (!refinedAccounts.contains(pair))
                refinedAccounts.add(pair);
        }
        for (int i = 0, n = refinedAccounts.size(); i < n; ++i)
        {
            StringPair p = refinedAccounts.get(i);
            // The positions passed run from 0 to n-1 in the refined order, so indexes on the
            // native side follow the order in which the pairs were collected.
            InsertAccountToArray(contactHandle, i, p.first, p.second);
        }
    }

    /**
     * Creates a raw contact under the given account, fills its Data rows from the native record,
     * and returns the new raw contact id.
     */
    public static long addContact(long contactHandle, String localNameAccount, String localTypeAccount)
    {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, localTypeAccount);
        cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, localNameAccount);
        // With aggregation disabled, the provider does not merge this raw contact into other
        // contacts automatically.
        cv.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        uri = getContentResolver().insert(uri, cv);
        // The new raw contact id is the last path segment of the URI returned by insert.
        long rawContactId = ContentUris.parseId(uri);
        try
        {
            insertContactData(contactHandle, rawContactId);
        }
        catch (IllegalStateException e)
        {
            // No raw contact is left without its data rows.
            deleteContact(rawContactId);
            throw e;
        }
        return rawContactId;
    }

    /**
     * Reports the fixed local account pair to the native side without querying the provider.
     */
    public static void getLocalContactAccount(long contactHandle)
    {
        SetAccountData(contactHandle, "localNameAccount", "localTypeAccount");
    }

    /**
     * Reads the account of a single raw contact by its _ID. If no row matches, SetContactAccount
     * is not called.
     */
    public static void getContactAccount(long contactHandle, long contactId)
    {
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"account_name", "account_type"}, "_id=?", new String[] {String.valueOf(contactId)}, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                SetContactAccount(contactHandle, accountName, accountType);
            }
            cursor.close();
        }
    }

    /**
     * Loads the rows of the twelve managed kinds for raw contact id into the native record for
     * handle. It returns true when at least one such row exists.
     */
    public static boolean getContactData(long handle, long id)
    {
        boolean result = false;
        // The id is bound as a selection argument, while the MIME types are constant strings
        // written directly into the clause. Sorting by MIME type puts rows of the same kind next
        // to each other.
        Cursor cursor = getContentResolver().query(Data.CONTENT_URI, projection, Data.RAW_CONTACT_ID + "=? AND ("
                + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Nickname.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Website.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Relation.CONTENT_ITEM_TYPE + "')",
                new String[] {String.valueOf(id)}, Data.MIMETYPE + " ASC");
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                result = true;
                int mimeTypeIndex = cursor.getColumnIndex(Data.MIMETYPE);
                do
                {
                    String mimeType = cursor.getString(mimeTypeIndex);
                    // Every MIME type in the selection has an entry in mimeKinds, so the null
                    // check only guards against rows of any other kind.
                    CodeHolder holder = mimeKinds.get(mimeType);
                    if (holder != null)
                    {
                        switch (holder.code)
                        {
                        case 0:
                            {
                                // For URL rows, DATA2 is the type, DATA3 the label and DATA1 the
                                // URL, following the Website column layout.
                                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, urlTypes);
                                if (type != -1)
                                {
                                    String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addUrlByType(type, value, handle);
                                }
                                else
                                {
                                    String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addUrlByLabel(handle, label, value);
                                }
                            }
                            break;
                        case 1:
                            {
                                // DATA1 holds the start date string, which may have been written
                                // by this class or by another app in a different format.
                                String dateStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                Date date = null;
                                int i = 0;
                                int n = datePatterns.length;
                                while (i < n)
                                {
                                    String pattern = datePatterns[i++];
                                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat();
                                    dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    try
                                    {
                                        dateTimeFormat.applyPattern(pattern);
                                        date = dateTimeFormat.parse(dateStr);
                                        // A date without a year ("--MM-dd") gets back the year 1600 it was written with.
                                        if (pattern.startsWith("--"))
                                        {
                                            Calendar noYear = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                            noYear.setTime(date);
                                            noYear.set(Calendar.YEAR, 1600);
                                            date = noYear.getTime();
                                        }
                                    }
                                    catch (ParseException ex)
                                    {
                                    }
                                    if (date != null)
                                        break;
                                }
                                // The locale-dependent short format is tried only after all four
                                // fixed patterns have failed to parse the string.
                                if (date == null)
                                {
                                    // Fall back to the locale's short date format
                                    SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
                                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    try
                                    {
                                        date = timeFormat.parse(dateStr);
                                    }
                                    catch (ParseException ex)
                                    {
                                    }
                                }
                                // If no format parses the string, the event row is dropped without
                                // any call to the native side.
                                if (date != null)
                                {
                                    long time = date.getTime();
                                    // DATA2 equal to TYPE_BIRTHDAY sends the time to setBirthday;
                                    // every other type becomes a labelled event.
                                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)) == Event.TYPE_BIRTHDAY)
                                        setBirthday(handle, time);
                                    else
                                    {
                                        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                                        String value;
                                        if (type == Event.TYPE_CUSTOM)
                                            value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                        else
                                        {
                                            String locale = java.util.Locale.getDefault().getLanguage();
                                            String[] types;
                                            if (locale.equalsIgnoreCase("ru"))
                                                types = eventTypesRu;
                                            else
                                                types = eventTypes;
                                            // The event type is turned back into its localized
                                            // name with the inverse of the position-plus-one rule.
                                            // For example, type 1 gives "Anniversary", or "Юбилей"
                                            // in Russian.
                                            value = types[type - 1];
                                        }
                                        addEvent(handle, value, time);
                                    }
                                }
                            }
                            break;
                        case 2:
                            {
                                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, relationTypes);
                                // Relation rows have no undefined-label slot, so -1 and -111 both
                                // fall through to the label check below.
                                if (type == -1 || type == -111)
                                {
                                    if ("Другой".equalsIgnoreCase(label) || "Other".equalsIgnoreCase(label))
                                    {
                                        // The localized "Other" label becomes index 14, the same
                                        // value insertContactData writes back as a type-0 row with
                                        // that label.
                                        type = 14;
                                        String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                        addRelationByType(type, value, handle);
                                    }
                                    else
                                    {
                                        String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                        addRelationByLabel(handle, label, value);
                                    }
                                }
                                else
                                {
                                    String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addRelationByType(type, value, handle);
                                }
                            }
                            break;
                        case 3:
                            {
                                // These DATA columns are the standard StructuredName positions:
                                // DATA2 given name, DATA5 middle name, DATA3 family name, DATA7 to
                                // DATA9 the phonetic names, DATA6 suffix and DATA4 prefix.
                                setFirstName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
                                setMiddleName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5)));
                                setLastName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)));
                                setPhoneticFirstName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7)));
                                setPhoneticMiddleName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)));
                                setPhoneticLastName(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)));
                                setSuffix(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6)));
                                setPrefix(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
                            }
                            break;
                        case 4:
                            setNickname(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
                            break;
                        case 5:
                            {
                                // For Organization rows, DATA1 is the company, DATA5 the
                                // department and DATA4 the job title.
                                setOrganization(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
                                setDepartment(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5)));
                                setJobTitle(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
                            }
                            break;
                        case 6:
                            setNote(handle, cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
                            break;
                        case 7:
                            {
                                // The photo is read as the display photo of the raw contact id. If
                                // opening or reading fails, the result is null, and setPhoto still
                                // receives it.
                                Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id), Contacts.Photo.DISPLAY_PHOTO);

                                byte[] photoBytes = null;
                                FileInputStream fis = null;
                                // The try-with-resources block closes the descriptor itself, and
                                // the finally block closes the stream created from it.
                                try (AssetFileDescriptor afd = App.sActivity.getContentResolver().openAssetFileDescriptor(uri, "r"))
                                {
                                    fis = afd.createInputStream();
                                    // The buffer is sized from the length the descriptor declares
                                    // and is filled by one read call.
                                    byte[] readBytes = new byte[(int) afd.getLength()];
                                    fis.read (readBytes);
                                    photoBytes = readBytes;
                                }
                                catch (IOException e)
                                {
                                }
                                finally
                                {
                                    if (fis != null)
                                    {
                                        try
                                        {
                                            fis.close();
                                        }
                                        catch (IOException e)
                                        {
                                        }
                                    }
                                }
                                setPhoto(handle, photoBytes);
                            }
                            break;
                        case 8:
                            {
                                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                // Phone rows have three outcomes: -1 takes the label path, -111
                                // takes the special-type path, and any other value is a direct
                                // table index.
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, phoneTypes);
                                if (type != -1)
                                {
                                    if (type == -111)
                                    {
                                        // An unknown provider type is filed under the TYPE_OTHER
                                        // index, 3, and the original provider type is passed on as
                                        // spec, which mirrors how insertContactData uses the
                                        // special type.
                                        type = findTypeIndex(Phone.TYPE_OTHER, label, phoneTypes);
                                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                        addPhoneNumberSpec(handle, type, number, cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)));

                                    }
                                    else
                                    {
                                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                        addPhoneNumberByType(type, number, handle);
                                    }
                                }
                                else
                                {
                                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addPhoneNumberByLabel(handle, label, number);
                                }
                            }
                            break;
                        case 9:
                            {

                                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                // Email rows have two paths: -1 takes the label path, and every
                                // other result, including -111, goes to the ByType call.
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, emailTypes);
                                if (type != -1)
                                {
                                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addEmailByType(type, email, handle);
                                }
                                else
                                {
                                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addEmailByLabel(handle, label, email);
                                }
                            }
                            break;
                        case 10:
                            {
                                // The Address is created with a null locale and gets only the five
                                // fields that insertContactData writes: DATA7 city, DATA8 region,
                                // DATA9 postcode, DATA10 country and DATA4 street.
                                Address address = new Address(null);
                                address.setLocality(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7)));
                                address.setAdminArea(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)));
                                address.setPostalCode(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)));
                                address.setCountryName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA10)));
                                address.setThoroughfare(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
                                // StructuredPostal.LABEL is the DATA3 column, the same position
                                // the other kinds read their label from.
                                String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, postalTypes);
                                if (type != -1)
                                {
                                    addPostalAddressByType(handle, type, address);
                                }
                                else
                                {
                                    addPostalAddressByLabel(handle, label, address);
                                }
                            }
                            break;
                        case 11:
                            {
                                // DATA5 holds the index string written by insertContactData, where
                                // -1 means the name is in DATA6 (custom protocol). A row without a
                                // protocol, as other apps may write it, is read as custom too.
                                String protStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                                int protCode = (protStr == null || protStr.isEmpty()) ? -1 : Integer.parseInt(protStr);
                                String protocol;
                                if (protCode == -1)
                                    protocol = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
                                else
                                    protocol = imProtocols[protCode];
                                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                                // The type is resolved the same way as for the other list kinds,
                                // but the protocol name found above is passed along with the data.
                                int type = findTypeIndex(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)), label, imTypes);
                                if (type != -1)
                                {
                                    String data = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addImByType(handle, type, protocol, data);
                                }
                                else
                                {
                                    String data = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                    addImByLabel(handle, label, protocol, data);
                                }
                            }
                            break;
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The result is true once a first matching row exists, even if none of its rows leads to a
        // native call.
        return result;
    }

    /**
     * Counts raw contacts, not aggregated contacts, across all accounts, leaving out rows whose
     * DELETED flag is set. A null cursor gives 0.
     */
    static public int getContactsCount()
    {
        int result = 0;
        Cursor cur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.DELETED + "=\'0\'", null, null);
        if (cur != null)
        {
            result = cur.getCount();
            cur.close();
        }
        return result;
    }

    /**
     * The bound 24 equals columnNames.length, and any out-of-range id falls back to entry 0. For
     * example, getFieldName(21) returns "account_type" and getFieldName(30) returns "data2".
     */
    static public String getFieldName(int id)
    {
        if(id < 0 || id >= 24)
            return columnNames[0];
        return columnNames[id];
    }

    /**
     * Deletes the raw contact whose _ID equals id; the id is bound as a selection argument.
     */
    static public void deleteContact(long id)
    {
        getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?", new String[] {String.valueOf(id)});
    }

    /**
     * The RawContacts query only checks that a row with the given raw contact id exists. Data rows are
     * then removed in one batch and re-inserted from the native record in a second batch. Because
     * these are separate batches, a failed insert leaves the rows deleted.
     */
    static public void updateContact(long contactHandle, long id)
    {
        // Data._ID and RawContacts._ID are both the "_id" column, so this projection only confirms
        // that the raw contact row exists.
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.Data._ID}, ContactsContract.RawContacts._ID + "=?",
                new String[] {String.valueOf(id)}, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                ArrayList<ContentProviderOperation> items = new ArrayList<ContentProviderOperation>();

                // The delete uses the same twelve-kind selection as getContactData, so rows of any
                // other MIME type on this raw contact are left in place.
                items.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND ("
                            + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Nickname.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Website.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + "' OR "
                            + Data.MIMETYPE + "='" + Relation.CONTENT_ITEM_TYPE + "')", new String[] {String.valueOf(id)}).build());

                // An exception from the delete batch is caught here, and the insert below still
                // runs.
                try
                {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, items);
                }
                catch (Exception e)
                {
                }
                // The cursor is closed before the insert, and an IllegalStateException from
                // insertContactData passes through to the caller.
                cursor.close();

                insertContactData(contactHandle, id);
            }
            else
                cursor.close();
        }
    }

    /**
     * Runs the caller's raw selection against the Data table without arguments and returns the
     * distinct raw contact ids, minus those matched by exclude. Any exception returns null instead
     * of an array.
     */
    static public long[] doFindQuery(String selection, String exclude)
    {
        try
        {
            ArrayList<Long> findedContacts = new ArrayList<Long>();
            Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.RAW_CONTACT_ID}, selection, null, null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    int realId = cursor.getColumnIndex(Phone.RAW_CONTACT_ID);
                    do
                    {
                        long tmpId = cursor.getLong(realId);
                        // contains is a linear scan, which keeps the ids unique and in first-seen
                        // order at quadratic cost over the rows.
                        if (!findedContacts.contains(tmpId))
                            findedContacts.add(tmpId);
                    }
                    while(cursor.moveToNext());
                }
                cursor.close();
            }
            // A null or empty exclude skips the second query entirely.
            if (exclude != null && !exclude.isEmpty())
            {
                Cursor excludeCursor = getContentResolver().query(Data.CONTENT_URI, new String[] {Phone.RAW_CONTACT_ID}, exclude, null, null);
                if (excludeCursor != null)
                {
                    if(excludeCursor.moveToFirst())
                    {
                        int realId = excludeCursor.getColumnIndex(Phone.RAW_CONTACT_ID);
                        do
                        {
                            long tmpId = excludeCursor.getLong(realId);
                            // tmpId is boxed to a Long here, so this calls remove(Object) and
                            // removes by value, not by position.
                            findedContacts.remove(tmpId);
                        } while(excludeCursor.moveToNext());
                    }
                    excludeCursor.close();
                }
            }
            // If there are no matches or the cursor is null, the result is a zero-length array,
            // not null.
            int n = findedContacts.size();
            long[] allnewIds = new long[n];
            for (int i = 0; i < n; i++)
                allnewIds[i] = findedContacts.get(i);
            return allnewIds;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Each wrapper forwards its value to the matching native setter, together with a fixed string
     * naming the field. The provider is not touched here.
     */
    public static void setFirstName(long handle, String value)
    {
        SetFirstName(handle, value, "StructuredName.GIVEN_NAME");
    }

    public static void setMiddleName(long handle, String value)
    {
        SetMiddleName(handle, value, "StructuredName.MIDDLE_NAME");
    }

    public static void setLastName(long handle, String value)
    {
        SetLastName(handle, value, "StructuredName.FAMILY_NAME");
    }

    public static void setPhoneticFirstName(long handle, String value)
    {
        SetPhoneticFirstName(handle, value, "StructuredName.PHONETIC_GIVEN_NAME");
    }

    public static void setPhoneticMiddleName(long handle, String value)
    {
        SetPhoneticMiddleName(handle, value, "StructuredName.PHONETIC_MIDDLE_NAME");
    }

    public static void setPhoneticLastName(long handle, String value)
    {
        SetPhoneticLastName(handle, value, "StructuredName.PHONETIC_FAMILY_NAME");
    }

    public static void setSuffix(long handle, String value)
    {
        SetSuffix(handle, value, "StructuredName.SUFFIX");
    }

    public static void setPrefix(long handle, String value)
    {
        SetPrefix(handle, value, "StructuredName.PREFIX");
    }

    public static void setNickname(long handle, String value)
    {
        SetNickName(handle, value, "Nickname.NAME");
    }

    public static void setOrganization(long handle, String value)
    {
        SetOrganization(handle, value, "Organization.COMPANY");
    }

    public static void setDepartment(long handle, String value)
    {
        SetDepartment(handle, value, "Organization.DEPARTMENT");
    }

    public static void setJobTitle(long handle, String value)
    {
        SetJobTitle(handle, value, "Organization.TITLE");
    }

    public static void setNote(long handle, String value)
    {
        SetNote(handle, value, "Note.NOTE");
    }

    public static void setPhoto(long handle, byte[] photo)
    {
        // The photo bytes may be null when the display photo could not be read, and they are
        // passed on unchanged.
        SetPhoto(handle, photo, "Phone.PHOTO");
    }

    /**
     * time is in epoch milliseconds, as produced by Date.getTime in getContactData, and may carry
     * the year 1600 marker for a year-less date.
     */
    public static void setBirthday(long handle, long time)
    {
        SetBirthday(handle, time, "Event.START_DATE");
    }

    /**
     * label is the localized event name, or for custom rows the DATA3 label text.
     */
    public static void addEvent(long handle, String label, long time)
    {
        AddEvent(handle, label, time, "Event.START_DATE");
    }

    /**
     * The caller passes (type, number, handle), but the native call takes the handle first. This
     * reordering is the only thing the wrapper does.
     */
    public static void addPhoneNumberByType(int type, String number, long handle)
    {
        AddPhoneNumberI(handle, type, number, "Phone.NUMBER");
    }

    public static void addPhoneNumberByLabel(long handle, String label, String number)
    {
        AddPhoneNumberS(handle, label, number, "Phone.NUMBER");
    }

    /**
     * spec is the provider type that the phoneTypes table lacks, while type is always the
     * TYPE_OTHER index.
     */
    public static void addPhoneNumberSpec(long handle, int type, String number, int spec)
    {
        AddPhoneNumberSpec(handle, type, number, "Phone.NUMBER", spec);
    }

    public static void addEmailByType(int type, String email, long handle)
    {
        AddEmailI(handle, type, email, "Email.DATA");
    }

    public static void addEmailByLabel(long handle, String label, String email)
    {
        AddEmailS(handle, label, email, "Email.DATA");
    }

    /**
     * type may be -111 as well as a table index, because the postal branch passes through anything
     * other than -1.
     */
    public static void addPostalAddressByType(long handle, int type, Address address)
    {
        AddAddressI(handle, type, address, "StructuredPostal.FORMATTED_ADDRESS");
    }

    public static void addPostalAddressByLabel(long handle, String label, Address address)
    {
        AddAddressS(handle, label, address, "StructuredPostal.FORMATTED_ADDRESS");
    }

    /**
     * protocol is either a name from imProtocols or the custom protocol name taken from DATA6.
     */
    public static void addImByType(long handle, int type, String protocol, String data)
    {
        AddIMI(handle, type, protocol, data, "Im.DATA");
    }

    public static void addImByLabel(long handle, String label, String protocol, String data)
    {
        AddIMS(handle, label, protocol, data, "Im.DATA");
    }

    public static void addUrlByType(int type, String value, long handle)
    {
        AddURLI(handle, type, value, "Website.URL");
    }

    public static void addUrlByLabel(long handle, String label, String value)
    {
        AddURLS(handle, label, value, "Website.URL");
    }

    /**
     * type 14 here stands for the localized "Other" label and is outside relationTypes.
     */
    public static void addRelationByType(int type, String value, long handle)
    {
        AddRelationI(handle, type, value, "Relation.NAME");
    }

    public static void addRelationByLabel(long handle, String label, String value)
    {
        AddRelationS(handle, label, value, "Relation.NAME");
    }

    /**
     * Called once per refined account, with i counting up from 0.
     */
    private static native void InsertAccountToArray(long handle, int i, String accName, String accType);
    private static native void SetContactAccount(long handle, String accName, String accType);
    private static native void SetAccountData(long handle, String accName, String accType);

    private static native void SetFirstName(long handle, String name, String str);
    private static native void SetMiddleName(long handle, String name, String str);
    private static native void SetLastName(long handle, String name, String str);
    private static native void SetPhoneticFirstName(long handle, String name, String str);
    private static native void SetPhoneticMiddleName(long handle, String name, String str);
    private static native void SetPhoneticLastName(long handle, String name, String str);
    private static native void SetSuffix(long handle, String name, String str);
    private static native void SetPrefix(long handle, String name, String str);

    /**
     * These getters feed the name row in insertContactData and may return null, which is stored as
     * a null column.
     */
    private static native String GetFirstName(long handle);
    private static native String GetMiddleName(long handle);
    private static native String GetLastName(long handle);
    private static native String GetPhoneticFirstName(long handle);
    private static native String GetPhoneticMiddleName(long handle);
    private static native String GetPhoneticLastName(long handle);
    private static native String GetSuffix(long handle);
    private static native String GetPrefix(long handle);

    private static native void SetOrganization(long handle, String name, String str);
    private static native void SetDepartment(long handle, String name, String str);
    private static native void SetJobTitle(long handle, String name, String str);
    private static native void SetNote(long handle, String name, String str);
    private static native void SetNickName(long handle, String name, String str);
    private static native void SetPhoto(long handle, byte[] photo, String str);
    private static native void SetBirthday(long handle, long time, String str);

    private static native String GetOrganization(long handle);
    private static native String GetDepartment(long handle);
    private static native String GetJobTitle(long handle);
    private static native String GetNote(long handle);
    private static native String GetNickName(long handle);
    /**
     * A null return means the record has no photo, and then no photo row is written.
     */
    private static native byte[] GetPhoto(long handle);
    /**
     * Returns epoch milliseconds, or Long.MIN_VALUE when there is no birthday.
     */
    private static native long GetBirthday(long handle);

    /**
     * The list getters return element handles, which are passed only to the element getters below.
     */
    private static native long[] GetEmails(long handle);
    private static native String GetElementValue(long element);
    private static native boolean isElementStringType(long element);
    private static native int GetElementTypeInteger(long element);
    private static native String GetElementTypeString(long element);
    /**
     * Returns -1 when the element has no special type; any other value can replace a TYPE_OTHER
     * phone type.
     */
    private static native int GetElementTypeSpec(long element);
    private static native void AddEmailS(long handle, String label, String email, String str);
    private static native void AddEmailI(long handle, int id, String email, String str);

    private static native long[] GetPhoneNumbers(long handle);
    private static native void AddPhoneNumberS(long handle, String label, String phone, String str);
    private static native void AddPhoneNumberI(long handle, int id, String phone, String str);
    private static native void AddPhoneNumberSpec(long handle, int id, String phone, String str, int spec);

    private static native long[] GetEvents(long handle);
    private static native void AddEvent(long handle, String label, long time, String str);
    /**
     * Returns epoch milliseconds, or Long.MIN_VALUE when the event has no date.
     */
    private static native long GetEventElementValue(long element);

    private static native long[] GetURLs(long handle);
    private static native void AddURLI(long handle, int id, String url, String str);
    private static native void AddURLS(long handle, String label, String url, String str);

    private static native long[] GetRelations(long handle);
    private static native void AddRelationI(long handle, int id, String name, String str);
    private static native void AddRelationS(long handle, String label, String name, String str);

    private static native long[] GetAddresses(long handle);
    private static native Address GetAddressElementValue(long element);
    private static native void AddAddressS(long handle, String label, Address address, String str);
    private static native void AddAddressI(long handle, int id, Address address, String str);

    private static native long[] GetIMs(long handle);
    /**
     * IM elements have their own type and value getters, separate from the generic element getters
     * above.
     */
    private static native boolean isImElementStringType(long element);
    private static native int GetImElementTypeInteger(long element);
    private static native String GetImElementTypeString(long element);
    /**
     * Returns the protocol name, which insertContactData matches against imProtocols.
     */
    private static native String GetImElementImType(long element);
    private static native String GetImElementId(long element);
    private static native void AddIMS(long handle, String label, String protocol, String id, String str);
    private static native void AddIMI(long handle, int pid, String protocol, String id, String str);
}
