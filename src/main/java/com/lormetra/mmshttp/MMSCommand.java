/*
 * Defines the four request types the MMS HTTP client sends. Each pairs the three-digit id written
 * into the cmdId element with a Chinese description, and toString yields the id.
 */
package com.lormetra.mmshttp;

public enum MMSCommand {
	BIND("001", "账户校验请求"),
    MMS_SUBMIT("002", "下发彩信请求"),
    MMS_DELIVER("003", "获取彩信上行请求"),
    MMS_REPORT("004", "获取彩信状态请求");

    private String commandId;
    private String desc;

    MMSCommand(String iCommandId, String iDesc) {
        this.commandId = iCommandId;
        this.desc = iDesc;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return this.commandId;
    }
}
