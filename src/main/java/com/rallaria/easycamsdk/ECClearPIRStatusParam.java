/*
 * Empty type passed through the clear command and returned on success.
 */
package com.rallaria.easycamsdk;

public class ECClearPIRStatusParam {
}
