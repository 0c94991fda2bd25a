package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * Stand-in for the program's task types: only the java class type is used here.
 */
public enum TaskType {
    JavaClass
}
