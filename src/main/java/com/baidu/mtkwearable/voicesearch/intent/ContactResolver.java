/*
 * Looks up the device contacts through the content resolver in both directions: display names for
 * a phone number, and phone numbers for an exact display name. Each method closes its cursors
 * before returning. Each returns an empty list, not null, when nothing matches.
 */
package com.baidu.mtkwearable.voicesearch.intent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.Utils;

import java.util.ArrayList;

/**
 * 联系人信息查询
 */
public class ContactResolver {
	/**
	 * Used only for its content resolver; every query in this class goes through it.
	 */
	Context context;

	ContactResolver(Context context) {
		this.context = context;
	}

	/**
	 * 根据号码查询姓名
	 */
	public ArrayList<String> findNamesByNumber(String number) {
		ArrayList<String> results = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// The number is URI-encoded and appended to the phone-lookup filter URI, so the
			// provider matches it against stored numbers instead of this code comparing strings.
			Uri phoneUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			cursor = context.getContentResolver().query(phoneUri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.PhoneLookup.NUMBER }, null,
					null, null);
			if (cursor != null) {
				int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				int numberIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER);
				while (cursor.moveToNext()) {
					// One name is added per matching row, so a number stored on several contacts
					// yields several names, possibly repeated.
					results.add(cursor.getString(nameIndex));
					if (Log.isLoggable("phoneQuarry", Log.DEBUG)) {
						Log.d("phoneQuarry", String.format("name is %1$s,number is %2$s",
								cursor.getString(nameIndex),cursor.getString(numberIndex)));
					}
				}
			}
		} finally {
			Utils.closeQuietly(cursor);
		}
		return results;
	}

	/**
	 * 根据姓名查询号码
	 */
	public ArrayList<String> findNumbersByName(String name) {
		Cursor cursor = null;
		String id = null;
		ArrayList<String> results = new ArrayList<String>();
		try {
			// Reads every contact row and compares DISPLAY_NAME with equals, so the match is exact
			// and case-sensitive, and all contacts sharing the name contribute numbers.
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					null, null, null, null);
			while (cursor.moveToNext()) {
				if (name.equals(cursor.getString(cursor
						.getColumnIndex(Contacts.DISPLAY_NAME)))) {
					id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
					Cursor pCursor = null;
					try {
						// A second query per matching contact, filtered by that contact's id,
						// collects each of its phone numbers in provider order.
						pCursor = context.getContentResolver().query(Phone.CONTENT_URI,
								null, Phone.CONTACT_ID + "=" + id, null, null);
						while (pCursor.moveToNext()) {
							int phoneNumberIndex = pCursor
									.getColumnIndex(Phone.NUMBER);
							String phoneNumber = pCursor
									.getString(phoneNumberIndex);
							results.add(phoneNumber);
						}
					} finally {
						Utils.closeQuietly(pCursor);
					}

				}
			}
		} finally {
			Utils.closeQuietly(cursor);
		}
		return results;
	}
}
