package eu.dalbetix.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the activities call: {"activities": [ITActivity...]}.
 */
public class ITActivityList {
    public List<ITActivity> activities = new ArrayList<>();

    public ITActivityList() {
    }
}
