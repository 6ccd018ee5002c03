/*
 * An empty class with no members or behavior.
 */
package com.calrozo.sellebex24base.util;

public class BatchApiUtils {
}
