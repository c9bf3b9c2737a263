/*
 * Declares an empty public class with no fields, constants or methods.
 */
package com.mc.phonescout.widgets.ui;

public class WidgetUIDefines {
}
