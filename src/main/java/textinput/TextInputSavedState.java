package textinput;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import k.l3;
import p0.b_2;

public final class TextInputSavedState extends b_2 {
    public static final Parcelable.Creator<TextInputSavedState> CREATOR = new l3(10);
    public CharSequence error;
    public boolean endIconChecked;

    /**
     * Read order must mirror writeToParcel: parent state, then error, then the flag as an int.
     */
    public TextInputSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.error = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        // Any stored value other than 1 restores as false.
        this.endIconChecked = parcel.readInt() == 1;
    }

    @Override
    public final String toString() {
        return "TextInputLayout.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " error=" + this.error + "}";
    }

    @Override // p0.b_2, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Changing this write order breaks the constructor, which reads the fields back in the
        // same sequence.
        parcel.writeParcelable(this.a, flags);
        TextUtils.writeToParcel(this.error, parcel, flags);
        parcel.writeInt(this.endIconChecked ? 1 : 0);
    }

    public TextInputSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
