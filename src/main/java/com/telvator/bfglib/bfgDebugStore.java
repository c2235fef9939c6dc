package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The <code>bfgDebugStore</code> class provides a singleton object that reads
 * product information from a JSON formatted debug resource file and provides
 * purchase and consume operations.
 *
 * NOTES:
 * [1] Errors and warnings are logged with "bfgDebugStore" as the tag.
 *
 */
public class bfgDebugStore {
    private static final String TAG = "bfgDebugStore";

    /// Singleton object accessible to the class.
    protected static volatile bfgDebugStore sInstance = null;

    /// Global JSON state data dictionary.
    protected Hashtable<String, Object> mStoreState = null;
    /// Stored product information vector.
    private Vector<Object> mProduct_info_vector = null;
    /// Stored product information index keyed by SKU.
    Hashtable<String, Hashtable<String, Object>> mProduct_info_index = new Hashtable<String, Hashtable<String, Object>>();
    /// Stored set of consumable SKUs.
    protected Set<String> mConsumableSKUs;

    /**
     * Class constructor.
     *
     * The constructor is protected since the debug store is a singleton.  Clients
     * that want to use the debug store should send the class the
     * <code>sharedInstance</code> message.
     */
    protected bfgDebugStore() {
    }

    /**
     * Return the bfgDebugSTore singleton object
     *
     * @return the bfgDebugStore singleton object
     */
    public static synchronized bfgDebugStore sharedInstance() {
        if (null == sInstance) {
            sInstance = new bfgDebugStore();
        }
        return sInstance;
    }

    /**
     * Reinitialize the debug store using JSON formatted parameters loaded from
     * the bfg_debugstore_settings.json resource file.
     *
     * It's acceptable to call this method to reinitialize the store at any time,
     * to use different parameter values or to change the influence of the store
     * on other classes.
     *
     * @return TRUE if the debug store was initialized successfully, or FALSE
     *              if the initialization operation failed.
     */
    public static boolean initialize() {
        boolean success = false;

        bfgDebugStore store = bfgDebugStore.sharedInstance();

        if (store.initializeFromRawResource()) {
            success = true;
            bfgLog.debug(TAG, "The bfgDebugStore singleton was initialized successfully.");
        } else {
            success = false;
            bfgLog.debug(TAG, "Failed to initialize bfgDebugStore singleton from raw resource file.");
        }

        return success;
    }

    /**
     * Initialize the debug store using JSON formatted parameters loaded from
     * the bfg_debugstore_settings.json resource file.
     *
     * @return true if the store was initialized successfully, or false if
     *        the initialization attempt failed.
     */
    protected synchronized boolean initializeFromRawResource() {
        boolean success = false;

        mStoreState = bfgUtils.getJSONObjectFromRes("bfg_debugstore_settings");

        // Verify that the host json was parsed successfully.
        if (mStoreState == null) {
            success = false;
            bfgLog.d(TAG, "Debug store initialization failed to parse bfg_debugstore_settings.json.  Verify that this file is valid and present in res/raw.");
        } else {
            success = true;

            mProduct_info_vector = (Vector<Object>) mStoreState.get("product_info");
            if (mProduct_info_vector == null) {
                bfgLog.d(TAG, "Warning: Debug store initialization did not find any valid product information records.");
            } else {
                // Build a dictionary indexed by the SKU name using the contents of the vector containing the product
                // information records from the JSON data file.
                for (Object product_info_record: mProduct_info_vector) {

                    if (product_info_record == null) {
                        bfgLog.d(TAG, "Warning: Debug store initialization found a NULL product record.");
                        continue;
                    }

                    // Cast the vector element as a hashtable (dictionary).
                    Hashtable<String, Object> product_info_table = (Hashtable<String, Object>)product_info_record;

                    // Verify that the hashtable contains an entry for the required SKU def.
                    String sku = (String)product_info_table.get("sku");
                    if (sku == null) {
                        bfgLog.d(TAG, "Warning: Debug store initialization found a product record with no valid SKU definition.");
                        continue;
                    } else if (sku.equals("")) {
                        bfgLog.d(TAG, "Warning: Debug store initialization found a product record with an empty SKU definition");
                        continue;
                    } else {
                        bfgLog.d(TAG, "Debug store initialization found a product definition with SKU: " + sku);
                        // Index the product information using the SKU.
                        mProduct_info_index.put(sku, product_info_table);
                    }
                }
            }

        }

        return success;
    }

    // State property access methods.

    /**
     * Get a value that controls whether billing initialization succeeds or fails.
     *
     * @return true - billing initialization will fail,
     *         false - billing initialization will succeed.
     */
    public boolean get_billing_init_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("billing_init_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }


    /**
     * Get a value that controls whether product data acquisition succeeds or fails.
     *
     * @return true - product acquisition will fail,
     *         false - product acquisition will succeed.
     */
    public boolean get_acquire_product_info_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("acquire_product_info_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    /**
     * Get a value that controls whether restore purchase succeeds or fails.
     *
     * @return true - restore operations will fail,
     *         false - restore operations will succeed.
     */
    public boolean get_restore_purchase_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("restore_purchase_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    /**
     * Get a value that controls whether can startPurchase returns SUCCESS or ERROR.
     *
     * @return true - canPurchase_start will report failure,
     *         false - canPurchase_start will report success.
     */
    public boolean get_can_start_purchase_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("can_start_purchase_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    /**
     * Get a value that controls whether begin Purchase succeeds or fails.
     *
     * @return true - bfgBeginPurchase will report failure,
     *         false - bfgBeginPurchase will report success.
     */
    public boolean get_begin_purchase_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("begin_purchase_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    /**
     * Get a value that controls whether complete purchase succeeds or fails.
     *
     * @return true - purchase completion will fail,
     *         false - purchase completion will succeed.
     */
    public boolean get_complete_purchase_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("complete_purchase_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    /**
     * Get a value that controls whether consume purchase succeeds or fails.
     *
     * @return true - consume purchase will fail,
     *         false - consume purchase will succeed.
     */
    public boolean get_consume_purchase_fails() {
        if (mStoreState != null) {
            Object val = mStoreState.get("consume_purchase_fails");
            if (val != null) {
                return (Boolean)val;
            }
        }
        // Return a default value.
        return false;
    }

    // Store operation methods.

    /**
     * Return information about the requested products recognized by the debug store.
     *
     * No assumptions are made about the ordering of entries in the resulting list.
     *
     * @param skus - the SKUs of the products of interest to the caller.
     * @return - a new list containing an entry for each requested product recognized
     *           by the debug store.
     */
    public List<bfgDebugStoreProductInfo> get_product_information(List<String> skus) {
        // Build a list containing product information for all products attached
        // to known SKUs.
        ArrayList<bfgDebugStoreProductInfo> returnList = new ArrayList<bfgDebugStoreProductInfo>();

        if (skus != null && !skus.isEmpty() && mProduct_info_index != null && !mProduct_info_index.isEmpty()) {
            Hashtable<String, Object> product_info_table;
            for (String sku: skus) {
                // Return the product information record for the SKU.
                product_info_table = mProduct_info_index.get(sku);
                if (product_info_table != null) {
                    double price = (Double)product_info_table.get("price");
                    double price_micros = (Double)product_info_table.get("price_micros");
                    String currency = (String)product_info_table.get("currency");
                    String title = (String)product_info_table.get("title");
                    String description = (String)product_info_table.get("description");
                    boolean consumable = (Boolean)product_info_table.get("consumable");
                    returnList.add(new bfgDebugStoreProductInfo(sku, price, price_micros, currency, title, description, consumable));
                }
            }
        }

        return returnList;
    }

    /**
     * Return the SKUs of all purchased products recognized by the debug store.
     *
     * @param sku_filter - the products of interest to the caller, which
     *                     identify the set of available SKUs that should
     *                     be examined by the debug store.
     * @return - a list of SKUs for purchased products.
     */
    public List<String> get_purchased_product_skus(List<String> sku_filter)
    {
        // List of purchased skus, to be returned to caller.
        ArrayList<String> returnList = new ArrayList<String>();

        // Make sure that available attributes are mapped to actual products and that the
        // caller expects some kind of result.
        if (sku_filter == null) {
            bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against a null SKU list");
        } else if (sku_filter.isEmpty()) {
            bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against an empty SKU list");
        } else if (mProduct_info_index == null) {
            bfgLog.d(TAG, "Warning: Debug store seeking purchased products, but no product information is available.");
        } else if (mProduct_info_index.isEmpty()) {
            bfgLog.d(TAG, "Warning: Debug store seeking purchased products, but internal product information table is empty.");
        } else {
            Hashtable<String, Object> product_info_table;
            for (String sku: sku_filter) {
                product_info_table = mProduct_info_index.get(sku);
                if (product_info_table == null) {
                    bfgLog.d(TAG, "Debug store found no information for product SKU: " + sku);
                    continue;
                }
                // Determine whether the product has been purchased.
                boolean purchased = (Boolean)product_info_table.get("purchased");
                if (purchased) {
                    bfgLog.d(TAG, "Debug store found purchased product: " + sku);
                    returnList.add(sku);
                } else {
                    bfgLog.d(TAG, "Debug store found not-purchased product: " + sku);
                }
            }
        }

        return returnList;
    }

    /**
     * Purchase the product attached to the SKU.
     *
     * This operation will succeed under the following circumstances:
     * * The SKU matches a product definition and purchase information located in
     * the debug settings file.
     * * The SKU identifies a product that has not been purchased.
     *
     * @param sku
     * @return true - the purchase request was executed successfully,
     *         false - the purchase request failed.  This may occur for
     *          various reasons, such as the SKU didn't match an active
     *          product or matched a product that has already been
     *          purchased.
     */
    public boolean do_purchase(String sku) {
        bfgLog.d(TAG, "Debug store attempting purchase for SKU: " + (sku == null ? "(null)" : sku));

        boolean success = false;
        Hashtable<String, Object> product_info_table = null;
        if (mProduct_info_index != null) {
            product_info_table = mProduct_info_index.get(sku);
        }

        if (product_info_table == null) {
            success = false;
            bfgLog.d(TAG, "Purchase operation failed: Unable to match SKU to product or purchase information.");
        } else {
            boolean purchased = (Boolean)product_info_table.get("purchased");
            if (purchased) {
                success = false;
                bfgLog.d(TAG, "Purchase operation failed: The product identified by the SKU has been purchased already.");
            } else {
                // Record the purchase.
                product_info_table.put("purchased", true);
                success = true;

                bfgLog.d(TAG, "Purchase operation succeeded: The debug store has recorded the product as purchased.");
            }
        }

        return success;
    }

    /**
     * Consume the product attached to the SKU.
     *
     * This operation will succeed under the following circumstances:
     * * The SKU matches a product definition and purchase information located in
     * the debug settings file.
     * * The SKU identifies a consumable product that has been purchased.
     *
     * @param sku - the SKU on the purchased product to be consumed by the debug store.
     * @return true - the consume purchase request was executed successfully,
     *         false - the consume purchase request failed.  This may occur for
     *          various reasons, such as the SKU didn't match an active
     *          product or matched a product that has not yet been
     *          purchased.
     */
    public boolean do_consume(String sku) {
        bfgLog.d(TAG, "Debug store attempting consume for SKU: " + (sku == null ? "(null)" : sku));

        boolean success = false;
        Hashtable<String, Object> product_info_table = null;
        if (mProduct_info_index != null) {
            product_info_table = mProduct_info_index.get(sku);
        }

        if (product_info_table == null) {
            success = false;
            bfgLog.d(TAG, "Consume operation failed: Unable to match SKU to product or purchase information.");
        } else {
            boolean purchased = (Boolean)product_info_table.get("purchased");
            if (!purchased) {
                success = false;
                bfgLog.d(TAG, "Consume operation failed: The product identified by the SKU has not been purchased.");
            } else {
                boolean consumable = (Boolean)product_info_table.get("consumable");
                if (!consumable) {
                    success = false;
                    bfgLog.d(TAG, "Consume operation failed: The purchase identified by the SKU is not a consumable purchase.");
                } else {
                    // Mark the purchase as not purchased.
                    product_info_table.put("purchased", false);
                    success = true;

                    bfgLog.d(TAG, "Consume operation succeeded: The debug store has recorded the product as not purchased.");
                }
            }
        }

        return success;
    }
} // END CLASS bfgDebugStore
