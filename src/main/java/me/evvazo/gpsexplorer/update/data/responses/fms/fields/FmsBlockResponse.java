/*
 * Holds one block parsed from JSON, with Base64String labels and its child fields as an array;
 * @AllArgsConstructor takes all seven fields in declared order.
 */
package me.evvazo.gpsexplorer.update.data.responses.fms.fields;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import me.evvazo.gpsexplorer.update.utils.Base64String;

@Data
@AllArgsConstructor
public class FmsBlockResponse {
    @SerializedName("bname")
    private String name;

    @SerializedName("bres")
    private String resource;

    @SerializedName("bresinfo")
    private String resourceInfo;

    @SerializedName("bsort")
    private int sort;

    @SerializedName("blabel")
    private Base64String label;

    @SerializedName("blabelinfo")
    private Base64String labelInfo;

    /**
     * Each child's block back-link is transient, so parsing leaves it unset.
     */
    @SerializedName("fields")
    private FmsFieldResponse[] fields;
}
