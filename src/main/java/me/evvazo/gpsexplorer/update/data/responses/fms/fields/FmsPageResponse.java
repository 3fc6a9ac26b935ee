/*
 * Gson-mapped holder for one page object, binding short JSON keys such as "pname", "pres", "psort"
 * and "blocks" to readable field names. Label texts are kept as Base64String values, and nested
 * blocks arrive as an FmsBlockResponse array. Lombok's @Data supplies accessors, equals, hashCode
 * and toString, and the only constructor takes every field.
 */
package me.evvazo.gpsexplorer.update.data.responses.fms.fields;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import me.evvazo.gpsexplorer.update.utils.Base64String;

@Data
public class FmsPageResponse {

    @SerializedName("pname" ) private String name;
    @SerializedName("pres" ) private String resource;
    @SerializedName("presinfo" ) private String resourceInfo;
    /**
     * Primitive int, so when "psort" is absent the field stays 0 rather than null.
     */
    @SerializedName("psort" ) private int sort;
    @SerializedName("plabel" ) private Base64String label;
    @SerializedName("plabelinfo" ) private Base64String labelInfo;
    @SerializedName("blocks" ) private FmsBlockResponse[] blocks;

    public FmsPageResponse(String name, String resource, String resourceInfo, int sort, Base64String label, Base64String labelInfo, FmsBlockResponse[] blocks) {
        this.name = name;
        this.resource = resource;
        this.resourceInfo = resourceInfo;
        this.sort = sort;
        this.label = label;
        this.labelInfo = labelInfo;
        this.blocks = blocks;
    }
}
