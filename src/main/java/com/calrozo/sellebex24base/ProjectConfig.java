/*
 * Holds one public constant: a directory name string for records.
 */
package com.calrozo.sellebex24base;

public class ProjectConfig {
    public static final String RECORDS_DIRECTORY_OLD = "Sellebex records";

}
