/*
 * Checks that bfgIabHelper holds back billing calls made while a purchase runs. A purchase is
 * launched and two inventory queries follow at once, and once the main looper idles each callback
 * has fired, in the order the calls were made. The product catalog sStoreProducts is static, so
 * tearDown clears it.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgIabHelperTest
{
	@After
	public void tearDown()
	{
		// The catalog is static, so entries would otherwise carry over into later tests.
		IabHelper.sStoreProducts.clear();
	}

	@Test
	public void billingCallsMadeDuringAPurchaseWaitForItAndRunInOrder()
	{
		IabHelper.sStoreProducts.put("ceunlock", "{\"productId\":\"ceunlock\",\"price\":\"$6.99\"}");
		bfgIabHelper helper = new bfgIabHelper(RuntimeEnvironment.getApplication(), null, 4);
		// Setup starts first with an empty listener; the calls below rely on it having been
		// started.
		helper.startSetup(result -> { });
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		List<String> answers = new ArrayList<>();

		helper.launchPurchaseFlow(activity, "ceunlock", IabHelper.ITEM_TYPE_INAPP, 7, (result, purchase) -> answers.add("purchase " + result.getResponse()), "{}");
		helper.queryInventoryAsync(true, Arrays.asList("ceunlock"), (result, inv) -> answers.add("product " + inv.hasDetails("ceunlock")));
		helper.queryInventoryAsync(false, Arrays.asList("ceunlock"), (result, inv) -> answers.add("owned " + inv.hasPurchase("ceunlock")));
		// The callbacks run from the main looper, so without idling it the answers list stays
		// empty.
		shadowOf(Looper.getMainLooper()).idle();

		// The purchase ends as user-cancelled, the product query finds the listed SKU's details,
		// and the owned query finds no purchase.
		assertEquals(Arrays.asList("purchase " + IabHelper.IABHELPER_USER_CANCELLED, "product true", "owned false"), answers);
	}
}
