package com.telvator.bfglib.bfgreporting;

import java.io.Serializable;

/**
 * Parameters for the install event: it carries only what every event carries (the wrapper's
 * fields and the device info block).
 */
public class bfgInstallParams extends bfgStandardParams implements Serializable {
}
