package me.evvazo.gpsexplorer.update.utils;

// the flag emoji of a country: its two regional indicator letters
public enum CountryFlag {
    GB, FR, ES, RU, IT, GR, RO, TR, PL, CZ;

    public String getFlag() {
        StringBuilder sb = new StringBuilder();
        for (char c : name().toCharArray()) {
            // 'A' maps to U+1F1E6, so GB gives U+1F1EC and U+1F1E7.
            sb.appendCodePoint(0x1F1E6 + c - 'A');
        }
        return sb.toString();
    }
}
