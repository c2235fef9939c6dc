/*
 * Gives the bfgRave library a delegate whose every callback is empty, so sign-in, login, logout,
 * profile and display-name events reach it and are ignored; StartActivity installs one in
 * onCreate.
 */
package com.telbelor;

import com.telvator.bfglib.bfgreporting.bfgRave;

/**
 * Each override accepts its arguments, including any exception, and returns without acting or
 * logging.
 */
public class mybfgRaveDelegate implements bfgRave.bfgRaveDelegate
{
    @Override
    public void bfgRaveSignInFailedWithError(Exception e)
    {

    }

    @Override
    public void bfgRaveSignInSucceeded()
    {

    }

    @Override
    public void bfgRaveUserDidLogin(bfgRave.LoginDetails loginDetails)
    {

    }

    @Override
    public void bfgRaveUserLoginError(Exception e)
    {

    }

    @Override
    public void bfgRaveSignInCOPPAResult(boolean b)
    {

    }

    @Override
    public void bfgRaveUserDidLogout()
    {

    }

    @Override
    public void bfgRaveProfileFailedWithError(Exception e)
    {

    }

    @Override
    public void bfgRaveProfileSucceeded()
    {

    }

    @Override
    public void bfgRaveProfileCanceled()
    {

    }

    @Override
    public void bfgRaveChangeDisplayNameDidSucceed()
    {

    }

    @Override
    public void bfgRaveChangeDisplayNameDidFailWithError(Exception e)
    {

    }

    @Override
    public void bfgRaveSignInCancelled()
    {

    }
}
