/*
 * Holds one device as parsed by Gson, with optional nested sub-devices in subList and every field
 * nullable, defaulting to null. Equality, hashing and ordering look only at deviceId, so sets,
 * maps and sorted lists treat two beans with the same id as one device even when their states
 * differ.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class DeviceListBean(
    @SerializedName("deviceId")
    var deviceId: String? = null,

    @SerializedName("deviceUuid")
    var deviceUuid: String? = null,

    @SerializedName("idInt")
    var idInt: Int? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("typeInt")
    var typeInt: String? = null,

    @SerializedName("extType")
    var extType: String? = null,

    @SerializedName("traits")
    var traits: List<String>? = null,

    @SerializedName("name")
    var name: NameBean? = null,

    @SerializedName("willReportState")
    var willReportState: Boolean? = null,

    @SerializedName("roomHint")
    var roomHint: String? = null,

    @SerializedName("structureHint")
    var structureHint: String? = null,

    @SerializedName("deviceInfo")
    var deviceInfo: DeviceInfoBean? = null,

    @SerializedName("subList")
    var subList: List<DeviceListBean>? = null,

    @SerializedName("customData")
    var customData: CustomDataBean? = null,

    @SerializedName("states")
    var states: StatesBean? = null,

    @SerializedName("statesHex")
    var statesHex: String? = null,

    @SerializedName("attributes")
    var attributes: AttributesBean? = null,

    @SerializedName("execution")
    var execution: List<ExecutionListBean>? = null,

    @SerializedName("execHex")
    var execHex: String? = null,

    @SerializedName("commands")
    var commands: List<CommandListBean>? = null,

    @SerializedName("networkFlags")
    var networkFlags: Int? = null,

    @SerializedName("modelIdList")
    var modelIdList: List<Int>? = null,

    @SerializedName("otaState")
    var otaState: OtaStateBean? = null,

    @SerializedName("extTypeParams")
    var extTypeParams: String? = null
) : Cloneable, Comparable<DeviceListBean> {

    // Devices are considered equal when their deviceId matches
    override fun equals(other: Any?): Boolean {

        if (other !is DeviceListBean) {
            return false
        }

        // Two beans whose deviceId is null on both sides count as equal, so id-less devices
        // collapse into one set entry.
        return other.deviceId == deviceId
    }

    override fun hashCode(): Int {
        // A null id hashes like the empty string, keeping hashCode consistent with equals when
        // both ids are null.
        return (deviceId ?: "").hashCode()
    }

    public override fun clone(): Any {
        // Object.clone copies field references only, so lists and nested beans are shared with the
        // original.
        return super.clone()
    }

    override fun compareTo(other: DeviceListBean): Int {
        // compareValues puts a null deviceId before any non-null one and gives 0 for two nulls;
        // ids compare as strings, so "10" sorts before "9".
        return compareValues(deviceId, other.deviceId)
    }
}
