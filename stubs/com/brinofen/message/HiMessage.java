/*
 * Stand-in for the host platform's message: a body tree, head items and a request id.
 */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiMessage {

    private final HiETF body = HiETFFactory.createETF();

    private final Map<String, String> head = new HashMap<String, String>();

    private final String requestId;

    public HiMessage(String requestId) {
        this.requestId = requestId;
    }

    public HiETF getETFBody() {
        return body;
    }

    public void setHeadItem(String name, String value) {
        head.put(name, value);
    }

    public String getHeadItem(String name) {
        return head.get(name);
    }

    public String getRequestId() {
        return requestId;
    }
}
