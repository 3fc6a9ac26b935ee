/*
 * Defines the two sides of the message compose screen: the View, which displays the message, the
 * translation, loading and errors, and the Presenter, which receives the user's actions and owns a
 * State. State is Parcelable so the screen can save and restore it. Its fields are written and
 * read in the same fixed order.
 */
package me.evvazo.gpsexplorer.update.controller.messagecompose;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageComposeContract {
    interface View {

        void setDisplayedTranslation(MessageComposeTranslation translation);

        void setDisplayedMessage(String message, int selectionStart, boolean focus);

        void setDisplayLoading(boolean loading, boolean sending);

        void displayError(Throwable e, Integer messageRes);

        void messageSent();
    }

    interface Presenter {
        void onCreate();

        void selectedTranslation(String displayedMessage, int selectionStart, MessageComposeTranslation translation);

        void toggledShowTranslationButton(String displayedMessage, int selectionStart);

        void clickedSendMessage(String message, Integer deviceId);

        State getState();
    }

    /**
     * Holds the compose screen's data between events and across recreation.
     */
    static class State implements Parcelable {

        // not written to the parcel
        MessageComposeTranslation translatedInto;

        MessageComposeTranslation translation;

        boolean showTranslation;

        String enteredMessage;

        String translatedMessage;

        int cursorPosition;

        String sourceLanguage;

        State() {
        }

        protected State(Parcel in) {
            // The translation is stored by ordinal, with -1 for none, so reordering the enum
            // constants changes what a saved state restores to. Each read must match writeToParcel
            // field for field.
            int tmpTranslation = in.readInt();
            this.translation = tmpTranslation == -1 ? null : MessageComposeTranslation.values()[tmpTranslation];
            // showTranslation travels as a single byte, 1 for true and 0 for false.
            this.showTranslation = in.readByte() != 0;
            this.enteredMessage = in.readString();
            this.translatedMessage = in.readString();
            this.cursorPosition = in.readInt();
            this.sourceLanguage = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.translation == null ? -1 : this.translation.ordinal());
            dest.writeByte((byte) (this.showTranslation ? 1 : 0));
            dest.writeString(this.enteredMessage);
            dest.writeString(this.translatedMessage);
            dest.writeInt(this.cursorPosition);
            dest.writeString(this.sourceLanguage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
