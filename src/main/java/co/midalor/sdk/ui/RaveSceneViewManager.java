/*
 * Keeps an ordered stack of scene views, bottom first and top last, and ties it to the hosting
 * activity's lifecycle. onStart notifies connect plugins, rebuilds every unfinished view for the
 * new activity and restores front state and focus. onStop saves and detaches the views, sweeps
 * stray scene views from the activity's content view and notifies the plugins, while keeping the
 * stack for the next onStart. Adding and removing views moves the "front" flag to the top
 * non-dialog view and focus to the top view. A single lazily created translucent full-screen
 * dialog is also held here.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;

/**
 * Class that manages view's showing and hiding.
 * <br /><br />
 * All methods in this class must be called from UI thread!
 */
public class RaveSceneViewManager {
    public static enum ViewManagerState { STOPPED, STARTED }
    private static final String TAG = "RaveSceneViewManager";
    private Context context;
    /**
     * Index 0 is the bottom view and the last index is the top.
     */
    private ArrayList<SceneContextView> viewStack;
    private ViewManagerState state;
    /**
     * Set on the first onStart and never cleared; assertUsage relies on it.
     */
    private boolean wasEverStarted;
    private Dialog baseDialog;

    public RaveSceneViewManager(Context context) {
        this.context = context;
        viewStack = new ArrayList<SceneContextView>();
        state = ViewManagerState.STOPPED;
        wasEverStarted = false;
    }

    public void onStart(Activity activity) {
        wasEverStarted = true;
        // A second onStart without an onStop in between does nothing.
        if(state != ViewManagerState.STARTED)
        {
            for(RaveConnectPlugin plugin : MidaLor.authenticationManager.getConnectPlugins()) {
                // Each plugin's failure is logged and skipped, so one plugin cannot stop the
                // others or the view rebuild.
                try
                {
                    plugin.onStart(activity);
                }
                catch(Throwable t)
                {
                    RaveLog.e(TAG, t.getMessage(), t);
                }
            }
            // recreate the views of all unfinished scene contexts for the new activity
            ArrayList<SceneContextView> newViewStack = new ArrayList<SceneContextView>();
            for(SceneContextView view : viewStack)
            {
                if(view.getSceneContext().isFinished())
                {
                    RaveLog.e(TAG, "View's scene context is finished!");
                    continue;
                }
                // The new view is attached to the window before it joins the stack, and its scene
                // context is told afterwards.
                SceneContextView newView = view.createNewView(activity);
                newView.addToWindow();
                newViewStack.add(newView);
                newView.getSceneContext().onViewAdded();
            }
            // The list is refilled in place, so the field keeps the same list object.
            viewStack.clear();
            viewStack.addAll(newViewStack);
            // Only the top non-dialog view is marked as in front; lower views get no callback.
            SceneContextView topNonDialogView = getTopNonDialogView();
            if(topNonDialogView != null)
            {
                topNonDialogView.onFrontChanged(true);
            }
            if(viewStack.size() > 0)
            {
                // Request focus on the top-most view
                SceneContextView top = viewStack.get(viewStack.size() - 1);
                if(!top.requestFocus())
                {
                    RaveLog.w(TAG, "View did not accept focus after add");
                }
                else
                {
                    RaveLog.d(TAG, "View accepted focus after add");
                }
            }
            // It's started now.
            state = ViewManagerState.STARTED;
        }
    }

    public void onStop() {
        if (state != ViewManagerState.STOPPED) {
            SceneContextView topNonDialogView = getTopNonDialogView();
            if(topNonDialogView != null)
            {
                topNonDialogView.onFrontChanged(false);
            }
            // Walks from top to bottom, saving each view's state before detaching it.
            for(int i = viewStack.size(); i > 0; i--)
            {
                viewStack.get(i-1).saveState();
                viewStack.get(i-1).removeFromWindow();
            }

            // Remove any scene views still left in the activity's content view
            Activity currentActivity = MidaLor.getManager().getCurrentActivity();
            // instanceof also rejects a null current activity.
            if(currentActivity instanceof Activity)
            {
                ViewGroup rootView = (ViewGroup)currentActivity.findViewById(android.R.id.content);

                int n = rootView.getChildCount();
                // Iterates backwards so removeViewAt does not shift children not yet visited: with
                // children [A, S1, S2], index 2 removes S2, index 1 removes S1, and A at 0 is
                // kept.
                for(int i = n; i > 0; i--)
                {
                    int index = i - 1;
                    View child = rootView.getChildAt(index);
                    if(child instanceof SceneContextView)
                    {
                        RaveLog.i(TAG, "cruft!");
                        rootView.removeViewAt(index);
                    }
                }

            }

            for(RaveConnectPlugin plugin : MidaLor.authenticationManager.getConnectPlugins())
            {
                plugin.onStop();
            }
            // The stack is kept so the next onStart can rebuild these views.
            state = ViewManagerState.STOPPED;
        }
    }

    public void onSceneViewAdded(SceneContextView view) {
        SceneContextView topNonDialogView = getTopNonDialogView();
        // A non-dialog view takes the front flag from the previous top non-dialog view; adding a
        // dialog leaves that view marked as in front.
        if(!view.isDialog() && topNonDialogView != null && !topNonDialogView.isDialog())
        {
            topNonDialogView.onFrontChanged(false);
        }
        viewStack.add(view);
        view.onFrontChanged(true);

        // Request focus on the top-most view
        if(!view.requestFocus())
        {
            RaveLog.w(TAG, "View did not accept focus after add");
        }
        else
        {
            RaveLog.d(TAG, "View accepted focus after add");
        }
    }

    public void onSceneViewRemoved(SceneContextView view) {
        // Searching from the top removes the topmost view equal to the argument.
        for(int v = viewStack.size() - 1; v >= 0; v--)
        {
            if(viewStack.get(v).equals(view))
            {
                // finish every view above the removed one
                for(int i = viewStack.size() - 1; i > v; i--) {
                    SceneContextView tmpView = viewStack.get(i);
                    if(tmpView != null)
                    {
                        tmpView.finish();
                    }
                }

                // The size is read again after the finish calls, so index v is only removed if it
                // still exists.
                if (v < viewStack.size()) {
                    SceneContextView oldTop = viewStack.remove(v);
                    SceneContextView newTop = getTopNonDialogView();

                    oldTop.onFrontChanged(false);
                    if(newTop != null)
                    {
                        // The new top regains the front flag only when a non-dialog view was
                        // removed, matching onSceneViewAdded, where a dialog never took it away.
                        if(!oldTop.isDialog())
                        {
                            newTop.onFrontChanged(true);
                        }
                        // Request focus on the top-most view
                        if(!newTop.requestFocus())
                        {
                            RaveLog.w(TAG, "View did not accept focus");
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops the references only; no view is detached or notified.
     */
    public void clear() {
        viewStack.clear();
    }

    public SceneContextView getTopNonDialogView()
    {
        // Returns null when the stack is empty or holds only dialogs.
        for(int i = viewStack.size(); i > 0; i--)
        {
            SceneContextView scv = viewStack.get(i - 1);
            if(!scv.isDialog())
            {
                return scv;
            }
        }
        return null;
    }

    public void logStack()
    {
        for(int i = 0; i < viewStack.size(); i++)
        {
            SceneContextView v = viewStack.get(i);
            RaveLog.i(TAG,"Stack ["+i+"] "+v.getSceneContext().getClass().getCanonicalName());
        }
    }

    public ViewManagerState getState()
    {
        return state;
    }

    public void assertUsage()
    {
        if(!wasEverStarted)
        {
            throw new RuntimeException("MidaLor requires calls to MidaLor.onStart(Activity) and MidaLor.onStop() corresponding with the standard Activity lifecycle.  Make sure you have called MidaLor.onStart before showing any scenes.");
        }
    }

    /**
     * The context is only used on first creation; later calls return the same, already shown
     * dialog whatever context is passed.
     */
    public Dialog getOrCreateBaseDialog(Context context)
    {
        if(baseDialog == null)
        {
            baseDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            ViewGroup g = (ViewGroup)baseDialog.findViewById(android.R.id.content);
            if(g == null)
            {
                RaveLog.w(TAG, "No content view in base dialog");
            }
            else if(g.getChildCount() > 0) {
                RaveLog.v(TAG, "Removing children from base dialog content view");
                g.removeAllViews();
            }
            baseDialog.show();
        }
        return baseDialog;
    }

    /**
     * The context is ignored, and null is returned until getOrCreateBaseDialog has run.
     */
    public Dialog getBaseDialog(Context context)
    {
        return baseDialog;
    }

    public void removeBaseDialog(Context context)
    {
        if(baseDialog != null)
        {
            baseDialog.dismiss();
        }
        // Reset even when there was no dialog, so the next getOrCreateBaseDialog builds a fresh
        // one.
        baseDialog = null;
    }

    public void onResourcesChanged()
    {
        RaveLog.v(TAG, "Resources Changed - Cycling views");
        Activity context = MidaLor.getManager().getCurrentActivity();
        // onStop followed by onStart on the UI thread rebuilds every unfinished view, and the
        // activity is looked up again when the runnable runs.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStop();
                onStart(MidaLor.getManager().getCurrentActivity());
            }
        });
    }

    public void dismissAll() {
        if(viewStack.size() > 0)
        {
            // From top to bottom, each unfinished scene context is paused and stopped; only the
            // bottom one (index 0) is also destroyed.
            for(int i = viewStack.size(); i > 0; i--)
            {
                SceneContextView v = viewStack.get(i-1);
                RaveSceneContext sceneContext = v.getSceneContext();
                if(!sceneContext.isFinished())
                {
                    sceneContext.onPause();
                    sceneContext.onStop();
                    if (i-1 == 0)
                    {
                        sceneContext.onDestroy();
                    }
                }
            }
        }

        // Every view is detached, finished ones included; the state field is left unchanged.
        for(SceneContextView v : viewStack)
        {
            v.removeFromWindow();
        }
        viewStack.clear();
    }
}
