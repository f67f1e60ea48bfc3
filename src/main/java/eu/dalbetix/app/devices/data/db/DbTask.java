/*
 * ActiveAndroid row in the Tasks table holding one task as JSON, keyed by username and taskId.
 * Both public constructors serialize their task and pass the result to the private constructor.
 */
package eu.dalbetix.app.devices.data.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.util.JsonUtils;
import eu.dalbetix.sdk.model.ITTask;

@Table(name = "Tasks")
public class DbTask extends Model {
    @Column
    public String username;

    @Column
    public String taskId;

    @Column
    public String json;

    public DbTask() {
    }

    public DbTask(String username, ITTask task) {
        this(username, task.id, JsonUtils.getGson().toJson(task));
    }

    public DbTask(String username, LazyTask task) {
        // Serializes the LazyTask's getJson() value rather than the LazyTask object itself.
        this(username, task.getId(), JsonUtils.getGson().toJson(task.getJson()));
    }

    private DbTask(String username, String taskId, String json) {
        this();

        this.username = username;
        this.taskId = taskId;
        this.json = json;
    }
}
