/*
 * Top level of a translation reply as Gson parses it, holding the "data" object as
 * GCPTranslateData; calling replaceChars here cleans each translated text beneath it.
 */
package me.evvazo.gpsexplorer.update.data.responses.gcptranslate;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class GCPTranslateResponse {

    @SerializedName("data")
    private GCPTranslateData data;

    public GCPTranslateResponse(GCPTranslateData data) {
        this.data = data;
    }

    public void replaceChars() {
        data.replaceChars();
    }
}
