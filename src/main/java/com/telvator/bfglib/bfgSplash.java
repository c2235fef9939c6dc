/*
 * Gates the newsletter sign-up prompt on sign-up and authentication state held by bfgRave and
 * MidaLor. displayNewsletter presents the prompt only when the user has not signed up and is not
 * authenticated; an authenticated user is marked signed up instead. The Sent accessors are aliases
 * for the SignedUp ones, all stored through bfgRave.
 */
package com.telvator.bfglib;

import android.app.Activity;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;

public class bfgSplash {
	public static final String VAR_GAME_ID = "VAR_GAME_ID";
	public static final String VAR_UDID = "VAR_UDID";
	
	public static void displayNewsletter(Activity baseController, String context) {
        if ( !bfgRave.sharedInstance().getNewsletterSignedUp() ) {
            if (!MidaLor.isAuthenticated()) {
                try {
                    bfgRave.sharedInstance().presentNewsletterSignUp(baseController, context);
                }
                catch(Exception e) {
                    // Any other exception from presenting the prompt is dropped without changing
                    // the flag.
                    if (e instanceof RaveAlreadyAuthenticatedException) {
                        setNewsletterSignedUp(true);
                    }
                }
            }
            else {
                setNewsletterSignedUp(true);
            }
        }
	}

    public static boolean getNewsletterSignedUp() {
        return bfgRave.sharedInstance().getNewsletterSignedUp();
    }

    public static void setNewsletterSignedUp(boolean subscribed) {
        bfgRave.sharedInstance().setNewsletterSignedUp(subscribed);
    }


    public static boolean getNewsletterSent() {
        return getNewsletterSignedUp();
    }

    public static void setNewsletterSent(boolean value) {
        setNewsletterSignedUp(value);
    }
}
