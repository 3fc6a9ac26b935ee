/*
 * Backs the message compose screen: it keeps one shared State object and drives the view from it,
 * optionally translating the typed text before sending it to one device or to every device with
 * messaging enabled. The view reports user actions through the Presenter methods, which update
 * State and then redraw through showCurrentState. Translation and sending both go through
 * Repository data sources with success/fail callbacks that run the request only when run() is
 * called. State holds the typed text and the translated copy side by side, and showTranslation
 * chooses which of the two is on screen and which one a send uses.
 */
package me.evvazo.gpsexplorer.update.controller.messagecompose;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.utils.LocaleUtils;

public class MessageComposePresenter implements MessageComposeContract.Presenter {
  private Context context;
  private MessageComposeContract.View view;
  private MessageComposeContract.State state;

  /**
   * Receives the State rather than creating one, so a caller can pass in a State kept from earlier
   * and the screen resumes where it was.
   */
  MessageComposePresenter(
      Context context,
      MessageComposeContract.View view,
      MessageComposeContract.State state) {
    this.context = context;
    this.view = view;
    this.state = state;
  }

  /**
   * Swaps in a new context and view while keeping the current State, so a recreated screen can
   * reuse this presenter.
   */
  void attach(Context context, MessageComposeContract.View view) {
    this.context = context;
    this.view = view;
  }

  @Override
  public void onCreate() {
    showCurrentState();
  }

  @Override
  public void clickedSendMessage(
      String enteredMessage,
      Integer deviceId) {
    // When the translation is on screen, the text field shows the translated copy, so the argument
    // is not the user's own text; the earlier stored enteredMessage is kept instead.
    if (!state.showTranslation) {
      state.enteredMessage = enteredMessage;
    }

    // With no target language, the text goes out tagged with the device locale's language code,
    // and with no original text or source language.
    if (state.translation == null) {
      // No translation selected :: Send the enteredMessage to the selected deviceId/deviceIds
      sendMessage(
          state.enteredMessage,
          deviceId,
          LocaleUtils.getCurrentLocale(context).getLanguage(),
          null,
          null);
    } else {
      // The stored translation is reused only if it is visible, was made for the currently
      // selected language (enum identity check), and exists; any other case translates again
      // before sending.
      if (state.showTranslation
          && (state.translatedInto == state.translation)
          && (state.translatedMessage != null)) {
        // Translation selected :: Already translated :: Send the translatedMessage to the selected
        // deviceId/deviceIds language: MessageComposeTranslation.translationName
        sendMessage(
            state.translatedMessage,
            deviceId,
            state.translation.translationName,
            state.enteredMessage,
            state.sourceLanguage);
      } else {
        // Translation selected :: Not yet translated :: Translate the enteredMessage
        // / Send the translatedMessage to the selected deviceId/deviceIds language:
        // MessageComposeTranslation.translationName
        translateAndSendMessage(state.enteredMessage, state.translation, deviceId);
      }
    }
  }

  @Override
  public void selectedTranslation(
      String enteredMessage,
      int cursorPosition,
      MessageComposeTranslation translation) {
    // The new language is stored before either branch, so a later toggle or send uses it.
    state.translation = translation;
    if (!state.showTranslation) {
      state.enteredMessage = enteredMessage;
      state.cursorPosition = cursorPosition;
    } else {
      // While the translation is visible, the stored text is translated again into the newly
      // chosen language; otherwise the user's current text and cursor are only saved.
      translate(state.enteredMessage, translation);
    }
    showCurrentState();
  }

  @Override
  public void toggledShowTranslationButton(String enteredMessage, int cursorPosition) {
    if (state.showTranslation) {
      // showTranslation = true :: ON
      // shouldStart showTranslation = false :: OFF
      state.showTranslation = false;
    } else {
      // showTranslation = false :: OFF
      // shouldStart showTranslation = true :: ON
      state.showTranslation = true;
      state.cursorPosition = cursorPosition;

      // Turning the view on only works with a language selected; without one the flag falls back
      // to off and any old translation result is dropped.
      if (state.translation != null) {
        translate(enteredMessage, state.translation);
      } else {
        state.showTranslation = false;

        state.translatedMessage = null;
        state.translatedInto = null;
      }
    }

    showCurrentState();
  }

  @Override
  public MessageComposeContract.State getState() {
    return state;
  }

  // PRIVATE
  private void showCurrentState() {
    if (state.showTranslation) {
      view.setDisplayedMessage(state.translatedMessage, state.cursorPosition, true);
    } else {
      view.setDisplayedMessage(state.enteredMessage, state.cursorPosition, false);
    }

    view.setDisplayedTranslation(state.translation);
  }

  private void translate(String enteredMessage, MessageComposeTranslation translation) {
    // A null language turns the translated view off and clears the translation result.
    if (translation == null) {
      state.translatedMessage = null;
      state.showTranslation = false;
      state.translatedInto = null;
      showCurrentState();
      return;
    }

    // Cache hit: the same text was already translated into this same language, so the stored
    // result is shown without a new request.
    if (state.translatedInto == translation
        && state.enteredMessage != null
        && state.enteredMessage.equals(enteredMessage)) {
      showCurrentState();
      return;
    }

    view.setDisplayLoading(true, false);

    state.enteredMessage = enteredMessage;
    // Until the response arrives, the translated copy holds the untranslated text, so the
    // translated view shows the user's text while loading.
    state.translatedMessage = enteredMessage;

    Repository.GOOGLE_TRANSLATE_DATA_SOURCE
        .translate(state.enteredMessage, translation.translationName)
        .success(response -> {
          state.translatedInto = translation;
          // Only the first entry of the response's translations array is used, for both the text
          // and the detected source language.
          state.translatedMessage = response.getData().getTranslations()[0].getTranslatedText();
          state.sourceLanguage = response.getData().getTranslations()[0].getDetectedSourceLanguage();
          view.setDisplayLoading(false, false);
          showCurrentState();
        })
        .fail(e -> {
          // On failure the screen falls back to the typed text, and the error is shown.
          state.showTranslation = false;
          view.setDisplayLoading(false, false);
          view.displayError(e, null);
          showCurrentState();
        })
        .run();
  }

  /**
   * Unlike translate, this leaves State unchanged: the translated text is passed straight to
   * sendMessage. The second loading flag is true here and in sendMessage, and false in translate.
   */
  private void translateAndSendMessage(
      String enteredMessage,
      MessageComposeTranslation translation,
      Integer deviceId) {
    view.setDisplayLoading(true, true);

    Repository.GOOGLE_TRANSLATE_DATA_SOURCE
        .translate(enteredMessage, translation.translationName)
        .success(response -> sendMessage(
            response.getData().getTranslations()[0].getTranslatedText(),
            deviceId,
            translation.translationName,
            enteredMessage,
            response.getData().getTranslations()[0].getDetectedSourceLanguage()))
        .fail(e -> {
          view.setDisplayLoading(false, true);
          view.displayError(e, null);
        })
        .run();
  }

  private void sendMessage(
      String message,
      Integer deviceId,
      String language,
      String originalMessage,
      String sourceLanguage) {
    Set<Integer> deviceIds = new HashSet<>();
    // A null deviceId means broadcast: every device known to DeviceManager whose message feature
    // is enabled. The set removes duplicate ids, and it may be empty if no device qualifies.
    if (deviceId == null) {
      for (GPSDevice device : DeviceManager.getDeviceManager(context).mDevices.values()) {
        if (device.messageFeatureEnabled()) {
          deviceIds.add(device.getIdNum());
        }
      }
    } else {
      deviceIds.add(deviceId);
    }

    view.setDisplayLoading(true, true);

    Repository.MESSAGE_DATA_SOURCE
        .sendMessage(message, deviceIds, language, originalMessage, sourceLanguage)
        .success(result -> {
          view.setDisplayLoading(false, true);
          // The view is only told the message was sent after the data source reports success.
          view.messageSent();
        })
        .fail(e -> {
          view.setDisplayLoading(false, true);
          view.displayError(e, null);
        })
        .run();
  }
}
