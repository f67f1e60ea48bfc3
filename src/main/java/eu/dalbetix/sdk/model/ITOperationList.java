package eu.dalbetix.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the operations call: {"operations": [ITOperation...]}.
 */
public class ITOperationList {
    public List<ITOperation> operations = new ArrayList<>();

    public ITOperationList() {
    }
}
