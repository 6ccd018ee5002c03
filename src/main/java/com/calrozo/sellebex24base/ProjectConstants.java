/*
 * Holds the folder name used for records as a shared constant.
 */
package com.calrozo.sellebex24base;

public class ProjectConstants {

    //projects directories
    public static final String RECORDS_DIRECTORY_OLD = "Sellebex records";
}
