/*
 * ActiveAndroid row in the PendingRequests table that queues one ITAction for a task under a
 * username. The action is stored as JSON, together with a random request id used for deletion and
 * a creation timestamp used for ordering.
 */
package eu.dalbetix.app.devices.data.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import eu.dalbetix.app.devices.util.JsonUtils;
import eu.dalbetix.sdk.model.ITAction;

import java.util.UUID;

@Table(name = "PendingRequests")
public class DbPendingRequest extends Model {
    @Column
    public String username;

    @Column
    public String requestId;

    @Column
    public String taskId;

    @Column
    public String actionJson;

    @Column
    public long timestamp;

    /**
     * ActiveAndroid uses this no-argument constructor to build rows when it loads them.
     */
    public DbPendingRequest() {
    }

    public DbPendingRequest(String username, String taskId, ITAction action) {
        this.username = username;
        this.requestId = UUID.randomUUID().toString();
        this.taskId = taskId;
        this.actionJson = JsonUtils.getGson().toJson(action);
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Parses actionJson on every call, so each call returns a new ITAction.
     */
    public ITAction getAction() {
        return JsonUtils.getGson().fromJson(actionJson, ITAction.class);
    }
}
