/*
 * Declares a class whose only member is a public constructor that does nothing.
 */
package com.alvolor.boilerplate.ads;

public class StartAppAdManager {

    public StartAppAdManager() {

    }
}
