package com.rallaria.easycamsdk;

/**
 * Has no fields. It is handed back unchanged to onCommandSuccess.
 */
public class EsForceIFrameParam {
    //nothing now
}
