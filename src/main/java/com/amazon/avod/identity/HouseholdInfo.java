package com.amazon.avod.identity;

import java.io.Serializable;

/**
 * Information about the households associated with an amazon customer.
 */
public class HouseholdInfo implements Serializable {
}
