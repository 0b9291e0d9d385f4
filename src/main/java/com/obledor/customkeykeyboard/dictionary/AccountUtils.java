/*
 * Reads every account on the device through AccountManager and filters the account names. One
 * method keeps names that look like email addresses, optionally adding each local part. The other
 * keeps names ending in "@" plus a given domain, compared case-insensitively.
 */
package com.obledor.customkeykeyboard.dictionary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountUtils {
    private AccountUtils() {}

    private static Account[] getAccounts(final Context context) {
        final AccountManager am = AccountManager.get(context);
        return am.getAccounts();
    }

    public static List<String> getDeviceAccountsEmailAddresses(
            final Context context,
            final boolean useAlias
    ) {
        final List<String> accounts = new ArrayList<>();
        for (Account account : getAccounts(context)) {
            final String name = account.name;
            if (Patterns.EMAIL_ADDRESS.matcher(name).matches()) {
                accounts.add(name);
                if (useAlias) {
                    accounts.add(name.split("@")[0]);
                }
            }
        }

        return accounts;
    }

    public static List<String> getDeviceAccountsWithDomain(
            final Context context,
            final String domain
    ) {
        final List<String> accounts = new ArrayList<>();
        final String match = "@" + domain.toLowerCase(Locale.ROOT);

        for (Account account : getAccounts(context)) {
            if (account.name.toLowerCase(Locale.ROOT).endsWith(match)) {
                accounts.add(account.name);
            }
        }

        return accounts;
    }
}
