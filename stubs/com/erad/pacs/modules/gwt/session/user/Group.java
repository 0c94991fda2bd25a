package com.erad.pacs.modules.gwt.session.user;

/**
 * Stand-in for the program's user groups: the admin group's id.
 */
public class Group {
    public static final String ADMIN_GROUP_ID = "admin";
}
