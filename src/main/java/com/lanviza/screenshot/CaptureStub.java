/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.lanviza.screenshot;

public class CaptureStub {}
