/*
 * Exercises the SDK's API classes and the task persistence layer against the stub server that
 * ServerTest runs, on a Robolectric application context. Each network test passes a Result as the
 * callback, starts the call, then blocks in Result.await until onSuccess or onFailure has fired,
 * so assertions read its fields only after the callback has run. Persistence tests round-trip
 * tasks and queued step updates through PersistenceHelper and compare what comes back field by
 * field. Tests that hit authenticated endpoints call signIn first, while the error test calls one
 * endpoint before signing in on purpose.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.db.DbPendingRequest;
import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.util.TaskUtils;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITAssetType;
import eu.dalbetix.sdk.model.ITTask;
import eu.dalbetix.sdk.model.ITUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's network layer against the stub back end, and the JSON round trips of the task cache
 * and the queued step updates.
 */
public class NetworkLayerTest extends ServerTest {
    /**
     * Robolectric's application context, shared by the API, persistence and resource calls in
     * these tests.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Records what an API call hands to its callback. */
    private static class Result<T> implements ITApiCallback<T> {
        /**
         * Set last by both callbacks, so await can treat it as the signal that the other fields
         * are filled in.
         */
        boolean done;
        T result;
        /**
         * A synthetic 200 on success, the HTTP code passed in on failure; a connection that never
         * got an answer shows up here as a negative value, as the refused-connection test checks.
         */
        int code;
        String message;
        String errorBody;

        /**
         * The success path has no status code of its own, so code is forced to 200; asserting 200
         * only proves the success callback ran, not which 2xx the server sent.
         */
        @Override
        public void onSuccess(T result) {
            this.result = result;
            code = 200;
            done = true;
        }

        /**
         * Keeps all three failure arguments so tests can check the status text and search the raw
         * body, e.g. the 409 body carrying TASKS_DEVICE_ALREADY_INSTALLED.
         */
        @Override
        public void onFailure(int httpCode, String message, String errorBody) {
            code = httpCode;
            this.message = message;
            this.errorBody = errorBody;
            done = true;
        }

        /**
         * Blocks through ServerTest.await until a callback has set done, then returns this so
         * calls chain as result.await().result.
         */
        Result<T> await() {
            ServerTest.await(() -> done);
            return this;
        }
    }

    /**
     * Returns the task with the given id, or null if none matches; it fails the test if the id
     * appears twice, which catches a cache that appends instead of replacing on save.
     */
    private static LazyTask find(List<LazyTask> tasks, String id) {
        LazyTask found = null;
        for (LazyTask task : tasks) {
            if (task.getId().equals(id)) {
                assertNull("stored once", found);
                found = task;
            }
        }
        return found;
    }

    @Test
    public void taskCacheKeepsTheAssetInfosAndStepPayloads() {
        signIn("jdupont", "secret1");
        Result<JsonElement> myTasks = new Result<>();
        TaskUtils.getJson(mContext, 7, myTasks);
        // Empties the cache before saving, so later lookups by id see only the freshly fetched
        // copy and find's duplicate check is meaningful.
        PersistenceHelper.clearTasks(mContext);
        // Blocks for the fetched JSON here, then splits it into LazyTask entries and stores them.
        PersistenceHelper.saveTasks(mContext, LazyTask.fromJson(myTasks.await().result));

        LazyTask cached = find(PersistenceHelper.loadTasks(mContext), "t101");
        assertEquals("Résidence Les Tilleuls", cached.getSiteName());
        // The floor is kept as a string, so a basement level reads back as "-1" rather than a
        // number.
        assertEquals("-1", cached.getFloor());
        assertTrue(cached.isInCommonPart());
        assertEquals("Lyon", cached.getAddress().city);
        assertEquals("op-lyon-2024", cached.getOperationId());
        assertEquals(Arrays.asList("water_cold_index", "gas_index"), cached.getActivityKeys());
        assertEquals(4, cached.getStepCount());

        // The step screen edits the ITTask and stores it through JsonUtils.
        ITTask task = cached.toTask();
        // Action 0 carries device bindings and usage rooms keyed by asset letter; action 1 carries
        // per-asset settings maps.
        ITAction.Payload install = task.actions.get(0).payload;
        install.deviceBindings.put("A", "water_cold_index");
        install.usageRooms.put("A", "kitchen");
        ITAction.Payload settings = task.actions.get(1).payload;
        // NaN is stored on purpose: standard JSON has no NaN literal, so the saved form must still
        // read back as NaN, which the assertions below check.
        settings.settings.get("A").entries.put("period", Double.NaN);
        settings.settings.get("A").entries.put("threshold", 2.5);
        // Writes the edited task back over its cached entry; find's duplicate check then shows
        // saveTask replaced it instead of adding a second t101.
        PersistenceHelper.saveTask(mContext, task);

        ITTask stored = find(PersistenceHelper.loadTasks(mContext), "t101").toTask();
        // Each of the four actions keeps its position index, 0 to 3, through the save and reload.
        for (int i = 0; i < 4; i++) {
            assertEquals(i, stored.actions.get(i).index);
        }
        assertEquals("water_cold_index", stored.actions.get(0).payload.deviceBindings.get("A"));
        // Asset B's binding is a key with a null value; the round trip must keep the key instead
        // of dropping it, and likewise for B's period setting below.
        assertTrue(stored.actions.get(0).payload.deviceBindings.containsKey("B"));
        assertNull(stored.actions.get(0).payload.deviceBindings.get("B"));
        assertEquals("kitchen", stored.actions.get(0).payload.usageRooms.get("A"));
        // A map that action 1 never had stays null after reloading rather than becoming an empty
        // map.
        assertNull(stored.actions.get(1).payload.usageRooms);
        assertTrue(stored.actions.get(1).payload.settings.get("A").entries.get("period").isNaN());
        assertEquals(2.5, stored.actions.get(1).payload.settings.get("A").entries.get("threshold"), 0);
        assertTrue(stored.actions.get(1).payload.settings.get("B").entries.containsKey("period"));
        assertNull(stored.actions.get(1).payload.settings.get("B").entries.get("period"));
        // The remaining checks show that fields the step screen does not touch survive the rewrite
        // by saveTask: asset type, keywords, location, activities, comment and operation.
        assertEquals(ITAssetType.SITE, stored.assetType);
        assertTrue(stored.commonPart);
        assertEquals(Arrays.asList("tilleuls", "boiler-room"), stored.keywords);
        assertEquals("Résidence Les Tilleuls", stored.siteName);
        assertEquals(45.7578, stored.address.location.lat, 1e-9);
        assertEquals("intent_pulse", stored.data.deviceType);
        assertEquals(Arrays.asList("water_cold_index", "gas_index"), stored.data.activities);
        assertEquals("Meter room in the basement, key at the caretaker's lodge.", stored.comment);
        assertEquals("op-lyon-2024", stored.operation.id);
    }

    @Test
    public void unreadableStepsDefaultToZeroAndNonStringActivitiesAreSkipped() {
        // Malformed input: step is null, totalStep is a word, and the activities array mixes a
        // null, an object, a string and an array.
        LazyTask task = new LazyTask("{\"step\":null,\"totalStep\":\"two\","
                + "\"infos\":{\"activities\":[null,{},\"gas_index\",[]]}}");
        // Neither step field parses as a number, so both getters fall back to 0 instead of
        // throwing.
        assertEquals(0, task.getCurrentStep());
        assertEquals(0, task.getStepCount());
        // Only the string entry survives; the null, object and array entries are skipped.
        assertEquals(Arrays.asList("gas_index"), task.getActivityKeys());
    }

    @Test
    public void queuedStepUpdateIsReplayedAndShowsInTheNextRead() {
        signIn("jdupont", "secret1");
        ITTaskApi taskApi = new ITTaskApi(mContext);
        Result<ITTask> task = new Result<>();
        taskApi.getTask("t107", task);
        // Action 1 of this task holds two repeaters before the edit, so the one added below lands
        // at index 2.
        ITAction action = task.await().result.actions.get(1);
        ITAction.Payload.Repeater repeater = new ITAction.Payload.Repeater();
        repeater.id = "RPT-0003";
        repeater.floor = "+2";
        action.payload.repeaters.add(repeater);
        action.finished = true;
        // Queues the edited action as a pending update instead of sending it.
        PersistenceHelper.saveUpdateRequest(mContext, "t107", action);

        // Reads the first pending request, which relies on the queue having been empty before this
        // test.
        DbPendingRequest request = PersistenceHelper.loadPendingRequests(mContext).get(0);
        ITAction queued = request.getAction();
        assertEquals(1, queued.index);
        assertEquals("repeater", queued.templateId);
        assertTrue(queued.finished);
        // The null usage-rooms map comes back null from the queue as well.
        assertNull(queued.payload.usageRooms);
        assertEquals(3, queued.payload.repeaters.size());
        assertEquals("RPT-0003", queued.payload.repeaters.get(2).id);
        assertEquals("+2", queued.payload.repeaters.get(2).floor);

        Result<Void> sent = new Result<>();
        // Replays the queued copy with the task id stored alongside it, as a later sync would.
        taskApi.updateAction(request.taskId, queued, sent);
        assertEquals(200, sent.await().code);
        Result<ITTask> reread = new Result<>();
        taskApi.getTask("t107", reread);
        ITTask after = reread.await().result;
        // With action 1 finished, the server now reports step 2, and the reread shows the repeater
        // added while queued.
        assertEquals(2, after.currentStep);
        assertTrue(after.actions.get(1).finished);
        assertEquals("RPT-0003", after.actions.get(1).payload.repeaters.get(2).id);
        assertEquals("+2", after.actions.get(1).payload.repeaters.get(2).floor);
    }

    @Test
    public void deviceSearchIsReadByTheDeviceDeserializer() {
        signIn("jdupont", "secret1");
        Result<Device.DeviceList> search = new Result<>();
        // Searches devices by text; the response is decoded into a DeviceList by the Device
        // deserializer.
        new DeviceApi(mContext).search("belledonne", 1, search);
        Device.DeviceList list = search.await().result;
        // count is 2 while only one device is in the list, so count is read from the response
        // rather than derived from the list size.
        assertEquals(2, list.count);
        assertEquals(1, list.devices.size());
        Device device = list.devices.get(0);
        assertEquals("DLX-WM-004711", device.id);
        assertEquals("watermeter_dlx", device.typeName);
        assertEquals("208011234567890", device.networkId);
        assertEquals("nbiot", device.networkProvider);
        assertEquals("acme_housing", device.entity);
        assertEquals("dalbetix", device.owner);
        assertEquals("Grenoble", device.address.city);
        assertEquals(5.736, device.address.location.lng, 1e-9);
        assertEquals("ok", device.communicationStatus);
        assertEquals("unknown", device.configStatus);
        assertEquals("error", device.dataStatus);
        assertEquals("error", device.status);
        // lastCommunication is an epoch time in milliseconds; dividing the age by 60000 gives
        // whole minutes, and the window of 14 to 16 allows for time passing while the test runs
        // and for truncation.
        long minutesAgo = (System.currentTimeMillis() - device.lastCommunication) / 60000;
        assertTrue(minutesAgo >= 14 && minutesAgo <= 16);
    }

    @Test
    public void httpErrorsReachTheCallbackWithCodeMessageAndBody() {
        // Called before signing in, so the request carries no bearer token.
        Result<ITUser> noBearer = new Result<>();
        new ITUserApi(mContext).getCurrentUser(noBearer);
        assertEquals(401, noBearer.await().code);
        assertEquals("Unauthorized", noBearer.message);
        // The raw error body is passed through untouched, with the server's JSON error code
        // inside.
        assertTrue(noBearer.errorBody.contains("\"unauthorized\""));

        signIn("jdupont", "secret1");
        ITTaskApi taskApi = new ITTaskApi(mContext);
        Result<ITTask> task = new Result<>();
        taskApi.getTask("t103", task);
        // Marks the install step finished with a device id that the server answers with 409 for
        // this task.
        ITAction install = task.await().result.actions.get(0);
        install.finished = true;
        install.payload.deviceId = "DLX-WM-004711";
        Result<Void> conflict = new Result<>();
        taskApi.updateAction("t103", install, conflict);
        assertEquals(409, conflict.await().code);
        assertEquals("Conflict", conflict.message);
        assertTrue(conflict.errorBody.contains("TASKS_DEVICE_ALREADY_INSTALLED"));
    }

    @Test
    public void refusedConnectionGivesANegativeCodeAndNoBody() {
        // With the server stopped, the connection is refused before any HTTP response exists.
        server.stop();
        Result<ITUser> user = new Result<>();
        new ITUserApi(mContext).getCurrentUser(user);
        assertTrue(user.await().code < 0);
        // errorBody is an empty string, not null, when there is no response body.
        assertEquals("", user.errorBody);
    }

    @Test
    public void humanReadableMessagesByCode() {
        // Known codes map to fixed string resources, with -1 standing for the network error.
        assertEquals(mContext.getString(R.string.itp_error_network), ITApiError.getHumanReadableMessage(mContext, -1, "x"));
        assertEquals(mContext.getString(R.string.itp_error_bad_request), ITApiError.getHumanReadableMessage(mContext, 400, "x"));
        assertEquals(mContext.getString(R.string.itp_error_unauthorized), ITApiError.getHumanReadableMessage(mContext, 401, "x"));
        assertEquals(mContext.getString(R.string.itp_error_forbidden), ITApiError.getHumanReadableMessage(mContext, 403, "x"));
        assertEquals(mContext.getString(R.string.itp_error_not_found), ITApiError.getHumanReadableMessage(mContext, 404, "x"));
        assertEquals(mContext.getString(R.string.itp_error_conflict), ITApiError.getHumanReadableMessage(mContext, 409, "x"));
        // 503 maps to the generic server error string.
        assertEquals(mContext.getString(R.string.itp_error_server), ITApiError.getHumanReadableMessage(mContext, 503, "x"));
        // An unmapped code such as 418 returns the message passed in, unchanged.
        assertEquals("I'm a teapot", ITApiError.getHumanReadableMessage(mContext, 418, "I'm a teapot"));
    }
}
