package com.dravalor.scaffolder.plugin;

/**
 * Constants shared by the push notification classes. PushDatabaseManager reads none of them yet.
 */
public interface PushConstants {
}
