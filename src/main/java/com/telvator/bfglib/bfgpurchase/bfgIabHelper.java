package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class bfgIabHelper extends IabHelper
{	
	public static final int BFGIABHELPER_ASYNC_QUEUE_FULL = -2000;
	
	protected Handler mHandler = null;
	protected Queue<IabHelperAsyncCall> mCall_queue = null;
	
	protected class IabHelperAsyncCall {};
	
	protected class IabHelperAsyncCallqueryInventoryAsync extends IabHelperAsyncCall
	{
		public IabHelperAsyncCallqueryInventoryAsync( boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener )
		{
			mQuerySkuDetails = querySkuDetails;
			mMoreSkus = moreSkus;
			mListener = listener;
		}
		public boolean mQuerySkuDetails;
		public List<String> mMoreSkus;
		public QueryInventoryFinishedListener mListener;
	};
	
	protected class IabHelperAsyncCallLaunchPurchaseFlow extends IabHelperAsyncCall
	{
		public IabHelperAsyncCallLaunchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
		{
			mAct = act;
			mSku = sku;
			mItemType = itemType;
			mRequestCode = requestCode;
			mListener = listener;
			mExtraData = extraData;
		}
		public Activity mAct;
		public String mSku;
		public String mItemType;
		public int mRequestCode;
		public OnIabPurchaseFinishedListener mListener;
		public String mExtraData;
	};
	
	protected class IabHelperAsyncCallConsumeAsyncInternal extends IabHelperAsyncCall
	{
		public IabHelperAsyncCallConsumeAsyncInternal( List<GooglePurchase> purchases,
													   OnConsumeFinishedListener singleListener,
													   OnConsumeMultiFinishedListener multiListener )
		{
			mPurchases = purchases;
			mSingleListener = singleListener;
			mMultiListener = multiListener;
		}
		public List<GooglePurchase> mPurchases;
		public OnConsumeFinishedListener mSingleListener;
		public OnConsumeMultiFinishedListener mMultiListener;
	};
	
	public bfgIabHelper( Context ctx, String base64PublicKey, int maxAsyncQueueSize )
	{
		super( ctx, base64PublicKey );

		// Set up Handler for callbacks
		mHandler = new Handler();

		// We can only have one async operation in flight at a time, so further calls are queued.
		mCall_queue = new ArrayBlockingQueue<IabHelperAsyncCall>( maxAsyncQueueSize );
	}
	
	protected final void append_call( IabHelperAsyncCall new_call )
		throws IabException
	{
		try
		{
			mCall_queue.add( new_call );
		}
	    catch ( IllegalStateException ex )
	    {
	    	// Queue full; report it as an IabException.
	    	String message = "BFG IabHelper: Async queue is full.";
			IabException exc = new IabException( BFGIABHELPER_ASYNC_QUEUE_FULL, message );
			throw( exc );
	    }
	}
	
	protected void do_launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
	{
		super.launchPurchaseFlow( act, sku, itemType, requestCode, listener, extraData );
	}
	
	protected void do_queryInventoryAsync( boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener )
	{
		super.queryInventoryAsync( querySkuDetails, moreSkus, listener );
	}
	
	protected void do_consumeAsyncInternal( List<GooglePurchase> purchases,
			 OnConsumeFinishedListener singleListener,
			 OnConsumeMultiFinishedListener multiListener )
	{
		super.consumeAsyncInternal( purchases, singleListener, multiListener );
	}
	
	protected final void check_call_queue()
	{
		// If there is something in the queue and no async operation is in progress, send the next call.
		if ( ! mCall_queue.isEmpty() && ! mAsyncInProgress )
		{
			IabHelperAsyncCall next_call = null;
			try
			{
				next_call = mCall_queue.remove(); 		// throws java.util.NoSuchElementException if list is empty
			}
			catch ( NoSuchElementException ex )
			{
				// Queue was emptied between the check and the removal; nothing to do.
			}

			if ( next_call != null )
			{
				Class call_class = next_call.getClass();
				try
				{
					if ( call_class == IabHelperAsyncCallLaunchPurchaseFlow.class )
					{
						IabHelperAsyncCallLaunchPurchaseFlow purchase_flow_call = (IabHelperAsyncCallLaunchPurchaseFlow) next_call;
						do_launchPurchaseFlow( purchase_flow_call.mAct,
								purchase_flow_call.mSku,
								purchase_flow_call.mItemType,
								purchase_flow_call.mRequestCode,
								purchase_flow_call.mListener,
								purchase_flow_call.mExtraData );
					}
					else if ( call_class == IabHelperAsyncCallqueryInventoryAsync.class )
					{
						IabHelperAsyncCallqueryInventoryAsync query_inventory_call = (IabHelperAsyncCallqueryInventoryAsync) next_call;
						do_queryInventoryAsync( query_inventory_call.mQuerySkuDetails,
								query_inventory_call.mMoreSkus,
								query_inventory_call.mListener );
					}
					else if ( call_class == IabHelperAsyncCallConsumeAsyncInternal.class )
					{
						IabHelperAsyncCallConsumeAsyncInternal consume_internal_call = (IabHelperAsyncCallConsumeAsyncInternal) next_call;
						do_consumeAsyncInternal( consume_internal_call.mPurchases,
								consume_internal_call.mSingleListener,
								consume_internal_call.mMultiListener );
					}
				}
				catch( IllegalStateException ex )
				{
					// This call failed, so no completion callback will drive the queue forward.
					// Post another check so the next queued call still gets sent.
					mHandler.post(new Runnable() {
	                    public void run() { check_call_queue_posted(); }
	                });
					
					// Rethrow the exception so that callers can handle it if they want to.
					throw( ex );
				}
			}
		}
	}

	@Override
	public void launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
	{
		try
		{
			IabHelperAsyncCall new_call = new IabHelperAsyncCallLaunchPurchaseFlow( act, sku, itemType, requestCode, listener, extraData );
			append_call( new_call );
		}
		catch ( IabException e )
		{
		}
		
		// Launch this call if possible right now
		check_call_queue();
	}
	
	@Override
	public void queryInventoryAsync( boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener )
	{
		try
		{
			IabHelperAsyncCall new_call = new IabHelperAsyncCallqueryInventoryAsync( querySkuDetails, moreSkus, listener );
			append_call( new_call );
		}
		catch ( IabException e )
		{
		}
		
		// Launch this call if possible right now
		check_call_queue();
	}
	
	@Override
	void consumeAsyncInternal( List<GooglePurchase> purchases, OnConsumeFinishedListener singleListener, OnConsumeMultiFinishedListener multiListener )
	{
		try
		{
			IabHelperAsyncCall new_call = new IabHelperAsyncCallConsumeAsyncInternal( purchases, singleListener, multiListener );
			append_call( new_call );
		}
		catch ( IabException e )
		{
		}

		// Launch this call if possible right now
		check_call_queue();
	}
	
	private void check_call_queue_posted()
	{
		try
		{
			check_call_queue();
		}
		catch ( IllegalStateException ex )
		{
			// No caller to report to here; check_call_queue has already posted the next check.
		}
	}

	@Override
	void flagEndAsync()
	{
		super.flagEndAsync();
		mHandler.post(new Runnable() {
            public void run() { check_call_queue_posted(); }
        });
	}
}
