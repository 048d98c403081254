/*
 * Abstract base for cloud service replies: common header fields, plus code, message and JSON
 * accessors that each subclass reads from its own result object, whose MethodResult carries
 * res_code and res_msg.
 */
package com.evrolia.intowords.external.cloud.responses;

public abstract class BaseResponse {

    public String version;
    public String methodname;
    public int servicenumber;
    public String servicename;


    public abstract String getResultMessage();

    public abstract int getResultCode();

    public abstract String toJson();



    public class MethodResult {
        public int res_code;
        public String res_msg;
    }



}
