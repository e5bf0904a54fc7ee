/*
 * Reads a JSON array of notification payloads from the file named by the payloads system property
 * and stores each one through PushDatabaseManager. It then prints the resulting inbox and unread
 * counts. It runs under Robolectric, so the database lives in the test application's storage.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: stores each received notification of a JSON array file, then lists the inbox.
 * mvn -B test -Dtest=InboxExample -Dpayloads=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class InboxExample {
    @Test
    public void storeAndList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray payloads = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("payloads"))), StandardCharsets.UTF_8));
        PushDatabaseManager store = PushDatabaseManager.getInstance(context);
        for (int i = 0; i < payloads.length(); i++) {
            // Each element goes in as received, so the payloads should have the additionalData
            // shape the tests use; elements the manager drops for missing fields are simply absent
            // from the printed inbox.
            store.insertIntoNotificationCenter(context, payloads.getJSONObject(i));
        }
        System.out.println("inbox: " + store.getAllNotifications(context).toString(2));
        System.out.println("unread: " + store.getUnreadNotificationsCount(context));
    }
}
