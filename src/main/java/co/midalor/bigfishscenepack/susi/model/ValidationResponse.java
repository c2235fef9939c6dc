package co.midalor.bigfishscenepack.susi.model;

import org.codehaus.jackson.JsonNode;

/**
 * The service's verdict on one form field: its message ("msg"), empty when the field was accepted.
 */
public class ValidationResponse {

    public String msg = "";

    /**
     * Reads the verdict from its JSON node ({"msg": "..."}); a missing node or message leaves it empty.
     */
    public void parse(JsonNode node) {
        JsonNode message = node == null ? null : node.get("msg");
        msg = message == null ? "" : message.getTextValue();
    }
}
