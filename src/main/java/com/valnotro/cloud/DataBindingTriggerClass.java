/*
 * Declares an empty public class with no fields or methods.
 */
package com.valnotro.cloud;

public class DataBindingTriggerClass {
}
