/*
 * Wraps the "translations" array of a translation reply; replaceChars passes the cleanup to every
 * entry in order, and GCPTranslateResponse calls it in turn.
 */
package me.evvazo.gpsexplorer.update.data.responses.gcptranslate;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class GCPTranslateData {
    @SerializedName("translations")
    private GCPTranslation[] translations;

    public GCPTranslateData(GCPTranslation[] translations) {
        this.translations = translations;
    }

    /**
     * Needs a non-null array; an empty one does nothing.
     */
    public void replaceChars() {
        for (GCPTranslation translation: translations) translation.replaceChars();
    }
}
