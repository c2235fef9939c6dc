package com.telbelor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.hauntedsilentwatersgoog.R;

import java.util.ArrayList;

/**
 * The game screen. The game engine is a native library (libgame) that implements Callback's natives and
 * calls back into ExternalTools and GameBridge; this screen loads it, gives it its ExternalTools, sets the
 * full-game purchase up, follows placements, and hands the engine the back key and its clean-up.
 */
public class NeActivity extends bfgActivity implements IPlacementActivity
{
    private static final String TAG = "NeActivity";

    private static NeActivity sNeActivity = null;

    private ExternalTools externalTools;
    private PlacementController placementController;
    private AppScreenManager appScreenManager;

    static
    {
        System.loadLibrary("game");
    }

    public static NeActivity getInstance()
    {
        return sNeActivity;
    }

    /** The bridge the engine calls into. */
    public ExternalTools getExternalTools()
    {
        return externalTools;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        sNeActivity = this;
        // The game screen is the SDK's root screen from now on: its dialogs, placements and purchases go over it.
        bfgManager.sharedInstance().setParentViewController(this);

        appScreenManager = new AppScreenManager(this);
        appScreenManager.run();
        setContentView(R.layout.game_screen);

        externalTools = new ExternalTools(this);
        placementController = new PlacementController(this, TAG);

        PurchaseController.getInstance().setupService(this, new ArrayList<String>(), new ArrayList<String>());
        PurchaseController.getInstance().startUsingService();
        Log.d(TAG, "game screen created with its ExternalTools");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        RateActivity.OnStartActivity();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        appScreenManager.run();
        PurchaseController.getInstance().resumeUsingService();
    }

    @Override
    protected void onPause()
    {
        PurchaseController.getInstance().pauseUsingService();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        PurchaseController.getInstance().stopUsingService();
        PurchaseController.getInstance().cleanupService();
        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null)
        {
            notificationCenter.removeObserver(placementController);
        }
        Callback.cleanResource();
        sNeActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /** The engine decides what back means on its screens. */
    @Override
    public void onBackPressed()
    {
        Callback.fullBack();
    }

    @Override
    public void onPlacementContentLoaded()
    {
        Log.d(TAG, "onPlacementContentLoaded");
    }

    @Override
    public void onPlacementContentClosed()
    {
        externalTools.onPlacementContentClosed();
    }
}
