/*
 * Lists the languages a composed message can be translated into. Each constant holds a
 * display-name string resource, a flag to show, and the ISO 639-1 code (for example "el" for
 * Greek, "cs" for Czech) that the presenter passes both to the translate request and as the send
 * language.
 */
package me.evvazo.gpsexplorer.update.controller.messagecompose;

import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.utils.CountryFlag;

public enum MessageComposeTranslation {
  ENGLISH(R.string.language_english, CountryFlag.GB, "en"),
  FRENCH(R.string.language_french, CountryFlag.FR, "fr"),
  SPANISH(R.string.language_spanish, CountryFlag.ES, "es"),
  RUSSIAN(R.string.language_russian, CountryFlag.RU, "ru"),
  ITALIAN(R.string.language_italian, CountryFlag.IT, "it"),
  GREEK(R.string.language_greek, CountryFlag.GR, "el"),
  ROMANIAN(R.string.language_romanian, CountryFlag.RO, "ro"),
  TURKISH(R.string.language_turkish, CountryFlag.TR, "tr"),
  POLISH(R.string.language_polish, CountryFlag.PL, "pl"),
  CZECH(R.string.language_czech, CountryFlag.CZ, "cs");

  int nameId;
  CountryFlag flag;
  String translationName;

  MessageComposeTranslation(int name, CountryFlag flag, String translation) {
    this.nameId = name;
    this.flag = flag;
    this.translationName = translation;
  }
}
