package com.lanviza.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {
	public static final String APP_PACKAGE_NAME = "com.lanviza.app";
	public static final String READ_ACCOUNTS_ERROR = "Could not read accounts";

	/**
	 * Gets names of all email registered accounts
	 * 
	 * @param context
	 *            Current context
	 * @param type
	 *            Type of accounts to include in the result
	 * @return A possibly empty list that contains account name strings
	 */
	public static List getAccountNames(Context context, String type) {
		// A failure to get the service gives an empty list instead of an exception.
		List list;
		try {
			AccountManager am = (AccountManager) context
					.getSystemService(Context.ACCOUNT_SERVICE);
			list = getAccountNames(am, type);
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", READ_ACCOUNTS_ERROR, e);
			list = new ArrayList(0);
		}
		return list;
	}

	/**
	 * A null type covers accounts of every type.
	 */
	public static List getAccountNames(Context context) {
		return getAccountNames(context, null);
	}

	/**
	 * Gets names of all email registered accounts
	 * 
	 * @param am
	 *            AccountManager object
	 * @param type
	 *            Type of accounts to include in the result
	 * @return A possibly empty list that contains account name strings
	 */
	public static List getAccountNames(AccountManager am, String type) {
		ArrayList list = new ArrayList();

		try {
			// A null type asks AccountManager for all accounts.
			Account[] accounts = am.getAccountsByType(type);

			// Keeps only email-like names, each once, in the order the accounts were returned.
			for (Account account : accounts) {
				if (isEmailAccount(account)) {
					if (!list.contains(account.name)) {
						list.add(account.name);
					}
				}
			}
		} catch (Throwable e) {
			Log.e("TESTFAIRYSDK", "Could not access accounts", e);
		}

		return list;
	}

	public static List getAccountNames(AccountManager am) {
		return getAccountNames(am, null);
	}

	/**
	 * Checks whether any email registered account exists
	 * 
	 * @param am
	 *            AccountManager object
	 * @return True if at least one email account is registered
	 */
	public static boolean hasAccounts(AccountManager am) {
		// Counts email accounts of every type.
		List list = getAccountNames(am);
		return (list.size() >= 1);
	}

	/**
	 * Helper that checks if account is an e-mail account
	 * 
	 * @param account
	 * 
	 * @return True if account is e-mail account, false otherwise
	 */
	private static boolean isEmailAccount(Account account) {
		boolean hasAt = false;
		boolean hasDot = false;

		if (account != null) {
			if (account.name != null) {
				int at = account.name.indexOf("@");

				if (at >= 0) {
					hasAt = true;
					hasDot = (account.name.indexOf(".", at + 1) >= 0);
				}
			}
		}

		return hasAt && hasDot;

	}
}
