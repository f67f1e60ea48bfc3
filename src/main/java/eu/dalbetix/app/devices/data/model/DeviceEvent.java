package eu.dalbetix.app.devices.data.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceEvent {
    public int count;
    public boolean critical;
    public long date;
    public String type;

    public static class DeviceEventList {
        @SerializedName("result") public List<DeviceEvent> events;

        /**
         * Merges each event into the last entry while both are non-critical and have the same
         * type; a critical event always gets an entry of its own. The entry keeps the date of its
         * first event. events must not be null. Example: A, A, B, A(critical), A gives A×2, B×1,
         * A(critical)×1, A×1.
         */
        public List<DeviceEvent> groupEvents() {
            List<DeviceEvent> groupedEvents = new ArrayList<>();

            for (DeviceEvent event : this.events) {
                DeviceEvent groupedEvent = groupedEvents.isEmpty() ? null : groupedEvents.get(groupedEvents.size() - 1);

                if (groupedEvent == null || event.critical || groupedEvent.critical || !TextUtils.equals(event.type, groupedEvent.type)) {
                    groupedEvent = new DeviceEvent();
                    groupedEvent.critical = event.critical;
                    groupedEvent.date = event.date;
                    groupedEvent.type = event.type;

                    groupedEvents.add(groupedEvent);
                }

                groupedEvent.count++;
            }

            return groupedEvents;
        }
    }
}
