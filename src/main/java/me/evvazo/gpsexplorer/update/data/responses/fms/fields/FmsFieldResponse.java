/*
 * Holds one field entry of a block parsed from JSON, with three parallel resource-info and
 * label-info slots beside its name, type, sort key and UI settings. Its block back-link is
 * transient, so Gson neither reads nor writes it. It is also left out of toString, so printing a
 * block, whose toString lists its fields, does not loop back through the parent.
 */
package me.evvazo.gpsexplorer.update.data.responses.fms.fields;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;
import me.evvazo.gpsexplorer.update.utils.Base64String;

@Data
@AllArgsConstructor
public class FmsFieldResponse {
    @SerializedName("fname")
    private String name;

    @SerializedName("fres")
    private String resource;

    @SerializedName("fresinfo1")
    private String resourceInfo1;

    @SerializedName("fresinfo2")
    private String resourceInfo2;

    @SerializedName("fresinfo3")
    private String resourceInfo3;

    @SerializedName("fsort")
    private int sort;

    @SerializedName("ftype")
    private String type;

    @SerializedName("fui")
    private int ui;

    @SerializedName("fuiname")
    private String uiName;

    @SerializedName("flabel")
    private Base64String label;

    @SerializedName("flabelinfo1")
    private Base64String labelInfo1;

    @SerializedName("flabelinfo2")
    private Base64String labelInfo2;

    @SerializedName("flabelinfo3")
    private Base64String labelInfo3;

    // internal purpose: link to parent (block)
    @ToString.Exclude
    private transient FmsBlockResponse block;
}
