/*
 * Static ActiveAndroid helpers for cached tasks and queued action requests. Every query except
 * deletePendingRequest is limited to the current ITPOauth user. saveUpdateRequest queues a
 * request, loadPendingRequests returns the queue oldest first, and rows leave it one at a time
 * through deletePendingRequest or per task through cancelPendingRequests. saveTask replaces a
 * single task, while saveTasks only inserts, so repeated calls duplicate rows unless clearTasks
 * runs first.
 */
package eu.dalbetix.app.devices.data.db;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.sdk.internal.auth.ITPOauth;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITTask;

import java.util.ArrayList;
import java.util.List;

public class PersistenceHelper {
    public static void cancelPendingRequests(Context context, String taskId) {
        new Delete().from(DbPendingRequest.class)
                .where("username = ? AND taskId = ?", getUser(context), taskId)
                .execute();
    }

    public static void clearTasks(Context context) {
        new Delete().from(DbTask.class).where("username = ?", getUser(context)).execute();
    }

    /**
     * Matches on requestId alone, so the row is removed whichever user it belongs to.
     */
    public static void deletePendingRequest(DbPendingRequest request) {
        new Delete().from(DbPendingRequest.class).where("requestId = ?", request.requestId).execute();
    }

    public static boolean hasPendingRequests(Context context) {
        return new Select().from(DbPendingRequest.class)
                .where("username = ?", getUser(context))
                .count() > 0;
    }

    /**
     * Ascending timestamp order returns requests in the order saveUpdateRequest created them.
     */
    public static List<DbPendingRequest> loadPendingRequests(Context context) {
        return new Select().from(DbPendingRequest.class)
                .where("username = ?", getUser(context))
                .orderBy("timestamp")
                .execute();
    }

    public static List<LazyTask> loadTasks(Context context) {
        List<DbTask> dbTasks = new Select().from(DbTask.class)
                .where("username = ?", getUser(context))
                .execute();

        List<LazyTask> tasks = new ArrayList<>();

        // A row whose JSON makes LazyTask throw IllegalStateException is left out of the result
        // but stays in the table.
        for (DbTask dbTask : dbTasks) {
            try {
                tasks.add(new LazyTask(dbTask.json));
            } catch (IllegalStateException e) {
                // Skip stored tasks that cannot be read
            }
        }

        return tasks;
    }

    public static void saveTask(Context context, ITTask task) {
        String user = getUser(context);

        // Deleting the user's existing row for this task first means saving the same task twice
        // leaves one row, not two.
        new Delete().from(DbTask.class)
                .where("username = ? AND taskId = ?", user, task.id)
                .execute();

        new DbTask(user, task).save();
    }

    public static void saveTasks(Context context, List<LazyTask> tasks) {
        String user = getUser(context);

        // If any save throws, endTransaction runs without setTransactionSuccessful, so none of the
        // inserted rows are kept.
        ActiveAndroid.beginTransaction();
        try {
            for (LazyTask task : tasks) {
                new DbTask(user, task).save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void saveUpdateRequest(Context context, String taskId, ITAction action) {
        new DbPendingRequest(getUser(context), taskId, action).save();
    }

    private static String getUser(Context context) {
        return ITPOauth.getInstance(context).getCurrentUser();
    }
}
