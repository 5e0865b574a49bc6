/*
 * An empty class with no members and no base type.
 */
package com.jalteren.lib.activity;

public class AddressSearchActivity {
}
