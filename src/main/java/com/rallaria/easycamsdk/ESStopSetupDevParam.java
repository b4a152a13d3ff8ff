/*
 * Empty type passed into and back out of the stop-setup command.
 */
package com.rallaria.easycamsdk;

public class ESStopSetupDevParam {
}
