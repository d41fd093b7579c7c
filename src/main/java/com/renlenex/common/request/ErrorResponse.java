/*
 * Holds an error's status, message and reason as strings that default to empty, and renders itself
 * as JSON through the shared JsonMapper in toString.
 */
package com.renlenex.common.request;

import garteto.core.JsonMapper;
import garteto.json.JsonName;

public class ErrorResponse {
    @JsonName(value = "status")
    public String status="";

    @JsonName(value = "message")
    public String message="";

    @JsonName(value = "reason")
    public String reason="";

    @Override
    public String toString(){
        return JsonMapper.getInstance().toJson(this);
    }




}
