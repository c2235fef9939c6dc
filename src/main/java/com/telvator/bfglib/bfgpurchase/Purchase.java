/*
 * Abstract base that holds one store purchase's details for subclasses to fill in; the fields are
 * protected so subclass constructors assign them directly, and toString is abstract so each
 * subclass defines its own text form.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * Purchase data object
 *
 */
public abstract class Purchase
{
    /**
     * Fields with no setter here, such as package name, order id, SKU, item type, purchase time
     * and state, can only be written by subclasses or code in this package.
     */
    protected String	mPackageName;
    protected String	mItemType;
    protected String	mOrderId;
    protected String	mSku;
    protected String	mPrice;
    /**
     * The micro-units price is kept as a String, whereas mPriceDouble is a boxed Double that stays
     * null until setPriceDouble is called.
     */
    protected String	mPriceMicros;
    protected long	    mPurchaseTime;
    protected int	    mPurchaseState;
    protected String 	mPlaySessionId;
    /**
     * Row index given through setDatabaseIndex; it is 0 until set.
     */
    protected int		mDatabaseIndex;
    protected Double	mPriceDouble;
    protected String    mServerTxTime;
    protected String	mCurrencyCode;
    /**
     * AmazonPurchase.toString prints only the item string while this is null.
     */
    protected String    mReceipt;
    
    public Double getPriceDouble()
    {
    	return mPriceDouble;
    }
    
    public void setPriceDouble( Double price )
    {
    	mPriceDouble = price;
    }
    
    public String getItemType()
    {
    	return mItemType;
    }

    public String getOrderId()
    {
    	return mOrderId;
    }
    
    public String getPackageName()
    {
    	return mPackageName;
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    public String getPlaySessionId()
    {    	
    	return mPlaySessionId;
    }
    
    public void setPlaySessionId( String session_id )
    {
    	mPlaySessionId = session_id;
    }
    
    public String getServerTxTime()
    {    	
    	return mServerTxTime;
    }
    
    public void setServerTxTime( String tx_time )
    {
    	mServerTxTime = tx_time;
    }
    
    public String getPrice()
    {    	
    	return mPrice;
    }
    
    public void setPrice( String price )
    {
    	mPrice = price;
    }
    
    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public void setPriceMicros( String priceMicros )
    {
        mPriceMicros = priceMicros;
    }
        
    public long getPurchaseTime()
    {
    	return mPurchaseTime;
    }
    
    public int getPurchaseState()
    {
    	return mPurchaseState;
    }
    
    public int getDatabaseIndex()
    {
    	return mDatabaseIndex;
    }
    
    public void setDatabaseIndex( int table_index )
    {
    	mDatabaseIndex = table_index;
    }

    /**
     * Returns the currency code
     * @return String
     */
    public String getCurrencyCode() { return mCurrencyCode; }

    /**
     * Sets the currency code
     * @param code
     */
    public void setCurrencyCode(String code) { mCurrencyCode = code; }

    /**
     * Returns the receipt (if available)
     * @return String
     */
    public String getReceipt() { return mReceipt; }

    /**
     * Sets the receipt
     * @param receipt
     */
    public void setReceipt( String receipt ) { mReceipt = receipt; }

    @Override
    public abstract String toString();
}
