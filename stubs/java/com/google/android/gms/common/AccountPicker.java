// Stand-in for Google Play services' AccountPicker (play-services-base), which can't be had here.
// The account chooser is Android's own: its result holds the chosen account's name and type
// (AccountManager.KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE), as the real picker's does.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker
{
	private AccountPicker()
	{
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions)
	{
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
				alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
				addAccountOptions);
	}
}
