/*
 * One translated text and the source language detected for it; replaceChars changes translatedText
 * in place after parsing, while detectedSourceLanguage is left as received.
 */
package me.evvazo.gpsexplorer.update.data.responses.gcptranslate;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class GCPTranslation {

    @SerializedName("translatedText") private String translatedText;
    @SerializedName("detectedSourceLanguage" ) private String detectedSourceLanguage;

    public GCPTranslation(String translatedText, String detectedSourceLanguage) {
        this.translatedText = translatedText;
        this.detectedSourceLanguage = detectedSourceLanguage;
    }

    // Unescapes the HTML apostrophe entity returned by the translation service
    public void replaceChars() {
        // Replaces every occurrence, e.g. "it&#39;s" becomes "it's"; other entities stay as they
        // are, and a null text throws.
        translatedText = translatedText.replace("&#39;", "'");
    }
}
