/*
 * Declares a public class with no fields or methods.
 */
package com.alvolor.image_editor.database;

public class ErpUpdatesDataSource {

}
