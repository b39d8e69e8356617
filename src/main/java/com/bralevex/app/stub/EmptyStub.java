/*
 * Declares an empty class with no fields or methods.
 */
package com.bralevex.app.stub;

public class EmptyStub { }
